package app.lifecycle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.Observer;

import com.garvirio.android.activity.BaseFragmentActivity;

import java.util.Map;

public final class NavigationObserver implements Observer {
    public final Activity activity;
    public final int kind;

    public NavigationObserver(Activity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onChanged(Object obj) {
        if (obj == null) {
            return;
        }
        for (Map.Entry<Class, Bundle> next : ((Map<Class, Bundle>) obj).entrySet()) {
            Intent intent = BaseFragmentActivity.createIntent(activity, next.getKey());
            if (next.getValue() != null) {
                intent.putExtras(next.getValue());
            }
            activity.startActivity(intent);
        }
    }
}
