package listeners;

import androidx.lifecycle.Observer;

import com.garvirio.android.activity.CallOptionListener;
import com.garvirio.android.activity.MainActivity;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public final class ViewModelObserver implements Observer {
    public final MainActivity activity;
    public final int kind;

    public ViewModelObserver(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onChanged(Object obj) {
        if (Boolean.TRUE.equals(obj)) {
            ReviewManager manager = ReviewManagerFactory.create(activity);
            manager.requestReviewFlow().addOnCompleteListener(new CallOptionListener(activity, manager));
        }
    }
}
