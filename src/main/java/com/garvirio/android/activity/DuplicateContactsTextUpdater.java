/*
 * Runnable that sets the activity's progress description to a fixed text, and does nothing while
 * that view field is null.
 */
package com.garvirio.android.activity;

final class DuplicateContactsTextUpdater implements Runnable {
    final CheckDuplicateContactsActivity activity;
    final String text;

    DuplicateContactsTextUpdater(CheckDuplicateContactsActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void run() {
        if (this.activity.progressDescription != null) {
            this.activity.progressDescription.setText(this.text);
        }
    }
}
