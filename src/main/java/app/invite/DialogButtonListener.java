/*
 * Dialog click listener that stores a MutualAuthManager, a button code and an activity, and on any
 * click hands them, with the dialog, to MutualAuthManager.onDialogClick.
 */
package app.invite;

import android.app.Activity;
import android.content.DialogInterface;

public final class DialogButtonListener implements DialogInterface.OnClickListener
{
  public final Activity activity;
  public final int button;
  public final MutualAuthManager owner;

  public DialogButtonListener(MutualAuthManager instance, int aButton, Activity anActivity) {
    super();
    this.owner = instance;
    this.button = aButton;
    this.activity = anActivity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // The clicked-button argument is not passed on; the button code stored at construction is used
    // instead.
    MutualAuthManager.onDialogClick(owner, button, activity, dialog);
  }
}
