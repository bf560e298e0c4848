package callbacks;

import androidx.arch.core.util.Function;
import androidx.lifecycle.Observer;

import com.garvirio.android.activity.GroupInfoActivity;

import app.messaging.GroupViewModel;
import app.model.PendingMessage;

public final class MultiCallback implements Observer, Function {
    public final Object target;
    public final int kind;

    public MultiCallback(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void onChanged(Object obj) {
        if (obj != null) {
            ((GroupInfoActivity) target).finish();
        }
    }

    @Override
    public final Object apply(Object obj) {
        return GroupViewModel.filterGroup((GroupViewModel) target, (PendingMessage) obj);
    }
}
