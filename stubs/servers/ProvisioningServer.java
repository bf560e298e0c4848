/*
 * Stand-in for the provisioning server (can't be had here), on a {@link WebServer}.
 */
package servers;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The provisioning server: "provisioning/&lt;name&gt;" serves the settings file an activation link names (410 once
 * it is withdrawn), "certs/..." the certificates and key stores it publishes, to the user and password it was given
 * (Basic authentication, 401 otherwise).
 */
public final class ProvisioningServer {
    private final Map<String, byte[]> files = new HashMap<>();
    private final Set<String> withdrawn = new HashSet<>();
    private final String credentials;

    public ProvisioningServer(WebServer server, String user, String password) {
        credentials = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        server.on("/provisioning/", this::serve);
        server.on("/certs/", r -> credentials.equals(r.headers.get("authorization")) ? serve(r) : new WebServer.Response(401, ""));
    }

    /** Publishes a file under its path ("/provisioning/android.xml", "/certs/server.cer"). */
    public synchronized void publish(String path, byte[] content) {
        files.put(path, content);
        withdrawn.remove(path);
    }

    /** A published settings file is no longer offered. */
    public synchronized void withdraw(String path) {
        withdrawn.add(path);
    }

    private synchronized WebServer.Response serve(WebServer.Request r) {
        if (withdrawn.contains(r.path)) {
            return new WebServer.Response(410, "");
        }
        byte[] file = files.get(r.path);
        return file == null ? new WebServer.Response(404, "") : new WebServer.Response(200, file);
    }
}
