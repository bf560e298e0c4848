/*
 * Builds, posts and cancels the app's system notifications through one lazily created singleton,
 * which also forwards toast text to a handler on the main looper. On first use the constructor
 * registers the notification channels on Android O and later, and caches the SIP settings that
 * decide whether contact or group names may appear. Message, group-message and missed-call
 * notifications are posted as children of three group summaries, with ids 102, 101 and 103. Their
 * counts come from the history cache or, while history is locked, from the unread-event store.
 * Cancelling a child schedules a check that drops summaries left without children, and a
 * background task re-posts all unread counts in one pass.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.contacts.ContactInfo;
import app.contacts.ContactsProvider;
import app.contacthistory.ui.HistoryCache;
import app.contactpicker.HistoryKind;
import app.call2.CallHandler;
import app.call2.CallInfo;
import app.callstate.CallStateMachine;
import app.context.AppPreferences;
import app.context.PushManager;
import app.core.ForegroundTracker;
import app.core.ThemeUtils;
import app.crash.SipSettingsHelper;
import app.events.UnreadContactEvent;
import app.events.UnreadGroupEvent;
import app.log.Log2;
import app.messaging2.SecureMessage;
import app.model.Conversation;
import phone.PhoneNumberFormatter;
import app.storage.GroupRepository;
import app.storage.UnreadEventsStore;
import pin.PinManager;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.android.activity.CallProgressActivity;
import com.garvirio.android.activity.GroupChatActivity;
import com.garvirio.android.activity.IncomingCallDialogActivity;
import com.garvirio.android.activity.MainActivity;
import com.garvirio.android.activity.NetworkErrorDialogActivity;
import com.garvirio.android.service.FileActionsIntentService;
import com.garvirio.android.service.MjsipService;
import com.garvirio.beta.R;
import com.garvirio.mvp_Improved.history.ContactHistoryActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

import zorg.platform.android.AndroidContact;

/**
 * This class manages the system notification area icons.
 */


public final class NotificationHelper {
    /**
     * Single shared helper, created by the first getInstance call and returned by every later one.
     */
    private static NotificationHelper instance;
    /**
     * Static but assigned only in the constructor, so the instance methods and the nested task
     * read it only after getInstance has run at least once.
     */
    private static SipSettingsHelper settings;
    /**
     * Android vibration pattern that alternates wait and buzz durations in milliseconds, starting
     * with a wait: 300 ms pause, then three 300 ms buzzes separated by 300 ms pauses, about 1.8 s
     * in all.
     */
    private final long[] vibratePattern = new long[]{300, 300, 300, 300, 300, 300};
    /**
     * Bound to the main looper, so toast messages sent from any thread are handled on the UI
     * thread.
     */
    private final Handler handler;
    /**
     * Holds at most one network error text deferred while the app is in the background; a newer
     * deferred error overwrites an older one.
     */
    private String pendingToast;
    /**
     * Compat manager used for almost every notify and cancel call in this class; the nested task
     * receives this same object.
     */
    private final NotificationManagerCompat notificationManager2;

    /**
     * Runs once per process through getInstance: it builds the handler and manager, registers
     * every channel used below, and finally caches the settings helper.
     */
    private NotificationHelper() {
        Context context = PrivateDroidApplication.getContext();
        handler = new MessageHandler(Looper.getMainLooper());
        notificationManager2 = NotificationManagerCompat.from(context);
        // Channels exist only from Android O. Re-creating an existing channel id does not reset
        // the importance or sound the user may have changed for it. On O and later, a channel's
        // settings also replace the per-notification sound, vibration and light values that the
        // builders below set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Set up channel for the online/offline notification.

            int importance = NotificationManager.IMPORTANCE_LOW;

            // Low importance keeps the persistent online/offline status quiet; the same local
            // importance value is reused for the unread-events channel.
            NotificationChannel notificationChannel = new NotificationChannel("com.garvirio.ent.ONLINE_OFFLINE",
                    "Online/offline", importance);
            notificationChannel.enableLights(true);
            notificationChannel.setShowBadge(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager2.createNotificationChannel(notificationChannel);

            //incoming call
            long[] vibrate = new long[]{0, 500};


            // The incoming-call channel is high importance, so the heads-up and full-screen call
            // notification built in showIncomingCall can appear.
            notificationChannel = new NotificationChannel("com.garvirio.ent.CALL",
                    "Call", NotificationManager.IMPORTANCE_HIGH);

            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(2);
            notificationChannel.setVibrationPattern(vibrate);


            notificationManager2.createNotificationChannel(notificationChannel);


            // message
            notificationChannel = new NotificationChannel("com.garvirio.ent.UNREAD_EVENTS",
                    "Unread_events", importance);
            // The unread-events channel is silenced with setSound(null, null). The background task
            // posts its re-shown counts here, so a refresh does not ring again.
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setShowBadge(true);
            notificationChannel.setSound(null, null);
            notificationChannel.setImportance(importance);

            notificationChannel.setLockscreenVisibility(2);
            // This 0/500 pattern stays in the local variable and is reused by the Bluetooth and
            // OTP channels further down.
            vibrate = new long[]{0, 500};
            notificationChannel.setVibrationPattern(vibrate);
            notificationManager2.createNotificationChannel(notificationChannel);


            //ie single message
            notificationChannel = new NotificationChannel("com.garvirio.ent.MESSAGE",
                    "Message", NotificationManager.IMPORTANCE_HIGH);
            // This single-contact message channel keeps the default sound, unlike the
            // unread-events channel.
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.CYAN);
            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager2.createNotificationChannel(notificationChannel);

            //group message
            notificationChannel = new NotificationChannel("com.garvirio.ent.GROUP_MESSAGE",
                    "Group Message", NotificationManager.IMPORTANCE_HIGH);
            // Group chat notifications from showGroupMessageNotification go to this channel.
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.CYAN);
            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager2.createNotificationChannel(notificationChannel);

