package testing;

import android.os.AsyncTask;

import address.NameAddress;

import app.call2.CallHandler;
import app.call2.CallInfo;
import app.callstate.RingingState;
import app.contacthistory.ui.HistoryCache;
import app.context.PushManager;
import app.messaging2.SecureMessage;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * History rows made the way the app makes them: a call that rang out unanswered, a message received and stored.
 * The history database is a singleton that outlives each test: give each test callers and groups of its own.
 */
public final class History {

    /** Waits for the unread-notification rebuild that the Application starts in the background. */
    public static void awaitUnreadRefresh() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("the unread notifications were not rebuilt in time");
        }
    }

    /** An incoming call whose ringing times out: a missed call and its notification. */
    public static void missCall(String caller) {
        RingingState ringing = PushManager.callManager.ringingState;
        NameAddress address = new NameAddress(caller);
        ringing.setCallInfo(null, address, "", CallHandler.getInstance());
        // as RingingState.onEnter keeps the caller's name
        CallInfo.getInstance().setCallId(address.getDisplayName());
        // as the call states time it out: onTimeout, then onExit on the way to ONLINE
        ringing.onExit(ringing.onTimeout());
    }

    /** A plain text message stored as messaging2.MessageHandler stores a received one; groupId -1 for a 1:1 chat. */
    public static SecureMessage receiveMessage(String sender, long groupId) {
        SecureMessage message = new SecureMessage(2);
        message.setSender(sender);
        message.setRecipient("100");
        message.setBody("hello");
        message.setMimeType("application/vnd.privatewave.plain_message");
        if (groupId != -1) {
            message.setGroupUuid(groupId);
            message.setGroupName("Team");
        }
        HistoryCache.getInstance().markMessageOutgoing(message);
        return message;
    }
}
