package app.status;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.context.AppPreferences;

// Whether the server allows hyperlinks in messages, for the screens that offer the switch.
public final class StatusHolder {
	private static StatusHolder instance;
	private final MutableLiveData<Boolean> status = new MutableLiveData<Boolean>();

	public static synchronized StatusHolder getInstance() {
		if (instance == null) {
			instance = new StatusHolder();
		}
		return instance;
	}

	public final LiveData<Boolean> getStatusLiveData() {
		return status;
	}

	public final void refresh() {
		status.postValue(AppPreferences.getInstance().getBoolean("ApplicationSettings.remoteHyperlinkEnabled", false));
	}
}