            // upload download channel
            notificationChannel = new NotificationChannel("com.garvirio.upndown",
                    "Upload and Download", NotificationManager.IMPORTANCE_HIGH);
            // Upload and download progress is updated often, so this channel disables vibration
            // and sound even though it is high importance.
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.CYAN);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setSound(null,null);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager2.createNotificationChannel(notificationChannel);


            //lock countdown notification
            notificationChannel = new NotificationChannel("com.garvirio.ent.LOCK_COUNTDOWN",
                    "Lock Status", NotificationManager.IMPORTANCE_LOW);
            // The lock countdown is an ongoing notification, so its channel is low importance with
            // lights, vibration and sound all off.
            notificationChannel.enableLights(false);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setSound(null,null);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager2.createNotificationChannel(notificationChannel);

            // Bluetooth refused call notification
            notificationChannel = new NotificationChannel("com.garvirio.ent.BLUETOOTH_REFUSED_CALL",
                    "Bluetooth refused call", NotificationManager.IMPORTANCE_DEFAULT);

            // Gets the 0/500 vibration pattern assigned earlier to the local variable.
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(2);
            notificationChannel.setVibrationPattern(vibrate);

            notificationManager2.createNotificationChannel(notificationChannel);

            // Self-registration otp alert notification
            notificationChannel = new NotificationChannel("com.garvirio.ent.SELF_REGISTRATION_OTP_ALERT",
                    "Self-registration otp alert", NotificationManager.IMPORTANCE_HIGH);

            // The OTP alert channel is high importance and also reuses the 0/500 pattern.
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(2);
            notificationChannel.setVibrationPattern(vibrate);

            notificationManager2.createNotificationChannel(notificationChannel);

            //update notification channel
            notificationChannel = new NotificationChannel("com.garvirio.ent.UPDATE",
                    "Update", NotificationManager.IMPORTANCE_DEFAULT);
            // The update channel carries both the download progress and the final downloaded
            // notice, which share id 8003.
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.CYAN);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setSound(null,null);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager2.createNotificationChannel(notificationChannel);


        }
        // Assigned after the channels, so a failure while registering channels would leave the
        // static settings unset.
        settings = SipSettingsHelper.getInstance();
    }

    /**
     * Cancels each summary notification whose group has at most one notification left.
     */
    private void cancelStaleSummaries() {
        // Works on the platform NotificationManager, because only it exposes
        // getActiveNotifications (API 23 and later). Below M it falls back to the unread-event
        // store.
        NotificationManager manager = (NotificationManager) PrivateDroidApplication.getContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // A null manager on M and later skips all summary cleanup; it does not fall through to the
        // store-based branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && manager != null) {
            StatusBarNotification[] activeNotifications = manager.getActiveNotifications();
            if (activeNotifications != null) {
                int groupCount = 0;
                int messageCount = 0;
                int callCount = 0;
                // Counts every active notification per group key, including the summary itself,
                // since summaries are built with the same group key as their children.
                for (StatusBarNotification active : activeNotifications) {
                    String group = active.getNotification().getGroup();
                    if (group == null) {
                        continue;
                    }
                    switch (group) {
                        case "NG_ID":
                            messageCount++;
                            break;
                        case "GCNG_ID":
                            groupCount++;
                            break;
                        case "CNG_ID":
                            callCount++;
                            break;
                        default:
                            break;
                    }
                }
                // A count of 1 means only the summary is left; 0 means nothing is left. For
                // example, NG_ID holding summary 102 plus one contact gives 2 and is kept, while
                // summary alone gives 1 and 102 is cancelled. The keys map as GCNG_ID to 101,
                // NG_ID to 102 and CNG_ID to 103.
                if (groupCount <= 1) {
                    manager.cancel(101);
                }
                if (messageCount <= 1) {
                    manager.cancel(102);
                }
                if (callCount <= 1) {
                    manager.cancel(103);
                }
            }
        } else {
            // event type 2 = messages, 1 = missed calls
            if (UnreadEventsStore.getInstance().getUnreadEvents(2).size() == 0) {
                // Below M the active list cannot be read, so a summary is removed only when the
                // store holds no unread events of that kind at all.
                notificationManager2.cancel(102);
            }
            if (UnreadEventsStore.getInstance().getUnreadEvents(1).size() == 0) {
                notificationManager2.cancel(103);
            }
            if (UnreadEventsStore.getInstance().getUnreadGroupEvents().size() == 0) {
                notificationManager2.cancel(101);
            }
        }
    }

    /**
     * Lazy creation with no locking; it relies on the first call happening before any concurrent
     * use.
     */
    public static NotificationHelper getInstance() {

        if (instance == null) {
            instance = new NotificationHelper();
        }
        return instance;
    }

    /**
     * Post a message on the application handler
     */
    public final void postToastMessage(String text) {
        // Queues the text as handler message 0. Nothing is queued when no activity is current, so
        // a toast raised with no visible activity is dropped, not deferred.
        Log2.logAt(Level.WARNING, "show tost message 2 " + text);
        if (PrivateDroidApplication.getCurrentActivity() == null) return;
        Message msg = new Message();

        msg.what = 0;
        msg.obj = text;
        handler.sendMessage(msg);

    }

    /**
     * Shows the pending network error once the app is in the foreground.
     */
    public final void flushPendingToast() {
        // Shows a deferred network error only when the app is in the foreground; otherwise the
        // pending text stays for a later call.
        if (pendingToast != null && ForegroundTracker.getInstance().isInForeground()) {
            CallStateMachine callManager = PushManager.callManager;
            // While the call state machine is in its registering state the deferred error is not
            // shown, but the next line still clears it, so that error is dropped.
            if (!callManager.isCurrent(callManager.registeringState)) {
                showNetworkError(pendingToast);
            }
            pendingToast = null;
        }

    }

    /**
     * Shows the SIP persistent notification.
     */

    public final void showSipNotification(boolean is_active) {
        // Keeps one status notification under id 2000, which is also the request code its tap
        // intent uses in buildNotification.
        Log2.logAt(Level.INFO, " show sip notif");
        if (is_active) {
            // The online icon is not the call icon, so buildNotification makes this notification
            // open MainActivity.
            Notification notification = buildNotification(
                    2000,
                    PrivateDroidApplication.getContext().getString(R.string.CLIENT_STATUS_ONLINE),
                    ThemeUtils.resolveAttribute(PrivateDroidApplication.getContext(), R.attr.online_notification_icon),
                    "com.garvirio.ent.ONLINE_OFFLINE").build();
            notificationManager2.notify(2000, notification);
        } else {
            Notification notification;
            // Any exception while querying running services leaves this false, which leads to the
            // status notification being cancelled.
            boolean isServiceRunning = false;
            String serviceName = MjsipService.class.getName();
            try {
                ActivityManager manager = (ActivityManager) PrivateDroidApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
                // Matches both class name and package, so only this app's MjsipService counts.
                // From O on, the platform lists only the caller's own services anyway.
                for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                    if (serviceName.equals(service.service.getClassName()) && service.service.getPackageName().equals(PrivateDroidApplication.getContext().getPackageName())) {
                        isServiceRunning = true;
                        break;
                    }
                }
            } catch (Exception e) {
                Log2.logAt(Level.WARNING, "exception: " + e.getLocalizedMessage());
            }


            // Offline with the SIP service still alive shows the unregistered status. With the
            // service gone the status entry is removed, which also schedules the summary cleanup.
            if (isServiceRunning) {
                notification = buildUnregisteredNotification();
                notificationManager2.notify(2000, notification);

            } else {
                cancelNotification(2000);
            }
        }
    }

    /**
     * Posts a message to the handler.
     *
     * @param text The text carried by the message
     * @see android.os.Handler
     */
    public final void postToastNotice(String text) {
        // Same guard as postToastMessage, but it uses handler message 1, so the handler can tell
        // the two toast kinds apart.
        Log2.logAt(Level.WARNING, "show toast message 1" + text);
        if (PrivateDroidApplication.getCurrentActivity() == null) return;
        Message msg = new Message();
        msg.obj = text;
        msg.what = 1;
        handler.sendMessage(msg);

    }

    /**
     * notid is both the notification id and the request code of the pause/resume PendingIntent, so
     * each transfer updates its own entry. conversationId of -1 marks a one-to-one transfer to
     * peer rather than a group upload.
     */
    public final void showFileUploadNotification(int notid, String peer, int progress, boolean paused, String callback, long conversationId) {
        Notification notification;
        Notification.Builder builder;
        // Below O the plain builder has no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(PrivateDroidApplication.getContext(), "com.garvirio.upndown");
        } else {
            builder = new Notification.Builder(PrivateDroidApplication.getContext());
        }

        String title;
        String name = "";


        // With names hidden, name stays empty and the title uses the generic upload string.
        if (settings.isContactNameVisibleInNotif()) {
            if (conversationId != -1) {
                // An unknown group leaves name empty, so the title ends with the prefix and a
                // space.
                Conversation g = GroupRepository.getInstance().getGroup(conversationId);
                if (g != null) {
                    name = g.getTitle();
                }
                title = PrivateDroidApplication.getContext().getString(R.string.FILE_UPLOAD_TO_NAME) + " " + name;
            } else {
                // Falls back to the raw peer number when the address book has no display name.
                name = ContactsProvider.findDisplayName(peer);
                if (TextUtils.isEmpty(name)) {
                    name = peer;
                }
                title = PrivateDroidApplication.getContext().getString(R.string.FILE_UPLOAD_TO_NAME) + " " + name;

            }
        } else {
            title = PrivateDroidApplication.getContext().getString(R.string.FILE_UPLOAD);
        }


        // Progress is always on a 0 to 100 scale, and the content text mirrors it, e.g. 42 becomes
        // "42 / 100".
        builder
                .setWhen(System.currentTimeMillis())
                .setContentTitle(title)
                .setContentText("" + progress + " / 100")
                .setPriority(Notification.PRIORITY_HIGH)
                .setVibrate(new long[]{100})
                .setSmallIcon(ThemeUtils.resolveAttribute(PrivateDroidApplication.getContext(), R.attr.ic_file_placeholder))
                .setProgress(100, progress, false);


        // The expanded text always uses the "to name" string; when names are hidden, name is still
        // empty here, so no name leaks.
        builder.setStyle(new Notification.BigTextStyle().bigText(PrivateDroidApplication.getContext().getString(R.string.FILE_UPLOAD_TO_NAME) + " " + name));
        Intent action_intent = new Intent(PrivateDroidApplication.getContext(), FileActionsIntentService.class);


        // The file uuid and conversation id let FileActionsIntentService find the transfer that
        // the tap acts on.
        action_intent.putExtra("com.garvirio.android.service.extra.file_uuid", callback);
        action_intent.putExtra("id", conversationId);
        // The paused flag picks the pause action. Otherwise the resume action is sent.
        if (paused) {
            action_intent.setAction("com.garvirio.android.service.action.pause.upload");
        } else {
            action_intent.setAction("com.garvirio.android.service.action.resume.upload");
        }
        PendingIntent action_pending_intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
            // request code and action, so repeated progress calls keep one intent per transfer.
            action_pending_intent = PendingIntent.getService(PrivateDroidApplication.getContext(), notid, action_intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            action_pending_intent = PendingIntent.getService(PrivateDroidApplication.getContext(), notid, action_intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // The button icon and label follow the same paused flag as the action chosen above.
        builder.addAction((paused ? ThemeUtils.resolveAttribute(PrivateDroidApplication.getContext(), R.attr.ic_pause) : R.drawable.ic_download), paused ? "Pause" : "Resume", action_pending_intent);
        // Tapping the notification body sends the same pause or resume request as the button.
        builder.setContentIntent(action_pending_intent);
        notification = builder.build();

        notificationManager2.notify(notid, notification);


    }

    /**
     * Cancels the given id at once, then schedules the summary cleanup.
     */
    public final void cancelNotification(int id) {
        notificationManager2.cancel(id);
        // Posted to the main looper, so the cleanup runs in a later message, after this call and
        // the caller have returned; the active list is read at that point.
        new Handler(Looper.getMainLooper()).post(() -> cancelStaleSummaries());

    }

    /**
     * Show error message asynchronously to the user when NO satisfying network is present.
     * If the app is not in the foreground, the message is kept and shown later.
     */

    public final void showNetworkError(String message) {
        // A foreground app opens the error dialog activity at once. Otherwise the text is parked
        // in pendingToast until flushPendingToast finds the app in the foreground.
        if (ForegroundTracker.getInstance().isInForeground()) {
            Intent networkErrorIntent = new Intent();
            networkErrorIntent.setClass(PrivateDroidApplication.getContext(), NetworkErrorDialogActivity.class);
            networkErrorIntent.putExtra("BODY_TEXT", message);
            // NEW_TASK is needed because the start uses the application context rather than an
            // activity.
            networkErrorIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
                    Intent.FLAG_FROM_BACKGROUND);

            networkErrorIntent.setAction(NetworkErrorDialogActivity.class.getName());
            PrivateDroidApplication.getContext().startActivity(networkErrorIntent);
        } else {
            // keep the alert until the app is in the foreground
            pendingToast = message;
        }
    }

    /**
     * Uses id 8001, which buildNotification sets to auto-cancel with expanded text;
     * cancelMissedCallNotifications also removes it.
     */
    public final void showBluetoothRefusedCall() {
        Notification notification = buildNotification(
                8001,
                PrivateDroidApplication.getContext().getString(R.string.NO_BLUETOOTH_CALLS_REJECTED_CALL),
                ThemeUtils.resolveAttribute(PrivateDroidApplication.getContext(), R.attr.missed_call_notification_icon),
                "com.garvirio.ent.BLUETOOTH_REFUSED_CALL").build();
        notificationManager2.notify(8001, notification);
    }

    /**
     * Shows an incoming call notification. IncomingCallDialogActivity will be started when tapping the notification.
     */
    @SuppressLint("UnspecifiedImmutableFlag")
    public final void showIncomingCall(String peerNumber) {
        // Posts the incoming call under id 9000 with a full-screen intent plus optional accept and
        // decline buttons, all aimed at IncomingCallDialogActivity.
        Context context = PrivateDroidApplication.getContext();


        // Start a notification
        String toast_text;

        // The name falls back from contact display name to the current call id and then to the raw
        // number. With names hidden, the body text is empty.
        if (AppPreferences.getInstance().getSettingsManager().getSipSettings().isContactNameVisibleInNotif()) {
            toast_text = ContactsProvider.findDisplayName(peerNumber);
            if (TextUtils.isEmpty(toast_text)) {
                toast_text = CallInfo.getInstance().getCallId();
                if (TextUtils.isEmpty(toast_text)) {

                    toast_text = peerNumber;
                }
            }
        } else toast_text = "";


        Log2.logAt(Log2.infoLevel, "new notification call created");
        // A custom layout is used, so title and caller text are filled into RemoteViews rather
        // than into the builder's title and text.
        RemoteViews contentViews = new RemoteViews(context.getPackageName(),
                R.layout.notification_call_layout_normal);
        // A call that arrives while the current call is on hold gets the conference title instead
        // of the plain incoming-call label.
        if (CallInfo.getInstance().isOnHold()) {
            contentViews.setTextViewText(R.id.notification_call_title, PrivateDroidApplication.getContext().getString(R.string.INCOMING_CALL_CONFERENCE));
        } else {
            contentViews.setTextViewText(R.id.notification_call_title, PrivateDroidApplication.getContext().getString(R.string.DROID_INCOMING_CALL_LABEL));
        }
        contentViews.setTextViewText(R.id.notification_call_info, toast_text);


        // This intent has no action, which keeps it apart from the accept and refuse intents below
        // even though all three use request code 0.
        final Intent showIntent = new Intent(context, IncomingCallDialogActivity.class);
        showIntent.putExtra("CALLER_NUMBER", peerNumber);
        showIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent showPendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // All three PendingIntents share request code 0. Intent matching compares the action,
            // so each of the three keeps its own extras under FLAG_UPDATE_CURRENT.
            showPendingIntent = PendingIntent.getActivity(context, 0, showIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            showPendingIntent = PendingIntent.getActivity(context, 0, showIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        final Intent acceptIntent = new Intent(context, IncomingCallDialogActivity.class);
        acceptIntent.putExtra("CALLER_NUMBER", peerNumber);
        // The dialog activity reads this action to accept the call straight away.
        acceptIntent.setAction("ACCEPT_CALL_ACTION");
        acceptIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent acceptPendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            acceptPendingIntent = PendingIntent.getActivity(context, 0, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            acceptPendingIntent = PendingIntent.getActivity(context, 0, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        final Intent refuseIntent = new Intent(context, IncomingCallDialogActivity.class);
        refuseIntent.putExtra("CALLER_NUMBER", peerNumber);
        refuseIntent.setAction("REFUSE_CALL_ACTION");
        refuseIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent refusePendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            refusePendingIntent = PendingIntent.getActivity(context, 0, refuseIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            refusePendingIntent = PendingIntent.getActivity(context, 0, refuseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }


        // Built with NotificationCompat on the call channel, unlike the status notifications,
        // which use the platform builder.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.garvirio.ent.CALL");
        builder.setSmallIcon(ThemeUtils.resolveAttribute(context, R.attr.call_notification_icon));
        builder.setPriority(2);

        builder.setCategory(NotificationCompat.CATEGORY_CALL);
        // The full-screen intent lets the system launch the call dialog directly, for example on a
        // locked screen.
        builder.setFullScreenIntent(showPendingIntent, true);

        builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        builder.setCustomContentView(contentViews);


        AppPreferences.getInstance().getSettingsManager().getSipSettings();

        // When answering needs a PIN and the PIN manager is locked, no buttons are added, so the
        // user must open the dialog to unlock first.
        boolean answerWithPin = AppPreferences.getInstance().getBoolean("ApplicationSettings.answerCallsWithPin", false);
        if (!answerWithPin || PinManager.getInstance().isUnlocked()) {
            // Adds directly to the builder's action list, which has the same effect as addAction.
            builder.mActions.add(new NotificationCompat.Action(ThemeUtils.resolveAttribute(context, R.attr.call_notification_icon), PrivateDroidApplication.getContext().getString(R.string.IPHONE_RING_ACCEPT), acceptPendingIntent));
            builder.mActions.add(new NotificationCompat.Action(ThemeUtils.resolveAttribute(context, R.attr.ic_cancel_blue), context.getString(R.string.IPHONE_RING_DECLINE), refusePendingIntent));
        }
        Notification notification = builder.build();

        // A fixed id, so a new incoming call replaces any earlier call notification.
        notificationManager2.notify(9000, notification);


    }

    /**
     * Reports a message that failed to send, with a manual vibration in addition to the
     * notification.
     */
    public final void showMessageErrorNotification(SecureMessage message) {

        String toast_text;
        Log2.logAt(Log2.infoLevel, "NOTIF_TAG [NotCenter] Build messageError notification");
        // Uses the recipient number when the contact has no display name; with names hidden, a
        // generic text is shown instead.
        if (settings.isContactNameVisibleInNotif()) {
            String name = AndroidContact.fromNumber(message.getRecipient()).getDisplayName();
            toast_text = SipSettingsHelper.formatPlaceholders(PrivateDroidApplication.getContext().getString(R.string.DROID_SEND_MESSAGE_ERROR_NOTIFICATION),
                    new String[]{TextUtils.isEmpty(name) ? message.getRecipient() : name});
        } else toast_text = PrivateDroidApplication.getContext().getString(R.string.NOTIFICATION_HIDE_CONTACT_NAME);

        new HashMap<String, String>().put("PHONE_NUMBER", message.getRecipient());

        // Posted under id 5000, while buildNotification gets 6000 to pick the message-error setup
        // and as the tap intent's request code; clearMessageNotifications cancels both ids.
        notificationManager2.notify(5000, buildNotification(6000, toast_text, R.drawable.feather, "com.garvirio.ent.MESSAGE").build());
        AudioManager audioManager = (AudioManager) PrivateDroidApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        // Vibrates with vibratePattern once, without repeating (the -1), unless the ringer is
        // silent; a null audio manager skips vibration entirely.
        if ((audioManager != null) && (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT)) {
            Vibrator vibrator = (Vibrator) PrivateDroidApplication.getContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) vibrator.vibrate(vibratePattern, -1);
        }


    }

    /**
     * Shows a notification about a missed call from the peer \a phoneNumber and starts the contact history activity when tapped.
     */
    public final void showMissedCallNotification(String phoneNumber, String name) {
        // Shows or updates one contact's missed-call entry under the CNG_ID group, with summary
        // 103 opening the call tab.
        HistoryKind type = HistoryKind.CALL_HISTORY;
        StringBuilder entry = new StringBuilder("Show missed call");
        Intent notificationIntent = new Intent();
        Context context = PrivateDroidApplication.getContext();
        int icon = ThemeUtils.resolveAttribute(context, R.attr.missed_call_notification_icon);
        // The id comes from the normalized number parsed as a long and then cast to int, keeping
        // only its low 32 bits. If the normalized text is not a decimal number, parseLong throws
        // and nothing is posted or saved.
        int notification_id = (int) Long.parseLong(PhoneNumberFormatter.normalize(phoneNumber));
        int count;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.garvirio.ent.CALL");
        builder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);

        app.storage.PinManager historyLock = app.storage.PinManager.getInstance();
        // While the history is locked, the stored count lags behind by the call being reported,
        // hence the increment.
        if (historyLock.isLocked()) {
            UnreadEventsStore unreadEventsStore = UnreadEventsStore.getInstance();
            // event type 1 = missed calls
            count = unreadEventsStore.getUnreadCount(phoneNumber, 1);
            // add one because we hadn't update the store before this point
            count++;
            entry.append(" history db locked read missed call count from backup db : ").append(count);


        } else {
            // With the history unlocked, the count comes straight from the history cache for this
            // number and call history.
            count = HistoryCache.getInstance().countEntries(phoneNumber, type);
            entry.append(" count retrieved from history db : ").append(count);


        }

        // The count is saved before the zero check, so a zero from the history cache still updates
        // the store.
        UnreadEventsStore.getInstance().saveUnreadEvent(new UnreadContactEvent(count, phoneNumber, "CALL"));

        if (count == 0) {
            return;
        }

        StringBuilder text = new StringBuilder();
        // One call uses the singular subject string; more calls give e.g. "3 " followed by the
        // plural string.
        if (count == 1) {
            text.append(context.getString(R.string.QTN_MISSED_CALL_SMS_SUBJECT));
        } else {
            text.append(String.valueOf(count));
            text.append(" ");
            text.append(context.getString(R.string.DROID_MISSED_CALL_NOTIFICATION_PLURALS));
        }
        Log2.logAt(Level.INFO, "NOTIF_TAG" + entry.toString());

        boolean load_contacts_from_service = AppPreferences.getInstance().getSettingsManager().getSipSettings().isRemoteAddressBook();
        // With a remote address book, contact type 2 is used instead of looking the number up in
        // the device contacts.
        int contact_type = !load_contacts_from_service ? AndroidContact.fromNumber(phoneNumber).getType() : 2;
        // The name passed in becomes the title, or an empty title when names are hidden.
        String toast_text = settings.isContactNameVisibleInNotif() ? name : "";
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(toast_text);
        builder.setContentText(text.toString());
        builder.setGroup("CNG_ID");
        builder.setSmallIcon(icon);
        builder.setGroupSummary(false);
        builder.setAutoCancel(false);
        // Reposting the same id for a new count updates the text without sounding again.
        builder.setOnlyAlertOnce(true);
        builder.setLights(0xff00ffff, 500, 1000);
        builder.setVibrate(vibratePattern);
        builder.setNumber(count);


        //Notification Summary
        NotificationCompat.Builder builder_summary = new NotificationCompat.Builder(PrivateDroidApplication.getContext(), "com.garvirio.ent.CALL");
        builder_summary.setGroup("CNG_ID");
        builder_summary.setContentTitle("");
        // GROUP_ALERT_CHILDREN keeps the summary silent, so only the per-contact child alerts.
        builder_summary.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);
        builder_summary.setContentText("");
        builder_summary.setSmallIcon(icon);
        builder_summary.setGroupSummary(true);


        // The summary opens MainActivity on tab index 2.
        notificationIntent = new Intent(PrivateDroidApplication.getContext(), MainActivity.class);
        notificationIntent.putExtra("TAB_INDEX", 2);

        PendingIntent summaryPendingIntent;


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The summary and child intents share request code notification_id but target
            // different activities, so they do not overwrite each other.
            summaryPendingIntent = PendingIntent.getActivity(context, notification_id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            summaryPendingIntent = PendingIntent.getActivity(context, notification_id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        builder_summary.setContentIntent(summaryPendingIntent);

        // Tapping the child opens the call history for this number, with the name and contact type
        // resolved above.
        final Intent showIntent = new Intent(PrivateDroidApplication.getContext(), ContactHistoryActivity.class);
        showIntent.putExtra("HISTORY_TYPE", type);
        showIntent.putExtra("PHONE_NUMBER", phoneNumber);
        showIntent.putExtra("CONTACT_NAME", name);
        showIntent.putExtra("CONTACT_TYPE", contact_type);

        PendingIntent showPendingIntent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            showPendingIntent = PendingIntent.getActivity(context, notification_id, showIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            showPendingIntent = PendingIntent.getActivity(context, notification_id, showIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        builder.setContentIntent(showPendingIntent);
        Notification notification = builder_summary.build();

        // The summary is posted before the child, so the group key already has its summary when
        // the child appears.
        notificationManager2.notify(103, notification);
        notification = builder.build();
        // The offset keeps missed-call ids apart from message ids, which use the bare number. For
        // example, normalized number 123456 gives id 11234567. The nested task uses the same
        // offset, so both update one entry, and the int addition wraps on overflow.
        notificationManager2.notify(notification_id + 11111111, notification);

    }

    /**
     * Shows or updates one group chat's unread entry under GCNG_ID, with summary 101 opening tab
     * 3.
     */
    public final void showGroupMessageNotification(SecureMessage message) {
        StringBuilder entry = new StringBuilder("Show notification group message");
        Notification notification;

        int count;
        Intent notificationIntent = new Intent();
        Context context = PrivateDroidApplication.getContext();
        long group_id = message.getGroupUuid();
        String group_name = message.getGroupName();
        int icon = ThemeUtils.resolveAttribute(context, R.attr.groupchat);

        // The cast applies to group_id before the addition, e.g. group 5 gives 10005.
        // cancelGroupNotification and the nested task use the same formula, so they address the
        // same entry.
        int notif_id = (int) group_id + 10000;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.garvirio.ent.GROUP_MESSAGE");
        builder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);

        app.storage.PinManager historyLock = app.storage.PinManager.getInstance();
        // The locked path adds one for the message not yet in the store; the unlocked path counts
        // history rows for the group id.
        if (historyLock.isLocked()) {
            UnreadEventsStore unreadEventsStore = UnreadEventsStore.getInstance();
            count = unreadEventsStore.getUnreadGroupCount(group_id);
            // add one because we hadn't update the store before this point
            count++;
            entry.append(" history db locked read count from backup db : ").append(count);


        } else {
            count = HistoryCache.getInstance().countByRowId(group_id);
            entry.append(" count retrieved from history db : ").append(count);


        }

        // Saved before the zero check and before the visibility check below, so the store changes
        // even when nothing is shown.
        UnreadEventsStore.getInstance().saveUnreadGroupEvent(new UnreadGroupEvent(count, group_id, group_name));


        if (count == 0) {
            return;
        }

        StringBuffer text = new StringBuffer();
        if (count == 1) {

            text.append(context.getString(R.string.DROID_NEW_MESSAGE_HEADER));
        } else {
            text.append(String.valueOf(count));
            text.append(" ");
            text.append(context.getString(R.string.DROID_NEW_SECURE_MESSAGE_NOTIFICATION_PLURALS));
        }
        Log2.logAt(Level.INFO, "NOTIF_TAG" + entry.toString());

        // With names hidden, the literal "Group" replaces the group name.
        String toast_text = settings.isContactNameVisibleInNotif() ? group_name : "Group";
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(toast_text);
        builder.setContentText(text.toString());
        builder.setGroup("GCNG_ID");
        builder.setSmallIcon(icon);
        builder.setGroupSummary(false);
        builder.setAutoCancel(false);
        builder.setOnlyAlertOnce(true);
        builder.setLights(0xff00ffff, 500, 1000);
        builder.setVibrate(vibratePattern);
        builder.setNumber(count);

        NotificationCompat.Builder builder_summary = new NotificationCompat.Builder(PrivateDroidApplication.getContext(), "com.garvirio.ent.GROUP_MESSAGE");
        builder_summary.setGroup("GCNG_ID");
        builder_summary.setContentTitle("");
        builder_summary.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);
        builder_summary.setContentText("");
        builder_summary.setSmallIcon(icon);
        builder_summary.setGroupSummary(true);


        Intent summaryIntent = new Intent(PrivateDroidApplication.getContext(), MainActivity.class);
        summaryIntent.putExtra("TAB_INDEX", 3);

        PendingIntent summaryPendingIntent;


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            summaryPendingIntent = PendingIntent.getActivity(context, notif_id, summaryIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            summaryPendingIntent = PendingIntent.getActivity(context, notif_id, summaryIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        builder_summary.setContentIntent(summaryPendingIntent);

        CallHandler handler = CallHandler.getInstance();
        // The notification sound is set only while no call is active.
        if (!handler.isInCall()) {
            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            builder.setSound(sound);
        }

        notificationIntent.putExtra("id", group_id);
        notificationIntent.putExtra("name", group_name);
        notificationIntent.setClass(context, GroupChatActivity.class);

        PendingIntent pendingIntent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(context, notif_id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, notif_id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        builder.setContentIntent(pendingIntent);
        Activity current_activity = PrivateDroidApplication.getCurrentActivity();

        // Any activity other than a group chat gets the notification.
        if (!(current_activity instanceof GroupChatActivity)) {
            notification = builder_summary.build();
            notificationManager2.notify(101, notification);

            notification = builder.build();
            notificationManager2.notify(notif_id, notification);

        } else {
            // if the current visible activity is bound to the same group do not show it
            GroupChatActivity cga = ((GroupChatActivity) current_activity);
            long current_group_id = cga.getGroupId();

            // Inside a group chat, the notification is posted only when the open chat reports a
            // real id that differs from this message's group. An id of -1 or the same group posts
            // nothing.
            if ((current_group_id != -1) && (current_group_id != message.getGroupUuid())) {
                notification = builder_summary.build();
                notificationManager2.notify(101, notification);
                notification = builder.build();
                notificationManager2.notify(notif_id, notification);

            }
        }
    }

    /**
     * Shows or updates one sender's unread-message entry under NG_ID, with summary 102. Tapping
     * the child opens the sender's message history.
     */
    @SuppressLint("UnspecifiedImmutableFlag")
    public final void showMessageNotification(SecureMessage message) {
        HistoryKind type = HistoryKind.MESSAGE_HISTORY;
        StringBuilder entry = new StringBuilder("Show notification  message");
        int count;
        Context context = PrivateDroidApplication.getContext();
        String sender_number = message.getSender();
        // An unknown sender keeps contact type 2 and is shown by the raw sender number.
        ContactInfo contact = ContactsProvider.findContact(message.getSender());
        String display_name = null;
        int contact_type = 2;
        if (contact != null) {
            display_name = contact.getDisplayName();
            contact_type = contact.getType();
        }
        if (TextUtils.isEmpty(display_name)) {
            display_name = sender_number;
        }

        // Uses the bare parsed number with no offset, so message and missed-call entries for one
        // contact never share an id; parseLong throws on a non-numeric normalized sender.
        int notif_id = (int) Long.parseLong(PhoneNumberFormatter.normalize(message.getSender()));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.garvirio.ent.MESSAGE");
        builder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);

        app.storage.PinManager historyLock = app.storage.PinManager.getInstance();
        // Same locked/unlocked split as for missed calls, but with event type 2 and message
        // history.
        if (historyLock.isLocked()) {
            UnreadEventsStore unreadEventsStore = UnreadEventsStore.getInstance();
            // event type 2 = messages
            count = unreadEventsStore.getUnreadCount(message.getSender(), 2);
            // add one because we hadn't update the store before this point
            count++;
            entry.append(" history db locked read count from backup db : ").append(count);


        } else {
            count = HistoryCache.getInstance().countEntries(message.getSender(), type);
            entry.append(" count retrieved from history db : ").append(count);


        }
        // Unlike the call and group paths, a zero count removes the stored event instead of saving
        // a zero.
        if (count == 0) {
            UnreadEventsStore.getInstance().removeUnreadEvent(message.getSender(), 2);
            return;
        }

        UnreadEventsStore.getInstance().saveUnreadEvent(new UnreadContactEvent(count, message.getSender(), "MESSAGE"));
        StringBuilder text = new StringBuilder();
        if (count == 1) {

            text.append(context.getString(R.string.DROID_NEW_MESSAGE_HEADER));
        } else {
            text.append(String.valueOf(count));
            text.append(" ");
            text.append(context.getString(R.string.DROID_NEW_SECURE_MESSAGE_NOTIFICATION_PLURALS));
        }
        Log2.logAt(Level.INFO, "NOTIF_TAG" + entry.toString());

        // With names hidden, the literal "Contact" replaces the display name.
        String toast_text = settings.isContactNameVisibleInNotif() ? display_name : "Contact";
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(toast_text);
        builder.setContentText(text.toString());
        builder.setGroup("NG_ID");
        builder.setSmallIcon(R.drawable.feather);
        builder.setGroupSummary(false);
        builder.setAutoCancel(false);
        builder.setOnlyAlertOnce(true);
        builder.setLights(0xff00ffff, 500, 1000);
        builder.setVibrate(vibratePattern);
        builder.setNumber(count);

        NotificationCompat.Builder builder_summary = new NotificationCompat.Builder(PrivateDroidApplication.getContext(), "com.garvirio.ent.MESSAGE");
        builder_summary.setGroup("NG_ID");
        builder_summary.setContentTitle("");
        builder_summary.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);
        builder_summary.setContentText("");
        builder_summary.setSmallIcon(R.drawable.feather);
        builder_summary.setGroupSummary(true);


        Intent notificationIntent = new Intent(PrivateDroidApplication.getContext(), MainActivity.class);
        notificationIntent.putExtra("TAB_INDEX", 3);

        PendingIntent summaryPendingIntent;


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            summaryPendingIntent = PendingIntent.getActivity(context, notif_id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            summaryPendingIntent = PendingIntent.getActivity(context, notif_id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        builder_summary.setContentIntent(summaryPendingIntent);


        // The notification sound is left off while a call is active.
        CallHandler handler = CallHandler.getInstance();
        // do not create sound if a call is active
        if (!handler.isInCall()) {
            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            builder.setSound(sound);
        }

        // The extras tell ContactHistoryActivity which number, name, contact type and history kind
        // to open.
        final Intent showIntent = new Intent(PrivateDroidApplication.getContext(), ContactHistoryActivity.class);
        showIntent.putExtra("PHONE_NUMBER", sender_number);
        showIntent.putExtra("CONTACT_NAME", display_name);
        showIntent.putExtra("CONTACT_TYPE", contact_type);
        showIntent.putExtra("HISTORY_TYPE", type);

        // Setting an explicit action here does not change intent matching against the summary
        // intent, which targets a different class anyway.
        showIntent.setAction(ContactHistoryActivity.class.getName());


        PendingIntent pendingIntent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(context, notif_id, showIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, notif_id, showIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        builder.setContentIntent(pendingIntent);
        Activity current_activity = PrivateDroidApplication.getCurrentActivity();

        // Outside contact history the notification is always posted.
        if (!(current_activity instanceof ContactHistoryActivity)) {
            Notification notification = builder_summary.build();
            notificationManager2.notify(102, notification);
            notification = builder.build();
            notificationManager2.notify(notif_id, notification);

        } else {
            // if the current visible activity is bound to the same contact do not show it
            ContactHistoryActivity cha = ((ContactHistoryActivity) current_activity);
            String peer_number = cha.getPhoneNumber();

            // Inside contact history the notification is posted only when a different number is
            // open. The comparison is exact string equality on the raw sender, and an empty open
            // number posts nothing.
            if (!TextUtils.isEmpty(peer_number) && !sender_number.equals(peer_number)) {
                Notification notification = builder_summary.build();
                notificationManager2.notify(102, notification);
                notification = builder.build();
                notificationManager2.notify(notif_id, notification);

            }

        }
    }

    /**
     * Id 8002 makes buildNotification add auto-cancel and a tap extra for MainActivity;
     * cancelOtpNotification removes it.
     */
    public final void showSelfRegistrationOtp() {
        Notification notification = buildNotification(
                8002,
                PrivateDroidApplication.getContext().getString(R.string.SELF_REGISTRATION_OTP_NOTIFICATION),
                ThemeUtils.resolveAttribute(PrivateDroidApplication.getContext(), R.attr.online_notification_icon),
                "com.garvirio.ent.SELF_REGISTRATION_OTP_ALERT").build();
        notificationManager2.notify(8002, notification);
    }

    /**
     * Formats both byte counts in the unit chosen from bytesTotal. For example, 1,234,567 of
     * 2,500,000 bytes gives "1.2 / 2.5 MB" at 49 percent.
     */
    public final void showUpdateProgress(long bytesDownloaded, long bytesTotal) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(PrivateDroidApplication.getContext(), "com.garvirio.ent.UPDATE");
        } else {
            builder = new Notification.Builder(PrivateDroidApplication.getContext());
        }

        // Decimal steps of 1000. A unit is picked only from 1000 bytes upward; smaller totals stay
        // in plain bytes.
        long divisor = 1000;
        String downloaded, total, unit = "B";
        // Each division drops one letter from "kMGTPE". For 2,500,000, one pass gives d = 2500 and
        // leaves "MGTPE", so the unit is "MB". The 999950 bound moves to the next unit once the
        // one-decimal value would round to 1000.0.
        if (bytesTotal <= -divisor || bytesTotal >= divisor) {
            long d = bytesTotal;
            for (unit = "kMGTPE"; d <= -999950 || d >= 999950; unit = unit.substring(1)) {
                d /= divisor;
            }
            unit = String.format("%cB", unit.charAt(0));
        }

        // In plain bytes, the downloaded count is shown raw.
        if (unit.equals("B")) downloaded = String.valueOf(bytesDownloaded);
        else {
            long d = bytesDownloaded;
            String unitParts = "kMGTPE";
            // Divides the downloaded count once per step until the letter matches the chosen unit,
            // which is one step less than the unit letter's position. For "MB", this is one
            // division: 1,234,567 becomes 1234.
            while (!unit.equals(String.format("%cB", unitParts.charAt(0)))) {
                d /= divisor;
                unitParts = unitParts.substring(1);
            }

            // The last step is a floating divide by 1000, so 1234 becomes "1.2". The earlier
            // integer divisions truncate, and the decimal separator follows the default locale.
            downloaded = String.format("%.1f", d / 1000.0);
        }

        // Repeats the unit loop's divisions on the total alone, giving for 2,500,000 the value
        // 2500 and the text "2.5".
        if (bytesTotal <= -divisor || bytesTotal >= divisor) {
            long d = bytesTotal;
            while (d <= -999950 || d >= 999950) d /= divisor;
            total = String.format("%.1f", d / 1000.0);
        } else total = String.valueOf(bytesTotal);

        // Progress is computed with long arithmetic before the int cast, e.g. 1,234,567 * 100 /
        // 2,500,000 = 49 after integer division.
        builder
                .setWhen(System.currentTimeMillis())
                .setContentTitle(PrivateDroidApplication.getContext().getString(R.string.UPDATE_DOWNLOADING))
                .setContentText(String.format("%s / %s %s", downloaded, total, unit))
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setSmallIcon(ThemeUtils.resolveAttribute(PrivateDroidApplication.getContext(), R.attr.online_notification_icon))
                .setProgress(100, (int) (bytesDownloaded * 100 / bytesTotal), false);
        Notification notification = builder.build();
        notificationManager2.notify(8003, notification);
    }

    /**
     * Reuses id 8003, so it replaces the progress entry with an ongoing one that stays until
     * cancelUpdateNotification.
     */
    public final void showUpdateDownloaded() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(PrivateDroidApplication.getContext(), "com.garvirio.ent.UPDATE");
        } else {
            builder = new Notification.Builder(PrivateDroidApplication.getContext());
        }

        // The boolean extra lets MainActivity tell a launch from this notice apart from a normal
        // start.
        Intent intent = new Intent(PrivateDroidApplication.getContext(), MainActivity.class);
        intent.putExtra("updateFromNotification", true);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(PrivateDroidApplication.getContext(), 8003, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(PrivateDroidApplication.getContext(), 8003, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Ongoing and not auto-cancel, so neither a swipe nor a tap removes it.
        builder
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(PrivateDroidApplication.getContext().getString(R.string.UPDATE_DOWNLOADED_NOTIFICATION))
                .setSmallIcon(ThemeUtils.resolveAttribute(PrivateDroidApplication.getContext(), R.attr.online_notification_icon))
                .setAutoCancel(false)
                .setOngoing(true);
        Notification notification = builder.build();
        notificationManager2.notify(8003, notification);
    }

    /**
     * The two cancelNotification calls each schedule a summary check; the message summary 102 is
     * also cancelled at once.
     */
    public final void clearMessageNotifications() {
        cancelNotification(5000);
        cancelNotification(6000);
        notificationManager2.cancel(102);

    }

    /**
     * Clear a specific group message notification
     */

    public final void cancelGroupNotification(long group_id) {
        // Must stay in step with the id formula in showGroupMessageNotification and the nested
        // task.
        int notif_id = (int) group_id + 10000;
        notificationManager2.cancel(notif_id);

        // Scheduled like cancelNotification, so the group summary 101 goes away once no group
        // child is left.
        new Handler(Looper.getMainLooper()).post(() -> cancelStaleSummaries());
    }

    /**
     * Clears all missed call notifications.
     */
    public final void cancelMissedCallNotifications() {
        // Removes the missed-call summary and the Bluetooth refused-call notice, without any
        // summary check.
        notificationManager2.cancel(103);
        notificationManager2.cancel(8001);
    }

    /**
     * Tapping the done notice opens the group chat when group_id is set, or the peer's message
     * history otherwise. Posting with the same notid as a progress entry replaces it.
     */
    public final void showFileDownloadDone(final int notid, long group_id, String name, String peer) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(PrivateDroidApplication.getContext(), "com.garvirio.upndown");
        } else {
            builder = new Notification.Builder(PrivateDroidApplication.getContext());
        }


        Intent show_intent;
         // A group missing from the repository still opens the chat, with an empty name extra.
         if (group_id != -1) {
            Conversation g = GroupRepository.getInstance().getGroup(group_id);
            String group_name = "";
            if (g != null) {
                group_name = g.getTitle();
            }
            show_intent = new Intent();
            show_intent.putExtra("id", group_id);
            show_intent.putExtra("name", group_name);
            show_intent.setClass(PrivateDroidApplication.getContext(), GroupChatActivity.class);
        } else {
            // Contact type is fixed at 2 here, and the name parameter is used as the display name.
            show_intent = new Intent(PrivateDroidApplication.getContext(), ContactHistoryActivity.class);
            show_intent.putExtra("PHONE_NUMBER", peer);
            show_intent.putExtra("CONTACT_NAME", name);
            show_intent.putExtra("CONTACT_TYPE", 2);
            show_intent.putExtra("HISTORY_TYPE", HistoryKind.MESSAGE_HISTORY);
            show_intent.setAction(ContactHistoryActivity.class.getName());
        }
        PendingIntent show_pending_intent;
        // Request code notid keeps the tap intents of separate downloads apart.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            show_pending_intent = PendingIntent.getActivity(PrivateDroidApplication.getContext(), notid, show_intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            show_pending_intent = PendingIntent.getActivity(PrivateDroidApplication.getContext(), notid, show_intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // Auto-cancel removes the done notice once tapped; the title always appends the name.
        builder
                .setContentIntent(show_pending_intent)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(PrivateDroidApplication.getContext().getString(R.string.FILE_DOWNLOAD_DONE_FROM) + " " + name)
                .setSmallIcon(ThemeUtils.resolveAttribute(PrivateDroidApplication.getContext(), R.attr.ic_file_placeholder))
                .setAutoCancel(true);
        Notification notification = builder.build();
        notificationManager2.notify(notid, notification);
    }

    /**
     * Mirrors showFileDownloadProgress of uploads. Here name is shown only in the expanded text,
     * and only when names are allowed.
     */
    public final void showFileDownloadProgress(int notid, String name, int progress, boolean paused, String callback, long conversationId) {
        Notification notification;

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(PrivateDroidApplication.getContext(), "com.garvirio.upndown");
        } else {
            builder = new Notification.Builder(PrivateDroidApplication.getContext());
        }
        String title;
        // Both branches give a title with no name appended.
        if (settings.isContactNameVisibleInNotif()) {
            title = PrivateDroidApplication.getContext().getString(R.string.FILE_DOWNLOAD_FROM_NAME);
        } else {
            title = PrivateDroidApplication.getContext().getString(R.string.FILE_DOWNLOAD);
        }
        builder
                .setWhen(System.currentTimeMillis())
                .setContentTitle(title)
                .setContentText("" + progress + " / 100")
                .setPriority(Notification.PRIORITY_HIGH)
                .setSmallIcon(ThemeUtils.resolveAttribute(PrivateDroidApplication.getContext(), R.attr.ic_file_placeholder))
                .setProgress(100, progress, false);

        // With names hidden, the expanded text is the generic download string.
        if (settings.isContactNameVisibleInNotif()) {
            builder.setStyle(new Notification.BigTextStyle().bigText(PrivateDroidApplication.getContext().getString(R.string.FILE_DOWNLOAD_FROM_NAME) + " " + name));
        } else {
            builder.setStyle(new Notification.BigTextStyle().bigText(PrivateDroidApplication.getContext().getString(R.string.FILE_DOWNLOAD)));
        }
        Intent action_intent = new Intent(PrivateDroidApplication.getContext(), FileActionsIntentService.class);
        action_intent.putExtra("com.garvirio.android.service.extra.file_uuid", callback);
        action_intent.putExtra("id", conversationId);
        // Uses download actions for FileActionsIntentService, picked by the paused flag as for
        // uploads.
        if (paused) {
            action_intent.setAction("com.garvirio.android.service.action.pause.download");
        } else {
            action_intent.setAction("com.garvirio.android.service.action.resume.download");
        }
        PendingIntent action_pending_intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            action_pending_intent = PendingIntent.getService(PrivateDroidApplication.getContext(), notid, action_intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            action_pending_intent = PendingIntent.getService(PrivateDroidApplication.getContext(), notid, action_intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // Tapping the button or the body sends the same pause or resume request.
        builder.addAction((paused ? ThemeUtils.resolveAttribute(PrivateDroidApplication.getContext(), R.attr.ic_pause) : R.drawable.ic_download), paused ? "Pause" : "Resume", action_pending_intent);
        builder.setContentIntent(action_pending_intent);
        notification = builder.build();
        notificationManager2.notify(notid, notification);


    }

    /**
     * Posts a caller-supplied status text under id 2000. The call icon makes buildNotification
     * open CallProgressActivity instead of MainActivity.
     */
    public final void showOnlineStatus(String msg) {
        Notification notification = buildNotification(
                2000,
                msg,
                ThemeUtils.resolveAttribute(PrivateDroidApplication.getContext(), R.attr.call_notification_icon),
                "com.garvirio.ent.ONLINE_OFFLINE").build();
        notificationManager2.notify(2000, notification);
    }

    /**
     * Resolves the string and shows it as handler message 1.
     */
    public final void showToastFromRes(int resId) {
        String message = PrivateDroidApplication.getContext().getString(resId);
        postToastNotice(message);
    }

    /**
     * Clears every notification this app posted, including the ongoing update and lock entries.
     */
    public final void cancelAll() {
        notificationManager2.cancelAll();
    }

    /**
     * Updates status icons in the systray for any new unread content.
     */
    public final void refreshUnreadNotifications() {
        // The serial executor runs refresh tasks one at a time in submission order, so overlapping
        // refreshes do not run concurrently.
        new UnreadNotifyTask(notificationManager2).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Returns the offline status notification without posting it; showSipNotification posts it
     * under id 2000.
     */
    public final Notification buildUnregisteredNotification() {
        return buildNotification(
                2000,
                PrivateDroidApplication.getContext().getString(R.string.IPHONE_STATUS_UNREGISTERED),
                ThemeUtils.resolveAttribute(PrivateDroidApplication.getContext(), R.attr.offline_notification_icon),
                "com.garvirio.ent.ONLINE_OFFLINE").build();
    }

    /**
     * Returns the builder unposted, so the caller can post or update the countdown itself. Id 7000
     * makes it ongoing and aimed at MainActivity tab 2.
     */
    public final Notification.Builder buildLockCountdownNotification(String timerMsg) {
        return buildNotification(
                7000,
                timerMsg,
                R.mipmap.app_icon,
                "com.garvirio.ent.LOCK_COUNTDOWN");
    }

    /**
     * Cancels id 101, the summary of group-message notifications, and does not schedule a summary
     * check.
     */
    public final void cancelCallNotification() {
        notificationManager2.cancel(101);
    }

    /**
     * Removes the self-registration OTP notification, id 8002.
     */
    public final void cancelOtpNotification() {
        notificationManager2.cancel(8002);
    }

    /**
     * Removes the update progress or downloaded notice, id 8003.
     */
    public final void cancelUpdateNotification() {
        notificationManager2.cancel(8003);
    }

    /**
     * Resolves the string and shows it as handler message 0.
     */
    public final void showToastFromResId(int errorText) {
        final String message = PrivateDroidApplication.getContext().getResources().getString(errorText);
        postToastMessage(message);
    }

    /**
     * Shared factory for notifications keyed by a fixed id. The id picks the extra setup and tap
     * target, and also serves as the request code, so each kind keeps its own PendingIntent.
     */
    private Notification.Builder buildNotification(int id, String msg, int icon, String channelId) {

        Notification.Builder builder;
        // On O and later the channel id decides importance, and a small badge icon is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(PrivateDroidApplication.getContext(), channelId);
            builder.setBadgeIconType(Notification.BADGE_ICON_SMALL);

        } else {
            builder = new Notification.Builder(PrivateDroidApplication.getContext());
        }

        builder
                .setWhen(System.currentTimeMillis())
                .setContentTitle(PrivateDroidApplication.getContext().getText(R.string.QTN_CAPTION_STRING))
                .setContentText(msg)
                .setSmallIcon(icon);

        Intent intent;

        // The notification is returned by this method and never posted here; callers pick the
        // posting id.
        switch (id) {
            case 7000: // lock countdown
                builder.setOngoing(true);
                intent = new Intent(PrivateDroidApplication.getContext(), MainActivity.class);
                intent.putExtra("TAB_INDEX", 2);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                break;

            case 2000: // SIP status
                // The icon tells the SIP status cases apart. showOnlineStatus passes the call icon
                // and gets CallProgressActivity; the online and offline icons get MainActivity.
                if (icon == ThemeUtils.resolveAttribute(PrivateDroidApplication.getContext(), R.attr.call_notification_icon)) {
                    intent = new Intent(PrivateDroidApplication.getContext(), CallProgressActivity.class);
                } else {
                    intent = new Intent(PrivateDroidApplication.getContext(), MainActivity.class);

                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                break;

            // The lights and vibration set here apply only below O, where no channel overrides
            // them.
            case 6000: // message error
                builder.setLights(0xff00ffff, 500, 500);
                builder.setVibrate(vibratePattern);
                intent = new Intent(PrivateDroidApplication.getContext(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_FROM_BACKGROUND);
                intent.setAction(MainActivity.class.getName());
                intent.putExtra("TAB_INDEX", 3);
                break;

            // Tapping opens MainActivity on tab 0, and auto-cancel then removes the notice.
            case 8001: // bluetooth refused call
                builder.setAutoCancel(true);
                builder.setStyle(new Notification.BigTextStyle().bigText(msg));
                intent = new Intent(PrivateDroidApplication.getContext(), MainActivity.class);
                intent.putExtra("TAB_INDEX", 0);
                break;

            // The extra tells MainActivity the launch came from the OTP alert.
            case 8002: // self-registration otp
                builder.setAutoCancel(true);
                builder.setStyle(new Notification.BigTextStyle().bigText(msg));
                intent = new Intent(PrivateDroidApplication.getContext(), MainActivity.class);
                intent.putExtra("fromSelfRegistrationOtpNotification", true);
                break;

            default:
                // Only ids 7000, 2000, 6000, 8001 and 8002 are accepted; any other id fails before
                // a builder is returned.
                throw new IllegalArgumentException("Invalid notification id " + id);
        }
        PendingIntent contentIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Immutable flag from M on; FLAG_UPDATE_CURRENT lets a rebuilt status replace the
            // extras of its earlier intent.
            contentIntent = PendingIntent.getActivity(PrivateDroidApplication.getContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(PrivateDroidApplication.getContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        builder.setContentIntent(contentIntent);

        return builder;
    }

    /**
     * Background refresh that rebuilds unread counts from the history cache, or reads them from
     * the store while history is locked, then re-posts quiet notifications for messages, group
     * chats and missed calls in that order.
     */
    private static final class UnreadNotifyTask extends AsyncTask<Void, Void, Void> {

        /**
         * Collects a trace of the counts read during the run.
         */
        private StringBuffer log = new StringBuffer(" Notify UNREAD EVENTS task :");
        /**
         * Filled in doInBackground with events of positive count. In the locked path, each list is
         * replaced by the store's own list.
         */
        private ArrayList<UnreadContactEvent> missed_calls_list, unread_messages_list;
        private ArrayList<UnreadGroupEvent> unread_groups_list;
        private NotificationManagerCompat notificationManager;
        /**
         * Captured on the thread that creates the task; the contact and missed-call titles use
         * this value.
         */
        boolean name_enable;

        /**
         * Reads the name setting up front and starts with empty lists.
         */
        UnreadNotifyTask(NotificationManagerCompat manager) {
            AppPreferences.getInstance().getSettingsManager().getSipSettings().isRemoteAddressBook();
            name_enable = AppPreferences.getInstance().getSettingsManager().getSipSettings().isContactNameVisibleInNotif();

            unread_messages_list = new ArrayList<UnreadContactEvent>();
            unread_groups_list = new ArrayList<>();
            missed_calls_list = new ArrayList<>();
            notificationManager = manager;
        }

        /**
         * Each of the three phases has the same shape: read counts, refresh the store when
         * unlocked, then post one summary and one child per entry with a positive count.
         */
        @Override
        protected Void doInBackground(Void... params) {
            UnreadContactEvent elem;
            int count;
            String number, caller_id;
            Cursor c;
            HistoryKind type;
            String toast_text;
            StringBuffer text;
            Notification notification;
            int notif_id;
            type = HistoryKind.MESSAGE_HISTORY;
            Context context = PrivateDroidApplication.getContext();
            int icon = R.drawable.feather;

            // One builder is reused for every contact. Each build() captures the fields set so
            // far, so every field that changes per contact is reset inside the loop.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.garvirio.ent.UNREAD_EVENTS");
            builder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);


            // recuperate unseen messages
            app.storage.PinManager historyLock = app.storage.PinManager.getInstance();
            // Locked history cannot be queried, so the stored events are taken as they are.
            if (historyLock.isLocked()) {
                UnreadEventsStore unreadEventsStore = UnreadEventsStore.getInstance();

                // read count from store if app is locked (event type 2 = messages)
                unread_messages_list = unreadEventsStore.getUnreadEvents(2);
            } else {
                HistoryCache mh = HistoryCache.getInstance();

                // The history cursor is assumed to carry the unread count in its last column,
                // which the loop reads by index.
                c = mh.getCursorForFilter(type);

                try {
                    if ((c != null) && (c.moveToFirst())) {
                        // The store is cleared only when the cursor has at least one row. An empty
                        // or null cursor leaves old message events in place.
                        UnreadEventsStore.getInstance().clearUnreadEventsByType(2);

                        do {


                            elem = new UnreadContactEvent();
                            number = c.getString(c.getColumnIndexOrThrow("phone_number"));
                            elem.setPhoneNumber(number);
                            elem.setType("MESSAGE");
                            // The count is read by position from the final column, not by column
                            // name.
                            count = c.getInt(c.getColumnCount() - 1);
                            elem.setCount(count);

                            log.append("\n  unread message Count retrieved from  history:  phone : ").append(elem.getPhoneNumber()).append(" count :").append(elem.getCount());


                            // Only positive counts are shown, but the store below also records
                            // zero counts.
                            if (count > 0) {
                                unread_messages_list.add(elem);
                            }
                            // Writes every row back, so the store mirrors the history for the next
                            // locked period.
                            UnreadEventsStore.getInstance().saveUnreadEvent(elem);
                        } while (c.moveToNext());
                    }
                } catch (Exception ignored) {
                    // keep what was read so far
                } finally {
                    // Closes the cursor even after an exception in the loop; rows read before the
                    // exception are kept.
                    if ((c != null) && (!c.isClosed())) {
                        c.close();
                    }
                }

            }

            // Store events with a zero count are skipped by the check below.
            for (UnreadContactEvent ev : unread_messages_list) {

                count = ev.getCount();


                if (count > 0) {
                    caller_id = ContactsProvider.findDisplayName(ev.getPhoneNumber());
                    if (TextUtils.isEmpty(caller_id)) {
                        caller_id = ev.getPhoneNumber();
                    }

                    // With names hidden, the literal "contact" replaces both the display name and
                    // the number.
                    if (!name_enable) {
                        caller_id = "contact";
                    }

                    text = new StringBuffer();


                    if (count == 1) {
                        text.append(context.getString(R.string.DROID_NEW_MESSAGE_HEADER));

                    } else {
                        text.append(String.valueOf(count));
                        text.append(" ");
                        text.append(context.getString(R.string.DROID_NEW_SECURE_MESSAGE_NOTIFICATION_PLURALS));

                    }


                    //Notification from builder
                    toast_text = caller_id;
                    builder.setWhen(System.currentTimeMillis());
                    builder.setContentTitle(toast_text);
                    builder.setContentText(text.toString());
                    // Same group key and ids as showMessageNotification, so the refresh replaces
                    // those entries instead of doubling them.
                    builder.setGroup("NG_ID");
                    builder.setSmallIcon(icon);
                    // Low priority, no sound and only-alert-once keep re-posting quiet below O.
                    builder.setPriority(-1);
                    builder.setGroupSummary(false);
                    builder.setAutoCancel(false);
                    builder.setOnlyAlertOnce(true);
                    builder.setSound(null);
                    builder.setLights(0xff00ffff, 500, 1000);
                    builder.setNumber(ev.getCount());


                    //Notification Summary
                    NotificationCompat.Builder builder_summary = new NotificationCompat.Builder(PrivateDroidApplication.getContext(), "com.garvirio.ent.UNREAD_EVENTS");
                    // A summary is rebuilt and re-posted under 102 for each contact; the last post
                    // is the one that stays.
                    builder_summary.setGroup("NG_ID");
                    builder_summary.setContentTitle("");
                    builder_summary.setAutoCancel(true);
                    builder_summary.setSound(null);
                    builder_summary.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);
                    builder_summary.setContentText("");
                    builder_summary.setSmallIcon(icon);
                    builder_summary.setPriority(-1);
                    builder_summary.setGroupSummary(true);

                    final Intent showIntent = new Intent(PrivateDroidApplication.getContext(), ContactHistoryActivity.class);

                    showIntent.putExtra("PHONE_NUMBER", ev.getPhoneNumber());
                    showIntent.putExtra("CONTACT_NAME", caller_id);
                    showIntent.putExtra("HISTORY_TYPE", type);
                    showIntent.setAction(ContactHistoryActivity.class.getName());

                    // Same id as showMessageNotification uses for this number. parseLong throws on
                    // a non-numeric normalized number, which ends the whole task.
                    notif_id = (int) Long.parseLong(PhoneNumberFormatter.normalize(ev.getPhoneNumber()));

                    PendingIntent showPendingIntent;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        showPendingIntent = PendingIntent.getActivity(context, notif_id, showIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        showPendingIntent = PendingIntent.getActivity(context, notif_id, showIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }
                    builder.setContentIntent(showPendingIntent);

                    Intent notificationIntent = new Intent(PrivateDroidApplication.getContext(), MainActivity.class);
                    notificationIntent.putExtra("TAB_INDEX", 3);

                    PendingIntent summaryPendingIntent;


                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        summaryPendingIntent = PendingIntent.getActivity(context, notif_id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        summaryPendingIntent = PendingIntent.getActivity(context, notif_id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }
                    builder_summary.setContentIntent(summaryPendingIntent);


                    // do not notify while a contact history screen is open
                    Activity activity = PrivateDroidApplication.getCurrentActivity();
                    // Any open contact history screen, for any number, stops the message
                    // notifications of this pass; the store has still been refreshed.
                    if (!(activity instanceof ContactHistoryActivity)) {
                        notification = builder_summary.build();
                        notificationManager.notify(102, notification);
                        notification = builder.build();
                        notificationManager.notify(notif_id, notification);

                    }
                }


            }

            // recuperate groups unseen messages
            icon = ThemeUtils.resolveAttribute(PrivateDroidApplication.getContext(), R.attr.groupchat);
            // A separate builder is reused across groups, with the group-chat icon set just above.
            NotificationCompat.Builder builder_group = new NotificationCompat.Builder(context, "com.garvirio.ent.UNREAD_EVENTS");
            builder_group.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);


            // The lock is checked again here instead of reusing the earlier local variable.
            if (app.storage.PinManager.getInstance().isLocked()) {
                UnreadEventsStore unreadEventsStore = UnreadEventsStore.getInstance();

                unread_groups_list = unreadEventsStore.getUnreadGroupEvents();

                log.append("\n  unread group message Count retrieved from  backup db");


            } else {
                HistoryCache mh = HistoryCache.getInstance();

                c = mh.getCursorForFilter(HistoryKind.GROUP);

                try {
                    if ((c != null) && (c.moveToFirst())) {
                        // As with messages, stored group events are cleared only when the cursor
                        // has rows.
                        UnreadEventsStore.getInstance().clearUnreadGroupEvents();

                        do {
                            UnreadGroupEvent event = new UnreadGroupEvent();

                            long group_id = c.getLong(c.getColumnIndexOrThrow("group_id"));
                            event.setGroupId(group_id);
                            String group_name = c.getString(c.getColumnIndexOrThrow("group_name"));
                            event.setGroupName(group_name);

                            // The group count also comes from the last cursor column.
                            count = c.getInt(c.getColumnCount() - 1);
                            event.setCount(count);

                            log.append("\n  unread group message Count retrieved from  history:  groupid : ").append(event.getGroupId()).append(" count :").append(event.getCount());


                            if (count > 0) {
                                unread_groups_list.add(event);
                            }
                            UnreadEventsStore.getInstance().saveUnreadGroupEvent(event);

                        } while (c.moveToNext());

                    }
                } catch (Exception ignored) {
                    // keep what was read so far
                } finally {
                    if ((c != null) && (!c.isClosed())) {
                        c.close();
                    }
                }
            }


            // Single and plural texts match showGroupMessageNotification; entries with zero or
            // negative counts are skipped.
            for (UnreadGroupEvent ev : unread_groups_list) {
                if (ev.getCount() == 1) {
                    text = new StringBuffer();
                    text.append(context.getString(R.string.DROID_NEW_MESSAGE_HEADER));

                } else if (ev.getCount() > 0) {
                    text = new StringBuffer();
                    text.append(String.valueOf(ev.getCount()));
                    text.append(" ");
                    text.append(context.getString(R.string.DROID_NEW_SECURE_MESSAGE_NOTIFICATION_PLURALS));
                } else {
                    continue;
                }

                Log2.logAt(Level.INFO, "NOTIF_TAG" + "Show notification group message");


                // Reads the live setting instead of name_enable, and falls back to "Group" when
                // names are hidden.
                toast_text = settings.isContactNameVisibleInNotif() ? ev.getGroupName() : "Group";
                // Same id formula as showGroupMessageNotification and cancelGroupNotification.
                notif_id = (int) ev.getGroupId() + 10000;

                // Group notification
                builder_group.setWhen(System.currentTimeMillis());
                builder_group.setContentTitle(toast_text);
                builder_group.setContentText(text.toString());
                builder_group.setGroup("GCNG_ID");
                builder_group.setSmallIcon(icon);
                builder_group.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);
                builder_group.setGroupSummary(false);
                builder_group.setAutoCancel(false);
                builder_group.setOnlyAlertOnce(true);
                builder_group.setSound(null);
                builder_group.setPriority(-1);
                builder_group.setLights(0xff00ffff, 500, 1000);
                builder_group.setNumber(ev.getCount());


                //Notification Summary
                NotificationCompat.Builder builder_group_summary = new NotificationCompat.Builder(PrivateDroidApplication.getContext(), "com.garvirio.ent.UNREAD_EVENTS");
                builder_group_summary.setGroup("GCNG_ID");
                builder_group_summary.setContentTitle("");
                builder_group_summary.setAutoCancel(true);
                builder_group_summary.setSound(null);
                builder_group_summary.setContentText("");
                builder_group_summary.setPriority(-1);
                builder_group_summary.setSmallIcon(icon);
                builder_group_summary.setGroupSummary(true);


                Intent groupNotification = new Intent();
                groupNotification.putExtra("id", ev.getGroupId());
                groupNotification.putExtra("name", ev.getGroupName());
                groupNotification.setClass(context, GroupChatActivity.class);


                PendingIntent groupOpenIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    groupOpenIntent = PendingIntent.getActivity(context, notif_id, groupNotification, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    groupOpenIntent = PendingIntent.getActivity(context, notif_id, groupNotification, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                builder_group.setContentIntent(groupOpenIntent);

                Intent summaryIntent = new Intent(PrivateDroidApplication.getContext(), MainActivity.class);
                summaryIntent.putExtra("TAB_INDEX", 3);

                PendingIntent openNotificationSummary;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    openNotificationSummary = PendingIntent.getActivity(context, notif_id, summaryIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    openNotificationSummary = PendingIntent.getActivity(context, notif_id, summaryIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                builder_group_summary.setContentIntent(openNotificationSummary);
                // Unlike the message phase, group entries are posted whatever activity is in
                // front.
                notificationManager.notify(101, builder_group_summary.build());

                notificationManager.notify(notif_id, builder_group.build());


            }


            //recuperate unseen calls
            icon = ThemeUtils.resolveAttribute(context, R.attr.missed_call_notification_icon);
            // A third builder for missed calls, reused across numbers with the missed-call icon.
            NotificationCompat.Builder builder_missed = new NotificationCompat.Builder(context, "com.garvirio.ent.UNREAD_EVENTS");
            builder_missed.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);

            // The locked path reads stored call events (type 1) as they are.
            if (app.storage.PinManager.getInstance().isLocked()) {
                UnreadEventsStore unreadEventsStore = UnreadEventsStore.getInstance();

                // read count from store if app is locked (event type 1 = missed calls)
                missed_calls_list = unreadEventsStore.getUnreadEvents(1);


            } else {

                HistoryCache mh = HistoryCache.getInstance();

                c = mh.getCursorForFilter(HistoryKind.CALL_HISTORY);

                try {
                    if ((c != null) && c.moveToFirst()) {
                        // As for messages, stored call events are cleared only when the cursor has
                        // rows.
                        UnreadEventsStore.getInstance().clearUnreadEventsByType(1);

                        do {
                            elem = new UnreadContactEvent();
                            number = c.getString(c.getColumnIndexOrThrow("phone_number"));
                            elem.setPhoneNumber(number);
                            elem.setType("CALL");

                            count = c.getInt(c.getColumnCount() - 1);
                            elem.setCount(count);

                            log.append("\n  missed calls Count retrieved from  history:  phone : ").append(elem.getPhoneNumber()).append(" count :").append(elem.getCount());


                            if (count > 0) {
                                missed_calls_list.add(elem);
                            }
                            UnreadEventsStore.getInstance().saveUnreadEvent(elem);
                        } while (c.moveToNext());

                    }
                } catch (Exception ignored) {
                    // keep what was read so far
                } finally {
                    if ((c != null) && (!c.isClosed())) {
                        c.close();
                    }
                }
            }

            // Each positive count re-posts one missed-call child and the call summary 103.
            for (UnreadContactEvent ev : missed_calls_list) {
                count = ev.getCount();

                if (count > 0) {

                    if (count == 1) {
                        text = new StringBuffer();
                        text.append(context.getString(R.string.QTN_MISSED_CALL_SMS_SUBJECT));

                    } else {
                        text = new StringBuffer();
                        text.append(String.valueOf(count));
                        text.append(" ");
                        text.append(context.getString(R.string.DROID_MISSED_CALL_NOTIFICATION_PLURALS));

                    }

                    Log2.logAt(Level.INFO, "NOTIF_TAG" + "Show notification missed calls");


                    caller_id = ContactsProvider.findDisplayName(ev.getPhoneNumber());
                    if (TextUtils.isEmpty(caller_id)) {
                        caller_id = ev.getPhoneNumber();
                    }
                    if (!name_enable) {
                        caller_id = "contact";
                    }
                    toast_text = caller_id;

                    // The base id is offset below, matching showMissedCallNotification, so the
                    // refresh updates the same entry.
                    notif_id = (int) Long.parseLong(PhoneNumberFormatter.normalize(ev.getPhoneNumber()));

                    // Missed calls notification
                    builder_missed.setWhen(System.currentTimeMillis());
                    builder_missed.setContentTitle(toast_text);
                    builder_missed.setContentText(text.toString());
                    builder_missed.setGroup("CNG_ID");
                    builder_missed.setSmallIcon(icon);
                    builder_missed.setGroupSummary(false);
                    builder_missed.setSound(null);
                    builder_missed.setAutoCancel(false);
                    builder_missed.setOnlyAlertOnce(true);
                    builder_missed.setLights(0xff00ffff, 500, 1000);
                    builder_missed.setPriority(-1);
                    builder_missed.setNumber(ev.getCount());


                    //Notification Summary
                    NotificationCompat.Builder builder_missed_summary = new NotificationCompat.Builder(PrivateDroidApplication.getContext(), "com.garvirio.ent.UNREAD_EVENTS");
                    builder_missed_summary.setGroup("CNG_ID");
                    builder_missed_summary.setContentTitle("");
                    builder_missed_summary.setAutoCancel(true);
                    builder_missed_summary.setSound(null);
                    builder_missed_summary.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);
                    builder_missed_summary.setContentText("");
                    builder_missed_summary.setPriority(-1);
                    builder_missed_summary.setSmallIcon(icon);
                    builder_missed_summary.setGroupSummary(true);

                    Intent missedCallIntent = new Intent(PrivateDroidApplication.getContext(), ContactHistoryActivity.class);
                    missedCallIntent.putExtra("HISTORY_TYPE", HistoryKind.CALL_HISTORY);
                    missedCallIntent.putExtra("PHONE_NUMBER", ev.getPhoneNumber());
                    missedCallIntent.putExtra("CONTACT_NAME", caller_id);
                    missedCallIntent.putExtra("CONTACT_TYPE", 2);


                    // The flags are computed once for the child intent; the summary below repeats
                    // the version check inline.
                    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;

                    // The child uses the offset id as request code. The summary uses the bare id
                    // but targets MainActivity, so the two intents stay separate.
                    PendingIntent pendingIntent = PendingIntent.getActivity(PrivateDroidApplication.getContext(), notif_id + 11111111, missedCallIntent, flags);
                    builder_missed.setContentIntent(pendingIntent);


                    Intent notificationIntent = new Intent(PrivateDroidApplication.getContext(), MainActivity.class);
                    notificationIntent.putExtra("TAB_INDEX", 2);

                    PendingIntent summaryPendingIntent;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        summaryPendingIntent = PendingIntent.getActivity(context, notif_id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        summaryPendingIntent = PendingIntent.getActivity(context, notif_id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }
                    builder_missed_summary.setContentIntent(summaryPendingIntent);
                    // The summary is posted before the child, as in showMissedCallNotification.
                    notificationManager.notify(103, builder_missed_summary.build());
                    notificationManager.notify((notif_id + 11111111), builder_missed.build());

                }

            }


            // Every notification has already been posted from the background thread, so there is
            // no result to pass on.
            return null;
        }

        /**
         * Left empty, so nothing runs on the main thread after the refresh.
         */
        @Override
        protected void onPostExecute(Void result) {
        }
    }
}
