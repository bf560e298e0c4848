/*
 * A click listener that picks its action by kind: kind 0 turns an AttachmentManager preview image
 * right by 90 degrees, and every other kind forwards to GroupListAdapter.onDetailClick with a
 * Conversation.
 */
package app.upload;

import android.view.View;
import android.widget.ImageView;

import app.groupchat.GroupListAdapter;
import app.model.Conversation;

public final class RotateClickListener implements View.OnClickListener {
    public final int kind;
    /**
     * target and argument are untyped, so their runtime types must match kind, or the casts in
     * onClick throw ClassCastException.
     */
    public final Object target;
    public final Object argument;

    public RotateClickListener(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: AttachmentManager.rotateRight((AttachmentManager) target, (ImageView) argument);
                    break;
            default: GroupListAdapter.onDetailClick((GroupListAdapter) target, (Conversation) argument, view);
                     break;
        }
    }
}
