/*
 * Stand-in for the group chat API (can't be had here), on a {@link WebServer}.
 */
package servers;

import app.core.StringCipher;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The group chat API ("msgGroups/*", "allowedUsers/get") on a {@link WebServer}: bodies both ways are
 * StringCipher-encrypted JSON, as GroupResponseHandler writes and reads them. Groups live in memory.
 */
public final class GroupServer {
    private final Map<Long, JSONObject> groups = new LinkedHashMap<>();
    private final String owner;
    private final KeyServer keys;
    private long nextId = 100;

    public GroupServer(WebServer server, String owner, KeyServer keys) {
        this.owner = owner;
        this.keys = keys;
        server.on("/msgGroups/set", r -> {
            JSONObject asked = body(r);
            JSONArray members = new JSONArray().put(owner);
            JSONArray contacts = asked.getJSONArray("contacts");
            for (int i = 0; i < contacts.length(); i++) {
                members.put(contacts.getString(i));
            }
            return reply(add(asked.getString("name"), members));
        });
        server.on("/msgGroups/get", r -> {
            JSONObject group = group(Long.parseLong(body(r).getString("id")));
            return reply(new JSONObject(group.toString()).put("keys", keysOf(group.getJSONArray("contacts"))));
        });
        server.on("/msgGroups/getAll", r -> {
            JSONArray all = new JSONArray();
            synchronized (this) {
                groups.values().forEach(all::put);
            }
            return reply(all);
        });
        server.on("/msgGroups/add", r -> {
            JSONObject asked = body(r);
            JSONObject group = group(asked.getLong("id"));
            JSONArray contacts = asked.getJSONArray("contacts");
            synchronized (this) {
                for (int i = 0; i < contacts.length(); i++) {
                    group.getJSONArray("contacts").put(contacts.getString(i));
                }
            }
            return reply(group);
        });
        server.on("/msgGroups/setAdmin", r -> {
            JSONObject asked = body(r);
            JSONObject group = group(asked.getLong("id"));
            String admin = asked.getJSONArray("contacts").getString(0);
            synchronized (this) {
                group.put("admin", admin).put("isAdmin", admin.equals(owner));
            }
            return reply(new JSONObject());
        });
        server.on("/msgGroups/exit", r -> {
            JSONObject asked = body(r);
            JSONObject group = group(asked.getLong("id"));
            JSONArray leaving = asked.getJSONArray("contacts");
            if (leaving.length() == 0) {
                leaving.put(owner);
            }
            synchronized (this) {
                JSONArray members = group.getJSONArray("contacts");
                for (int i = 0; i < leaving.length(); i++) {
                    for (int j = members.length() - 1; j >= 0; j--) {
                        if (members.getString(j).equals(leaving.getString(i))) {
                            members.remove(j);
                        }
                    }
                }
            }
            return reply(new JSONObject());
        });
        server.on("/allowedUsers/get", r -> reply(new JSONObject().put("allowUsers", 10)));
    }

    /** A group the server knows, with this account as its admin; its id. */
    public synchronized JSONObject add(String name, JSONArray members) throws Exception {
        long id = ++nextId;
        JSONObject group = new JSONObject().put("admin", owner).put("id", String.valueOf(id)).put("name", name)
                .put("isAdmin", true).put("contacts", members).put("notSupported", new JSONArray())
                .put("revoked", new JSONArray());
        groups.put(id, group);
        return group;
    }

    public synchronized JSONObject group(long id) {
        return groups.get(id);
    }

    private JSONArray keysOf(JSONArray members) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ");
        JSONArray result = new JSONArray();
        for (int i = 0; i < members.length(); i++) {
            String key = keys.publicKeyOf(members.getString(i));
            if (key != null) {
                result.put(new JSONObject().put("callerId", members.getString(i)).put("keyIdentifier", key)
                        .put("validityStart", format.format(new Date(System.currentTimeMillis() - 3600000L)))
                        .put("validityEnd", format.format(new Date(System.currentTimeMillis() + 86400000L)))
                        .put("revoked", false));
            }
        }
        return result;
    }

    static JSONObject body(WebServer.Request r) throws Exception {
        return new JSONObject(StringCipher.decryptWithIvPrefix(r.text()));
    }

    private static WebServer.Response reply(Object json) throws Exception {
        return new WebServer.Response(200, StringCipher.encryptWithRandomIv(json.toString()));
    }
}
