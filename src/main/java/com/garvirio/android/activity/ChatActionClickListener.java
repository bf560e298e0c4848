/*
 * Handles view clicks by running one of three actions chosen by the type code, and reads three
 * untyped objects whose classes depend on that code. Type 0 toggles a contact's favorite flag from
 * a row checkbox. Type 1 sends a group chat message, possibly as a reply to a tagged message,
 * after a license check. Any other value deletes selected media items. The constructor's argument
 * order decides which object is cast to which class, so callers must pass the objects in the order
 * each case expects.
 */
package com.garvirio.android.activity;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.callstate.CallStateMachine;
import app.callstate.InvalidLicenseStatus;
import app.context.AppPreferences;
import app.context.PushManager;
import app.license.LicenseManager;
import app.listeners.DialogDismissListener2;
import app.messaging.ThreadViewModel;

import com.garvirio.beta.R;

import java.util.ArrayList;

public final class ChatActionClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick; any value other than 0 and 1 goes to media deletion.
     */
    public final int type;
    public final Object first;
    public final Object second;

    public final Object third;

    public ChatActionClickListener(Object first, Object second, Object third, int type) {
        this.type = type;
        this.first = first;
        this.second = second;
        this.third = third;

    }
    @Override
    public void onClick(View view) {
        switch(type){


            // In this branch first is the contact adapter, second the row holder and third the
            // contact entry.
            case 0:{
                final ContactInfoActivity.ContactAdapter adapter = (ContactInfoActivity.ContactAdapter) first;
                final ContactInfoActivity.ContactRowHolder holder = (ContactInfoActivity.ContactRowHolder) second;
                final ContactInfoActivity.ContactEntry entry = (ContactInfoActivity.ContactEntry) third;
                // A CheckBox toggles itself before its click listener runs, so a checked box here
                // means the user has just marked the contact as favorite.
                if (holder.favoriteCheckBox.isChecked()) {
                                ContactInfoActivity.addToFavorites(adapter.activity, entry);
                            } else {
                                // For contacts opened from a raw contact, the contact is not
                                // removed directly: the box is checked again and a confirmation
                                // dialog is shown, whose positive button gets a dialog listener
                                // with code 0, the adapter and the entry.
                                if (adapter.activity.fromRawContact) {
                                    holder.favoriteCheckBox.setChecked(true);
                                    AlertDialog.Builder builder = new AlertDialog.Builder(adapter.activity);
                                    builder.setMessage(R.string.DROID_REMOVE_FAVORITE_ORPHAN)
                                            .setPositiveButton(R.string.QTN_OK, new DialogClickListener2(0, adapter, entry))
                                            .setNegativeButton(R.string.QTN_CANCEL, new DialogDismissListener2(0));
                                    builder.show();
                                } else {
                                    ContactInfoActivity.removeFromFavorites(adapter.activity, entry);
                                }
                }
                break;
            }

                // In this branch first is the group chat activity, second a view whose tag, when
                // set, is sent as the receiver UUID, and third the text view holding the quoted
                // message text.
                case 1:{
                    final GroupChatActivity activity = (GroupChatActivity)  first;
                    View receiver = (TextView) second;
                    TextView message = (TextView) third;
                    TextView chatEditText;
                    ViewSwitcher switcher = (ViewSwitcher) activity.findViewById(R.id.switcher_component);
                    AppPreferences.getInstance().getSettingsManager().getSipSettings();
                    boolean virtualKeyboardEnabled = AppPreferences.getInstance()
                            .getBoolean("ApplicationSettings.virtualKeyboardEnabled", false);
                    // With the virtual keyboard enabled, the text is read from the switcher's next
                    // view instead of the standard chat edit text.
                    if (virtualKeyboardEnabled) {

                        chatEditText = (TextView) switcher.getNextView();

                        String str = ((TextView) activity.findViewById(R.id.button_a)).getText().toString();
                        // When the a key shows a lowercase "a", the shift button is clicked from
                        // code so the keyboard changes case.
                        if (str.equals("a")) {
                            activity.findViewById(R.id.button_shift).performClick();

                        }
                        // The trailing mark is removed and the editor is scrolled back to its
                        // start before the text is read below.
                        chatEditText.setText(ThreadViewModel.stripTrailingMark(chatEditText.getText().toString()));
                        chatEditText.scrollTo(0, 0);
                    } else {
                        chatEditText = (TextView) switcher.findViewById(R.id.contact_history_chat_edit_text);
                    }
                    // Input made only of whitespace is cleared and nothing is sent.
                    if (chatEditText.getText().toString().trim().length() == 0) {
                        chatEditText.setText("");
                    } else {
                        boolean isLicenseNotValid;
                        // The license counts as invalid when it is not blocked and its state is
                        // not 1; state 3 also takes the idle state offline and sets it as the call
                        // state machine's status.
                        if (!LicenseManager.isLicenseBlocked() && LicenseManager.getInstance().getLicenseState() != 1) {
                            if (LicenseManager.getInstance().getLicenseState() == 3) {
                                CallStateMachine stateMachine = PushManager.callManager;
                                InvalidLicenseStatus licenseStatus = stateMachine.idleState;
                                licenseStatus.goOffline();
                                stateMachine.setStatus(licenseStatus);
                            }
                            isLicenseNotValid = true;
                        } else {
                            isLicenseNotValid = false;
                        }
                        // An invalid license shows a dialog that cannot be cancelled, whose
                        // continue button goes to the activity's button listener with code 1, and
                        // the message is not sent.
                        if (isLicenseNotValid) {
                            String popupTitle = activity.getApplicationContext().getResources().getString(R.string.IPHONE_CANNOT_MSG_SECURE_LICENSE_EXPIRED_TITLE);
                            String popupMessage = activity.getApplicationContext().getResources().getString(R.string.QTN_NO_LIC_DIALOG_TEXT);
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DefaultAlertDialogTheme);
                            builder.setTitle(popupTitle).setMessage(popupMessage)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.BB_TEXT_CONTINUE,
                                            new DialogButtonListener(activity, 1));
                            builder.create().show();

                        } else {

                            // A receiver view without a tag gives an empty receiver UUID.
                            String receiverUuid = receiver.getTag() != null ? (String) receiver.getTag() : "";

                            String message1 = message.getText().toString();

                            // After sending, the editor, the quoted text and the receiver tag are
                            // reset, so the next message does not carry the same quote or
                            // receiver.
                            activity.viewModel.sendMessage(chatEditText.getText().toString().trim(), message1, receiverUuid);
                            chatEditText.setText(null);
                            message.setText(null);
                            receiver.setTag(null);

                            // The tagged-message bar may be missing from the layout, so it is
                            // hidden only when it is found.
                            ConstraintLayout tagged_layout = (ConstraintLayout) activity.findViewById(R.id.tagged_message_container_ll);
                            if (tagged_layout != null) {
                                tagged_layout.setVisibility(View.GONE);
                            }

                        }

                    }

            break;}



            // Here first is the media list activity, second the list of selected items and third
            // the dialog, all passed to the delete routine.
            default:{
                MediaListActivity.deleteSelectedMedia((MediaListActivity) first, (ArrayList) second, (AlertDialog) third);
                break;}





            }
        }
    }
