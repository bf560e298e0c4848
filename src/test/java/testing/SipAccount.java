package testing;

import android.content.Intent;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.android.service.MjsipService;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.callstate.CallStateMachine;
import app.context.AppPreferences;
import app.context.PushManager;
import app.core.ActionType;
import app.core.CallOptions;

/**
 * A test's SIP account: a {@link SipPeer} on 127.0.0.1, and the app's SIP settings pointed at it (user 100 over
 * UDP, short SIP timers). After the test the SIP agent is stopped and the app's singletons are dropped.
 */
public final class SipAccount extends ExternalResource {
    public SipPeer peer;
    private volatile Throwable escaped;

    @Override
    protected void before() throws Throwable {
        // the ringtone and the app's sounds play as a second of silence; the microphone gives silence in real time
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size / 8);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        // an exception that escapes an app thread fails the test (ACRA would end the test JVM)
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            e.printStackTrace();
            escaped = e;
        });
        peer = new SipPeer();
        AppPreferences p = AppPreferences.getInstance();
        p.put(SipPeer.USER, "SipAccountSettings.mUserName");
        p.getSettingsManager().getConfig().getSipAccount().setPassword(SipPeer.PASSWORD);
        p.put("127.0.0.1", "SipAccountSettings.mSipServerIp");
        p.put(peer.getPort(), "SipAccountSettings.mSipServerPort");
        p.put(1, "SipAccountSettings.mSipProtocol");
        p.put(100, "AdvancedSipSettings.T1");
        p.put(400, "AdvancedSipSettings.T2");
    }

    /** Starts the SIP service as the app does (a forced reconnect) and returns the call states, not waiting. */
    public CallStateMachine startSipService() {
        Intent intent = new Intent(PrivateDroidApplication.getContext(), MjsipService.class);
        intent.putExtra("FORCE_RECONNECT", true);
        Robolectric.buildService(MjsipService.class, intent).create().startCommand(0, 1);
        return PushManager.callManager;
    }

    /** Starts the SIP service and waits until the app is registered (ONLINE). */
    public CallStateMachine register() throws InterruptedException {
        CallStateMachine states = startSipService();
        Await.until("ONLINE", () -> states.isCurrent(states.registeringState));
        return states;
    }

    /** The user calls the peer's user 200 (no licence answer yet, so the gate lets the call through); once the
     *  app is DIALING, the INVITE goes out as PushCallViewModel sends it on the push pre-flight's 200. The peer
     *  rings (180); returns the INVITE it got. */
    public SipPeer.Msg dial(CallStateMachine states) throws InterruptedException {
        app.call2.CallHandler.getInstance().callPhoneNumber("200", RuntimeEnvironment.getApplication(), ActionType.MAKE_CALL,
                CallOptions.CALL);
        Await.until("DIALING", () -> states.isCurrent(states.dialingState));
        states.dialingState.sendInvite();
        SipPeer.Msg invite = peer.request("INVITE");
        peer.respond(invite, 180, null, null);
        return invite;
    }

    /** The peer answers the app's INVITE (200 with the media's SDP) and takes the app's ACK. */
    public SipPeer.Dialog answer(SipPeer.Msg invite, MediaPeer media, String crypto) throws InterruptedException {
        media.setAppSdp(invite.body);
        peer.respond(invite, 200, null, media.sdp(crypto));
        peer.request("ACK");
        return peer.dialogOf(invite);
    }

    @Override
    protected void after() {
        peer.close();
        Throwable failed = escaped;
        try {
            AppStatics.reset();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        if (failed != null) {
            throw new AssertionError("an app thread failed", failed);
        }
    }
}
