package calls;

import actionsheet.ActionSheet;
import app.call2.CallHandler;
import app.core.ActionType;
import app.core.CallOptions;

import com.garvirio.android.activity.BaseFragmentActivity;

/** Places the call chosen in the call-type popup of a call log row: the second item is a plain call. */
public final class CallMenuListener implements ActionSheet.ItemSelectListener {
    private final BaseFragmentActivity activity;
    private final String number;

    public CallMenuListener(BaseFragmentActivity activity, String number) {
        this.activity = activity;
        this.number = number;
    }

    @Override
    public void onOptionSelected(int position) {
        if (activity.ensureCallPermissions()) {
            CallHandler.getInstance().callPhoneNumber(number, activity, ActionType.MAKE_CALL,
                    position == 1 ? CallOptions.CALL : CallOptions.MULTILEVEL_CALL);
        }
    }
}
