/*
 * Handles a tap on a group member by asking for confirmation in a dialog titled with the
 * change-admin string. The tapped account is stored as the activity's selected contact. A custom
 * two-button dialog is then built: its confirm button gets a confirmation listener with the
 * account and the dialog, and its abort button gets a dispatcher with code 2 and the dialog.
 */
package com.garvirio.android.activity;

import android.graphics.drawable.ColorDrawable;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Rect;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.chat.menu.ItemClickListener;
import app.listeners.ClickDispatcher2;
import app.listeners.ConfirmClickListener;
import app.model.Account;

import com.garvirio.beta.R;

final class GroupAdminChangeListener implements ItemClickListener {

    final GroupInfoActivity activity;

        GroupAdminChangeListener(GroupInfoActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onItemClicked(View v, Object item) {
            activity.selectedContact = (Account) item;

            final Account entry = activity.selectedContact;
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            final View layout = activity.getLayoutInflater().inflate(R.layout.generic_alert_layout_2_buttons, null);
            builder.setView(layout);
            builder.setCancelable(false);

            // The dialog is created before the buttons are wired so that both listeners receive
            // it.
            Dialog dialog = builder.create();

            ((TextView) layout.findViewById(R.id.alert_title)).setText(R.string.GROUP_CHAT_CHANGE_ADMIN);
            ((TextView) layout.findViewById(R.id.alert_text)).setText(R.string.GENERIC_MESSAGE_CLICK_TO_CONFIRM_OPERATION);
            ((Button) layout.findViewById(R.id.alert_confirm_btn)).setOnClickListener(new ConfirmClickListener(activity, entry, dialog, 1));
            ((Button) layout.findViewById(R.id.alert_abort_btn))
                    .setOnClickListener(new ClickDispatcher2(2, activity, dialog));
            // The window is sized after show(). Its width becomes 80 percent of the activity's
            // visible frame, so 1080 pixels gives 864, the current height is kept, and the
            // background is replaced with a transparent color.
            dialog.show();

            Rect displayRectangle = new Rect();
            if (activity.getWindow() != null) {
                activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

                if (dialog.getWindow() != null) {
                    dialog.getWindow().setLayout((int) (displayRectangle.width() * 0.8f), dialog.getWindow().getAttributes().height);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                }
            }
        }
}
