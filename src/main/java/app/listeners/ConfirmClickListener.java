package app.listeners;

import android.app.AlertDialog;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.contactpicker.ContactPickerFragment;
import app.messages.MediaListAdapter;
import app.model.Account;

import com.garvirio.android.activity.ContactSelectorActivity_;
import com.garvirio.android.activity.GroupInfoActivity;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class ConfirmClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object first;
    public final Object second;

    public ConfirmClickListener(Object target, Object first, Object second, int kind) {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
    }

    public ConfirmClickListener(int kind, Object first, Object second, Object target) {
        this(target, first, second, kind);
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                ContactSelectorActivity_.confirmSelection((ContactSelectorActivity_) target, (MediaListAdapter) first, (RecyclerView) second);
                return;
            case 1:
                GroupInfoActivity.confirmAdminChange((GroupInfoActivity) target, (Account) first, (AlertDialog) second);
                return;
            default:
                ContactPickerFragment.validateGroupName((ContactPickerFragment) target, (TextInputEditText) first, (TextInputLayout) second);
                return;
        }
    }
}
