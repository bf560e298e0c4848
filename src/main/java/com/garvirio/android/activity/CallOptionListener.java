/*
 * Serves two unrelated callbacks, and its two Object fields change meaning with the caller. As an
 * action sheet item listener, owner is a contact adapter and contact is a contact entry. As a task
 * completion listener, owner is the main activity and contact is a review manager. Each callback
 * casts the fields to the types it expects, so a listener built for one role throws
 * ClassCastException if it is invoked in the other.
 */
package com.garvirio.android.activity;

import actionsheet.ActionSheet;
import app.call2.CallHandler;
import app.core.CallOptions;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewManager;

 public final class CallOptionListener implements ActionSheet.ItemSelectListener, OnCompleteListener {
     public final Object owner;
     public final Object contact;

     
     public CallOptionListener(Object owner, Object contact) {
         this.owner = owner;
         this.contact = contact;

     }
     
     @Override
     public void onOptionSelected(int position) {
         final ContactInfoActivity.ContactAdapter adapter = (ContactInfoActivity.ContactAdapter) owner;
         final ContactInfoActivity.ContactEntry entry = (ContactInfoActivity.ContactEntry) contact;
         // No call is placed when the permission check returns false; a selection value of 1 asks
         // for a plain call and any other value asks for a multilevel call.
         if (adapter.activity.ensureCallPermissions()) {
             CallHandler.getInstance().callPhoneNumber(
                     entry.phoneNumber,
                     adapter.activity,
                     adapter.activity.actionType, position == 1 ? CallOptions.CALL : CallOptions.MULTILEVEL_CALL);
         }
     }

     @Override
     public void onComplete(Task fm2) {
         MainActivity.onReviewFlowComplete((MainActivity) owner,
                 (ReviewManager) contact, fm2);
     }
}
