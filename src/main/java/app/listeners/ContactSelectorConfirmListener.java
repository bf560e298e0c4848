/*
 * Handles confirm on a multi-choice dialog by passing the activity, checked flags, label, contact
 * list and clicked dialog to ContactSelectorActivity_.applyMultiChoiceSelection. The array is held
 * by reference, so toggles made after construction are seen.
 */
package app.listeners;

import android.content.DialogInterface;

import com.garvirio.android.activity.ContactSelectorActivity_;

import java.util.ArrayList;

public final class ContactSelectorConfirmListener implements DialogInterface.OnClickListener {
	public final ContactSelectorActivity_ activity;
	public final boolean[] checked;
	public final String label;
	public final ArrayList contacts;

	public void onClick(DialogInterface d, int i) {
		ContactSelectorActivity_.applyMultiChoiceSelection(activity, checked, label, contacts, d);
		return;
	}

	public ContactSelectorConfirmListener(ContactSelectorActivity_ a, boolean[] c, String l, ArrayList cc) {
		activity = a;
		checked = c;
		label = l;
		contacts = cc;
	}
}
