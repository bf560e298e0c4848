/*
 * Holds three-entry int tables for key states; THEME_ATTRS resolves its entries through the
 * application context once, when the class is first loaded.
 */
package app.keymanager;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.beta.R;

import app.core.ThemeUtils;

public final class ResourceIds {

	/**
	 * Ordered no-key, valid, revoked by the attributes it resolves; the other two tables are fixed
	 * integers.
	 */
	public static final int[] THEME_ATTRS = new int[] {
		ThemeUtils.resolveAttribute(PrivateDroidApplication.getContext(), R.attr.lock_icon_no_key),
		ThemeUtils.resolveAttribute(PrivateDroidApplication.getContext(), R.attr.lock_icon_valid),
		ThemeUtils.resolveAttribute(PrivateDroidApplication.getContext(), R.attr.lock_icon_revoked),
	};

	public static final int[] ALERT_ICONS = new int[] {
		2131231047,
		2131231048,
		2131231049,
	};
	
	public static final int[] NOTIFY_ICONS = new int[] {
		2131231754,
		2131231755,
		2131231756,
	};
}
