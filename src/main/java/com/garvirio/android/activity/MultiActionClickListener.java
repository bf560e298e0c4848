/*
 * Handles clicks by type code over two untyped objects. Type 0 acts on a contact entry according
 * to the contact screen's action type ordinal: invite, call, add a participant, transfer, or open
 * history. Type 1 dismisses a dialog and closes the contact selector. Any other value passes the
 * PIN screen and its dialog to the recovery routine.
 */
package com.garvirio.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import actionsheet.ActionItem;
import actionsheet.ActionSheet;
import app.call2.CallHandler;
import app.core.CallOptions;
import app.core.ThemeUtils;
import app.invite.InviteSender;
import app.info.AppInfo;
import app.contacts.ContactsRepository;
import phone.PhoneNumberFormatter;
import app.crash.SipSettingsHelper;

import com.garvirio.beta.R;

public final class MultiActionClickListener implements View.OnClickListener {
    public final int type;
    public final Object first;
    public final Object second;
    public MultiActionClickListener(int type, Object first, Object second) {
        this.type = type;
        this.first = first;
        this.second = second;
    }
    @Override
    public void onClick(View view) {
        switch(type){

            case 0:{
                final ContactInfoActivity.ContactAdapter adapter = (ContactInfoActivity.ContactAdapter) first;
                final ContactInfoActivity.ContactEntry entry = (ContactInfoActivity.ContactEntry) second;
                {{
                    // This runs for every action type, before a branch is chosen.
                    ContactsRepository.getInstance().clearCache();
                    // dispatch on the ordinal of the activity's action type
                    switch (adapter.activity.actionType.ordinal()) {
                        // The phone number is normalized before the invitation is sent.
                        case 0: {
                            // invitation procedure
                            new InviteSender(adapter.activity)
                                    .send(PhoneNumberFormatter.normalize(entry.phoneNumber));
                            break;
                        }
                        case 1: {
                            // placing call
                            String edition = AppInfo.getInstance().getEdition();
                            // Only editions other than Professional and ProfessionalDemo offer a
                            // choice, and only when multilevel security is supported. In that case
                            // an action sheet with two call items is shown and the method returns,
                            // leaving the call to CallOptionListener.
                            if (!edition.equalsIgnoreCase("Professional") && !edition.equalsIgnoreCase("ProfessionalDemo")) {
                                if (SipSettingsHelper.isMultilevelSecuritySupported()) {
                                    ActionSheet menuAction = new ActionSheet(adapter.activity);
                                    menuAction.addItem(new ActionItem(1, ThemeUtils.resolveAttribute(adapter.activity, R.attr.three_ways_action_call)));
                                    menuAction.addItem(new ActionItem(2, ThemeUtils.resolveAttribute(adapter.activity, R.attr.action_call)));
                                    menuAction.setOnItemSelectListener(new CallOptionListener(adapter, entry));
                                    menuAction.build();
                                    menuAction.show(view);
                                    return;
                                }
                            }
                            // Otherwise a plain call is placed directly, but only when
                            // ensureCallPermissions returns true.
                            if (adapter.activity.ensureCallPermissions()) {
                                CallHandler.getInstance().callPhoneNumber(
                                        entry.phoneNumber,
                                        adapter.activity,
                                        adapter.activity.actionType, CallOptions.CALL);
                            }
                            break;
                        }
                        case 2: {
                            // send dtmf
                            CallHandler.getInstance().inviteParticipant(
                                    PhoneNumberFormatter.normalize(entry.phoneNumber)
                            );
                            // The caller receives RESULT_FIRST_USER with an empty intent, and the
                            // screen closes right after the participant is invited.
                            adapter.activity.setResult(Activity.RESULT_FIRST_USER, new Intent());
                            adapter.activity.finish();
                            break;
                        }
                        case 3: {
                            // The normalized number becomes the transfer target; the screen then
                            // returns RESULT_FIRST_USER and closes.
                            CallHandler.getInstance().transferCall(
                                    PhoneNumberFormatter.normalize(entry.phoneNumber)
                            );
                            adapter.activity.setResult(Activity.RESULT_FIRST_USER, new Intent());
                            adapter.activity.finish();
                            break;
                        }
                        case 5: {
                            // History is opened before this screen finishes, and RESULT_FIRST_USER
                            // is returned as in the two branches above.
                            ContactInfoActivity.openHistory(adapter.activity, entry);
                            adapter.activity.setResult(Activity.RESULT_FIRST_USER, new Intent());
                            adapter.activity.finish();
                            break;
                        }
                        // Ordinal 4 and any ordinal above 5 reach this branch, which finishes
                        // without setting a result.
                        default: {
                            // close the activity
                            adapter.activity.finish();
                        }
                    }
            }}
            break;}
            case 1:{
                // In this branch first is the contact selector activity and second the dialog; the
                // dialog is dismissed before the activity finishes.
                final Activity selectorActivity = (ContactSelectorActivity_) first;
                final Dialog dialog = (AlertDialog) second;
                {{
                    dialog.dismiss();
                    selectorActivity.finish();
            }}
            break;}

            default:{
                // Here first is the PIN entry activity and second its dialog.
                InsertPinActivity.onRecoveryClicked((InsertPinActivity) first, (AlertDialog) second);
                break;
            }

    }}
}
