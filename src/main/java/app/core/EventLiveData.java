package app.core;

import android.os.Looper;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

/** LiveData of events: each value is a change to show once; callers reset it to null before handing it out. */
public final class EventLiveData<T> extends MutableLiveData<T> {
    private int version;

    public void postEvent(T event) {
        postValue(event);
    }

    // a screen's observer gets the events set from the time it observes, each once, not the one set before it came
    @Override
    public void observe(LifecycleOwner owner, Observer<? super T> observer) {
        int since = version;
        super.observe(owner, new Observer<T>() {
            private int seen = since;

            @Override
            public void onChanged(T value) {
                if (seen != version) {
                    seen = version;
                    observer.onChanged(value);
                }
            }
        });
    }

    // the stores set their feeds from message and network threads too: those values go through the main thread
    @Override
    public void setValue(T value) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            version++;
            super.setValue(value);
        } else {
            postValue(value);
        }
    }
}
