/*
 * A single click listener class used by many screens. The kind chosen at construction picks the
 * branch of onClick that runs. first and second hold that branch's two objects and are cast to the
 * types the branch expects. Most branches dismiss a dialog and then finish, go back or open
 * another screen. The rest pass the pair to a static helper on the owning class. The caller must
 * pair each kind with objects of the matching types, or the cast throws ClassCastException when
 * the view is clicked.
 */
package app.listeners;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.ActivationHelper;
import app.groupchat.GroupChatAdapter;
import app.model.Message2;

import com.garvirio.android.activity.BaseFragmentActivity;
import com.garvirio.android.activity.CheckDuplicateContactsActivity;
import com.garvirio.android.activity.ContactSelectorActivity_;
import com.garvirio.android.activity.GroupInfoActivity;
import com.garvirio.android.activity.MainActivity;
import com.garvirio.android.activity.PlayVideoActivity;
import com.garvirio.android.activity.wizard.ConfigurationWizardIntroActivity;
import com.garvirio.android.activity.wizard.ConfigurationWizardRegistrationActivity;
import com.garvirio.beta.R;
import com.garvirio.mvp_Improved.history.ContactHistoryActivity;

import app.media.MediaItem;
import app.groupchat.MediaListAdapter;

public final class ClickDispatcher2 implements View.OnClickListener {
    /**
     * Usually the activity or adapter that owns the action. second is the dialog, view or item the
     * action works on.
     */
    public final Object first;
    public final Object second;
    public final int kind;

    public ClickDispatcher2(int kind, Object arg0, Object arg1) {
        this.kind = kind;
        this.first = arg0;
        this.second = arg1;
    }


    @Override
        public final void onClick(View view) {
        switch (kind) {
            case 0: {
                CheckDuplicateContactsActivity activity = (CheckDuplicateContactsActivity) first;
                AlertDialog dialog = (AlertDialog) second;
                dialog.dismiss();
                activity.finish();
                break;
            }
            case 1: {
                ContactSelectorActivity_ activity = (ContactSelectorActivity_) first;
                AlertDialog dialog = (AlertDialog) second;
                dialog.dismiss();
                // Goes back through the activity's normal back handling instead of calling finish
                // directly.
                activity.onBackPressed();
                break;
            }
            case 2:
                GroupInfoActivity.dismissAlert((GroupInfoActivity) first, (AlertDialog) second);
                break;
            case 3:
                PlayVideoActivity.togglePlayback((PlayVideoActivity) first, (ImageView) second);
                break;
            case 4: {
                ConfigurationWizardIntroActivity activity = (ConfigurationWizardIntroActivity) first;
                AlertDialog dialog = (AlertDialog) second;
                dialog.dismiss();
                // Opens the main screen and then finishes the wizard step, so that step is no
                // longer on the back stack.
                activity.startActivity(BaseFragmentActivity.createIntent(activity, MainActivity.class));
                activity.finish();
                break;
            }
            case 5: {
                ConfigurationWizardRegistrationActivity activity = (ConfigurationWizardRegistrationActivity) first;
                AlertDialog dialog = (AlertDialog) second;
                dialog.dismiss();
                activity.startActivity(BaseFragmentActivity.createIntent(activity, MainActivity.class));
                activity.finish();
                break;
            }
            case 6:
                GroupChatAdapter.MessageViewHolder.onFileClick((GroupChatAdapter.MessageViewHolder) first, (Message2) second, view);
                break;
            case 7:
                MediaListAdapter.openMedia((MediaListAdapter) first, (MediaItem) second);
                break;
            case 8: {
                ContactHistoryActivity activity = (ContactHistoryActivity) first;
                TextView textView = (TextView) second;
                textView.setText("");
                // Empties the tagged text and sets the tagged message container to GONE, so it
                // takes no layout space.
                activity.findViewById(R.id.tagged_message_container_ll).setVisibility(8);
                break;
            }
            case 9:
                // second is passed without a cast, so its type is up to ActivationHelper.
                ActivationHelper.handleClick((Activity) first, second);
                break;
            // Any kind outside 0 to 9 lands here. It dismisses the dialog and opens the duplicate
            // contacts check, without finishing the current activity.
            default: {
                AlertDialog dialog = (AlertDialog) second;
                Activity activity = (Activity) first;
                dialog.dismiss();
                activity.startActivity(new Intent(activity, CheckDuplicateContactsActivity.class));
            }
        }
    }
}
