package app.invite;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.callstate.CallStateMachine;
import testing.Await;
import testing.SipAccount;

/** The SIP service follows the device's network: offline when it goes, registered again when it comes back. */
@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest {
    @Rule
    public final SipAccount account = new SipAccount();

    @Test
    public void aLostNetworkTakesTheAppOfflineAndItsReturnRegistersAgain() throws Exception {
        CallStateMachine states = account.register();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        Await.until("the network watched", () -> !shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        ConnectivityManager.NetworkCallback watcher = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        Network network = connectivity.getActiveNetwork();
        watcher.onAvailable(network); // the system's first report, on registering the callback

        watcher.onLost(network);
        Await.until("OFFLINE", () -> states.isCurrent(states.offlineState));
        int registers = account.peer.registers.size();
        watcher.onAvailable(network);
        Await.until("a new REGISTER", () -> account.peer.registers.size() > registers);
        Await.until("ONLINE", () -> states.isCurrent(states.registeringState));
    }
}
