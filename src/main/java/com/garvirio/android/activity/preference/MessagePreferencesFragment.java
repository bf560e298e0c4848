package com.garvirio.android.activity.preference;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;

import com.garvirio.beta.R;

import app.context.AppPreferences;
import app.crash.SipSettingsHelper;
import app.ui.listeners.BaseSettingsFragment;
import app.ui.listeners.DuplicateContactsCheckListener;
import app.ui.listeners.ReadNotificationCheckListener;
import app.ui.listeners.ThumbOnHistoryCheckListener;

// Message settings: thumbnails in the history, duplicate contacts check, read notifications.
public class MessagePreferencesFragment extends BaseSettingsFragment {

    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_message_preferences, container, false);
    }

    @Override
    protected final void initViews() {
        SipSettingsHelper settings = SipSettingsHelper.getInstance();
        AppPreferences prefs = AppPreferences.getInstance();
        SwitchCompat thumbs = requireView().findViewById(R.id.thumb_on_history_switch);
        thumbs.setChecked(prefs.getBoolean("ApplicationSettings.ThumbOnHistory", true));
        thumbs.setOnCheckedChangeListener(new ThumbOnHistoryCheckListener());
        SwitchCompat duplicates = requireView().findViewById(R.id.duplicate_contacts_switch);
        duplicates.setChecked(prefs.getBoolean("ApplicationSettings.DuplicateContacts", false));
        duplicates.setOnCheckedChangeListener(new DuplicateContactsCheckListener(settings));
        SwitchCompat readNotification = requireView().findViewById(R.id.read_notification_switch);
        readNotification.setChecked(prefs.getBoolean("ApplicationSettings.messagingReadNotificationEnabled", true));
        readNotification.setEnabled(prefs.getBoolean("ApplicationSettings.messagingReadNotificationEditable", true));
        readNotification.setOnCheckedChangeListener(new ReadNotificationCheckListener(settings));
    }
}
