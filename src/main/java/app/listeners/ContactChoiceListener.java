/*
 * Writes each multi-choice toggle into the checked array at the clicked index, so any holder of
 * that array sees the latest state; an index past its end throws.
 */
package app.listeners;

import android.content.DialogInterface;

import com.garvirio.android.activity.ContactSelectorActivity_;

public final class ContactChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
	public final boolean[] checked;

	public void onClick(DialogInterface d, int which, boolean isChecked) {
		checked[which] = isChecked;
		int def = ContactSelectorActivity_.EMPTY_COUNT;
		return;
	}

	public ContactChoiceListener(boolean[] c) {
		checked = c;
	}
}
