/*
 * Watches connectivity changes and forwards them to an MjsipService: a network becoming available
 * triggers reRegisterAfterNetworkAvailable and a lost network triggers onNetworkDisconnected.
 * start registers the single callback created in the constructor and stop unregisters it, so they
 * are called as a pair. The registering flag, set in start from current connectivity, makes the
 * first callback after start be skipped when the device was already connected; every later
 * callback is forwarded.
 */
package app.invite;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import app.log.Log2;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.android.service.MjsipService;

import java.util.logging.Level;

public final class NetworkMonitor {
    private final ConnectivityManager connectivityManager;
    private final MjsipService service;
    private ConnectivityManager.NetworkCallback callback = null;
    /**
     * True from start until the first callback only when a connection already existed; the first
     * callback of either kind clears it.
     */
    private boolean registering;

    public NetworkMonitor(final MjsipService service) {
        this.service = service;
        connectivityManager = (ConnectivityManager) PrivateDroidApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        callback = new NetworkChangeCallback();
    }

    public void start() {
        registering = hasNetworkConnection();
        // On Android N and later the callback follows the system default network; earlier versions
        // listen to any network with a cellular, Wi-Fi or VPN transport, since a request listing
        // several transports matches any of them.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            connectivityManager.registerDefaultNetworkCallback(callback);
        } else {
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                    .build();
            connectivityManager.registerNetworkCallback(request, callback);
        }
    }

    public void stop() {
        connectivityManager.unregisterNetworkCallback(callback);
    }

    /**
     * Builds a log label from the transports; only the cellular line ends in a newline, so Wi-Fi
     * over VPN gives "Network WIFITransport VPN", and a null network or missing capabilities gives
     * an empty string.
     */
    private String describeNetwork(Network network) {
        StringBuilder description = new StringBuilder();
        if (network != null) {
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            if (networkCapabilities != null) {
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    description.append("Network MOBILE");
                    description.append("\n");
                }
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    description.append("Network WIFI");
                }
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    description.append("Transport VPN");
                }
            }
        }
        return description.toString();
    }

    /**
     * Returns true in case of the device has some kind of connection (Wi-Fi, mobile or VPN).
     * Returns false otherwise.
     */
    public static boolean hasNetworkConnection() {
        ConnectivityManager cm = (ConnectivityManager) PrivateDroidApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean isConnected = false;

        if (cm != null) {
            // From Android M the active network's transports decide; older versions count any
            // connected network from getAllNetworkInfo. A null ConnectivityManager yields false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = cm.getActiveNetwork();
                if (network != null) {
                    NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                    if (capabilities != null) {
                        isConnected = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                    }
                }
            } else {
                for (NetworkInfo ni : cm.getAllNetworkInfo()) {
                    if (ni.isConnected()) {
                        isConnected = true;
                        break;
                    }
                }
            }
        }

        return isConnected;
    }

    /**
     * Both overrides skip the service call only while registering is set and then clear it, so a
     * restart while connected swallows just the first event.
     */
    private final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
        @Override
        public final void onAvailable(final Network network) { //This may be received with known networks as well ?
            Log2.logAt(Level.INFO, "NET_MONITOR AVAILABLE NETWORK : \n" + describeNetwork(network));
            if (!registering) { //if service was restarted, we must not do registration
                service.reRegisterAfterNetworkAvailable();
            }
            registering = false;
        }

        @Override
        public final void onLost(final Network network) {
            Log2.logAt(Level.INFO, "NET_MONITOR LOST NETWORK : \n" + describeNetwork(network));
            if (!registering) { //if service was restarted, we must not do unregistration
                service.onNetworkDisconnected();
            }
            registering = false;
        }
    }
}
