package app.core;

import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

/** LiveData of events: each value is a change to show once; callers reset it to null before handing it out. */
public final class EventLiveData<T> extends MutableLiveData<T> {

    public void postEvent(T event) {
        postValue(event);
    }

    // the stores set their feeds from message and network threads too: those values go through the main thread
    @Override
    public void setValue(T value) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.setValue(value);
        } else {
            postValue(value);
        }
    }
}
