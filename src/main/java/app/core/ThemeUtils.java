package app.core;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import com.garvirio.beta.R;

import app.crash.SipSettingsHelper;

public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The user's theme choice: "modern" or the original look. */
    public static boolean isModernTheme() {
        return SipSettingsHelper.getChosenTheme() != 0;
    }

    /** The resource id a theme attribute of the chosen theme points at (0 when none). */
    public static int resolveAttribute(Context context, int attr) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(isModernTheme() ? R.style.ThemePGSM_modern : R.style.ThemePGSM_original, true);
        TypedValue value = new TypedValue();
        theme.resolveAttribute(attr, value, true);
        return value.resourceId;
    }
}
