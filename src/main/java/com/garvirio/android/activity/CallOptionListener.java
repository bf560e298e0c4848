package com.garvirio.android.activity;

import actionsheet.ActionSheet;
import app.call2.CallHandler;
import app.core.CallOptions;

 public final class CallOptionListener implements ActionSheet.ItemSelectListener, j4.a_2 {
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
         if (adapter.activity.ensureCallPermissions()) {
             CallHandler.getInstance().callPhoneNumber(
                     entry.phoneNumber,
                     adapter.activity,
                     adapter.activity.actionType, position == 1 ? CallOptions.CALL : CallOptions.MULTILEVEL_CALL);
         }
     }

     @Override
     public void b(androidx.fragment.app.u_2 fm2) {
         MainActivity.onReviewFlowComplete((MainActivity) owner,
                 (com.google.android.play.core.review.d_2) contact, fm2);
     }
}
