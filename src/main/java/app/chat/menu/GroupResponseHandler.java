/*
 * Sends group-management requests to an HTTP API and turns their answers into listener callbacks
 * and local storage updates. Each public request method builds a NamedTask subclass, stores it in
 * pendingRequest and submits it to ExecutorManager. The task's doWork posts to apiPrefix plus its
 * task name, usually with a StringCipher-encrypted body, and names this handler as the
 * ResponseListener. onResponse reads pendingRequest's task name to pick a handler, which decrypts
 * the reply, parses JSON into Conversation objects and calls GroupListener, GroupRepository,
 * KeyManager2 or GroupChatManager. Only one pendingRequest is kept, so each reply is read against
 * the most recently submitted request.
 */
package app.chat.menu;

import app.callback2.GroupChatManager;
import app.context.AppPreferences;
import app.core.ActionType;
import app.core.StringCipher;
import app.executor.ExecutorManager;
import app.executor.NamedTask;
import app.invite.AuthenticatedHttpConnector;
import app.invite.ResponseListener;
import app.keymanager.KeyManager2;
import app.license.LicenseManager;
import app.log.Log2;
import app.messaging2.SecureMessage;
import app.model.Conversation;
import app.storage.GroupRepository;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GroupResponseHandler implements ResponseListener {
    /**
     * Static and reassigned by every constructor, so every handler instance and its tasks build
     * URLs from the base URL read at the latest construction.
     */
    private static String apiPrefix;
    /**
     * Replaced by each request method before submitting; onResponse and onFailure read it to learn
     * which endpoint a reply belongs to and to reach that request's stored payload, group or
     * action.
     */
    private NamedTask pendingRequest;
    private GroupListener listener;
    public static final int defaultOffset = 0;

    /**
     * Read once when the class loads; every connector returns this LicenseManager value from
     * getUserAgent.
     */
    private final static String serverUrl = LicenseManager.getInstance().getAppVersion();

    public GroupResponseHandler(GroupListener listener) {
        apiPrefix = AppPreferences.getInstance().getSettingsManager().getBaseUrl();
        this.listener = listener;
    }
    
    /**
     * Handles a msgGroups/add reply by combining two sources: the decrypted response describes the
     * group, while the "contacts" array comes from the plain request payload kept in AddRequest.
     * Both go to listener.onPersonsAdded.
     */
    private void onGroupAdded(String payload, byte[] message) {
        try {
            String messageStr = StringCipher.decryptWithIvPrefix(new String(message));
            Log2.logAt(Level.INFO, "TAG_GROUP " + messageStr);
            JSONArray newContacts = new JSONObject(payload).getJSONArray("contacts");
            JSONObject testRoot = new JSONObject(messageStr);
            String timestamp = testRoot.getString("admin");
            String admin = testRoot.getString("id");
            String title = testRoot.getString("name");
            boolean status = testRoot.getBoolean("isAdmin");
            JSONArray participants = testRoot.getJSONArray("contacts");
            JSONArray notSupportedContacts = testRoot.getJSONArray("notSupported");
            JSONArray revokedContacts = testRoot.getJSONArray("revoked");
            Conversation conversation = new Conversation();
            conversation.setSubtitle(timestamp);
            conversation.setAdmin(status);
            conversation.setParticipants(participants);
            conversation.setReactions(revokedContacts);
            conversation.setAttachments(notSupportedContacts);
            conversation.setTitle(title);
            conversation.setRead(true);
            // The "id" text becomes the timestamp: "null" maps to -1 and "42" maps to 42, while
            // non-numeric text throws NumberFormatException, which is caught below.
            conversation.setTimestamp(admin.equals("null")?-1:Long.parseLong(admin));
            // A group whose id was "null" is dropped without any listener call.
            if (!(conversation.getTimestamp() == -1)) {
                listener.onPersonsAdded(conversation, newContacts);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * The response body is ignored; only the request payload is used, with its "id" looked up in
     * GroupRepository and its "contacts" array passed as the new admins. If the lookup finds
     * nothing, whatever getGroup returns is still passed on.
     */
    private void onAdminSet(String payload) {
        try {
            JSONObject payloadJSON = new JSONObject(payload);
            JSONArray newAdmins = payloadJSON.getJSONArray("contacts");
            long id = payloadJSON.getLong("id");
            Conversation group = GroupRepository.getInstance().getGroup(id);
            listener.onAdminsChanged(group, newAdmins);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Unlike onGroupAdded, this method declares its exceptions, so a bad reply propagates to
     * onResponse, which reports -1 to handleGroupResponse.
     */
    private void onGroupSet(byte[] message) throws NoSuchPaddingException, UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, JSONException {
        String messageStr = StringCipher.decryptWithIvPrefix(new String(message));
        Log2.logAt(Level.INFO, "TAG_GROUP " + messageStr);
        JSONObject root = new JSONObject(messageStr);
        String timestamp = root.getString("admin");
        String admin = root.getString("id");
        String title = root.getString("name");
        boolean status = root.getBoolean("isAdmin");
        JSONArray participants = root.getJSONArray("contacts");
        JSONArray notSupportedContacts = root.getJSONArray("notSupported");
        JSONArray revokedContacts = root.getJSONArray("revoked");
        Conversation conversation = new Conversation();
        conversation.setSubtitle(timestamp);
        conversation.setAdmin(status);
        conversation.setParticipants(participants);
        conversation.setReactions(revokedContacts);
        conversation.setAttachments(notSupportedContacts);
        conversation.setTitle(title);
        conversation.setRead(true);
        // Same mapping as in onGroupAdded, and a parse failure here also escapes to onResponse.
        conversation.setTimestamp(admin.equals("null")?-1:Long.parseLong(admin));
        if (!(conversation.getTimestamp() == -1)) {
            // The broadcast below happens only when the group has a real id and saveGroup does not
            // return -1.
            if (listener.saveGroup(conversation) != -1) {
                //Notify other clients
                SecureMessage secureMessage = new SecureMessage(2);
                // The sender is the SIP account user name from the current configuration; the
                // recipient is the participants JSONArray rendered as its JSON text.
                secureMessage.setSender(AppPreferences.getInstance().getSettingsManager().getConfig().getSipAccount().getUserName());
                secureMessage.setRecipient(conversation.getParticipants().toString());
                // The parsed "id" is carried as the group UUID, and the message is marked incoming
                // through setOutgoing(false).
                secureMessage.setGroupUuid(conversation.getTimestamp());
                secureMessage.setGroupName(conversation.getTitle());
                secureMessage.setOutgoing(false);
                secureMessage.setMimeType("application/vnd.privatewave.message_group_created");
                GroupChatManager.sendMessage(secureMessage);
            }
        }
    }

    /**
     * Parses the decrypted group description plus its "keys" array, which is stored in the
     * conversation through setMentions.
     */
    private void onGroupGet(byte[] message) throws NoSuchPaddingException, UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, JSONException {
        String messageStr = StringCipher.decryptWithIvPrefix(new String(message));
        // the decrypted payload carries the group keys, so it is not written to the log
        Log2.logAt(Level.INFO, "TAG_GROUP group details received");
        JSONObject root = new JSONObject(messageStr);
        String timestamp = root.getString("admin");
        String admin = root.getString("id");
        String title = root.getString("name");
        boolean status = root.getBoolean("isAdmin");
        JSONArray participants = root.getJSONArray("contacts");
        JSONArray notSupportedContacts = root.getJSONArray("notSupported");
        JSONArray revokedContacts = root.getJSONArray("revoked");
        JSONArray mentions= root.getJSONArray("keys");
        Conversation conversation = new Conversation();
        conversation.setSubtitle(timestamp);
        conversation.setAdmin(status);
        conversation.setParticipants(participants);
        conversation.setReactions(revokedContacts);
        conversation.setAttachments(notSupportedContacts);
        conversation.setTitle(title);
        conversation.setRead(true);
        conversation.setTimestamp(admin.equals("null")?-1:Long.parseLong(admin));
        conversation.setMentions(mentions);
        // The repository is updated before importKeys runs; with a "null" id neither step happens
        // and no listener is told.
        if (conversation.getTimestamp() != -1) {
            GroupRepository.getInstance().updateGroup(conversation);
            KeyManager2.getInstance().importKeys(conversation.getMentions());
        }
    }

    /**
     * The decrypted body must be a JSON array of group objects; one bad entry throws out of the
     * whole loop, so no list is delivered.
     */
    private void onGroupsListed(byte[] message) throws NoSuchPaddingException, UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, JSONException {
        String messageStr = StringCipher.decryptWithIvPrefix(new String(message));
        Log2.logAt(Level.INFO, "TAG_GROUP " + messageStr);
        JSONArray root = new JSONArray(messageStr);
        ArrayList<Conversation> groups = new ArrayList<>();

        for (int i = 0; i < root.length(); i++) {
            JSONObject testRoot = root.getJSONObject(i);
            String timestamp = testRoot.getString("admin");
            String admin = testRoot.getString("id");
            String title = testRoot.getString("name");
            boolean status = testRoot.getBoolean("isAdmin");
            JSONArray participants = testRoot.getJSONArray("contacts");
            JSONArray notSupportedContacts = testRoot.getJSONArray("notSupported");
            JSONArray revokedContacts = testRoot.getJSONArray("revoked");
            Conversation conversation = new Conversation();
            conversation.setSubtitle(timestamp);
            conversation.setAdmin(status);
            conversation.setParticipants(participants);
            conversation.setReactions(revokedContacts);
            conversation.setAttachments(notSupportedContacts);
            conversation.setTitle(title);
            conversation.setRead(true);
            conversation.setTimestamp(admin.equals("null")?-1:Long.parseLong(admin));
            // Entries with a "null" id are skipped, so the delivered list can be shorter than the
            // response array, or empty.
            if (!(conversation.getTimestamp() == -1)) {
                groups.add(conversation);
            }
        }
        // Called once with the collected list, even when it is empty.
        listener.removeGroups(groups);
    }
    
    /**
     * Reads the integer "allowUsers" from the decrypted reply and forwards it with the original
     * request's action, group id and contact id. Errors are printed and produce no listener call.
     */
    private void onAllowedUsers(ActionType action, String groupId, long contactId, byte[] message) {
        try {
            String messageStr = StringCipher.decryptWithIvPrefix(new String(message));
            int allowUsers= new JSONObject(messageStr).getInt("allowUsers");
            listener.postGroupEvent(action, allowUsers, groupId, contactId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBegin() {
        
    }

    @Override
    public void onEnd() {

    }

    @Override
    public void onResponse(int resCode, byte[] res) {
        // Only 200 triggers parsing; 600 is passed through as its own code, a 404 for
        // allowedUsers/get falls back as below, and every other code is reported as -1.
        if (resCode == 200) {
            try {
                // Dispatch uses pendingRequest rather than anything in the reply, so a reply must
                // arrive before the next request replaces that field.
                switch (pendingRequest.getTaskName()) {
                    case "msgGroups/set":
                        onGroupSet(res);
                        break;
                    case "msgGroups/get":
                        onGroupGet(res);
                        break;
                    case "msgGroups/getAll":
                        onGroupsListed(res);
                        break;
                    case "msgGroups/exit":
                        // The cast relies on the task name; only ExitRequest returns
                        // "msgGroups/exit".
                        ExitRequest groupChangeRequest = (ExitRequest) pendingRequest;
                        try {
                            JSONObject payloadJSON = new JSONObject(groupChangeRequest.getPayload());
                            JSONArray participants = payloadJSON.getJSONArray("contacts");
                            Conversation group = groupChangeRequest.getGroup();
                            // The exit mode is shifted by one: mode 1 reports removed members, 2
                            // calls deleteGroup with true, 3 calls deleteGroup with false, 4
                            // leaves the group, and any other mode does nothing.
                            switch (groupChangeRequest.getAction() - 1) {
                                case 0:
                                    listener.onMembersRemoved(group, participants);
                                    break;
                                case 1:
                                    listener.deleteGroup(group, true);
                                    break;
                                case 2:
                                    listener.deleteGroup(group, false);
                                    break;
                                case 3:
                                    listener.leaveGroup(group);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case "msgGroups/add":
                        onGroupAdded(((AddRequest)pendingRequest).getPayload(), res);
                        break;
                    case "msgGroups/setAdmin":
                        onAdminSet(((SetAdminRequest)pendingRequest).getPayload());
                        break;
                    case "allowedUsers/get":
                        AllowedUsersRequest request= ((AllowedUsersRequest)pendingRequest);
                        onAllowedUsers(request.getAction(), request.getGroupId(), request.getContactId(), res);
                        break;
                }
            } catch (Exception e) {
                listener.handleGroupResponse(-1, pendingRequest.getTaskName());
            }
        } else if (resCode == 600) {
            listener.handleGroupResponse(600, pendingRequest.getTaskName());
        } else if (resCode ==  404 && pendingRequest.getTaskName().equals("allowedUsers/get")) {
            // The request's action tells the listener whether this check was for creating a group
            // or for adding a contact.
            AllowedUsersRequest request= ((AllowedUsersRequest)pendingRequest);
            ActionType action= request.getAction();
            String groupId= request.getGroupId();
            long contactId= request.getContactId();
            // no entry on the server: fall back to an allowance of 10
            listener.postGroupEvent(action, 10, groupId, contactId);
        } else {
            listener.handleGroupResponse(-1, pendingRequest.getTaskName());
        }
    }

    /**
     * Each request method follows the same pattern: record the task as pendingRequest first, then
     * submit it, so onResponse can find it when the reply arrives.
     */
    public void addGroup(String payload) {
        pendingRequest = new AddRequest(payload);
        ExecutorManager.getInstance().submit(pendingRequest);
    }
    
    public void setGroupAdmin(String payload) {
        pendingRequest = new SetAdminRequest(payload);
        ExecutorManager.getInstance().submit(pendingRequest);
    }
    
    public void setGroup(String payload) {
        pendingRequest = new SetRequest(payload);
        ExecutorManager.getInstance().submit(pendingRequest);
    }
    
    /**
     * exitMode is stored unchanged and interpreted only when the reply is handled; see the mode
     * table in onResponse.
     */
    public void exitGroup(Conversation group, String payload, int exitMode) {
        pendingRequest = new ExitRequest(group, payload, exitMode);
        ExecutorManager.getInstance().submit(pendingRequest);
    }
    
    public void getGroup(String payload) {
        pendingRequest = new GetRequest(payload);
        ExecutorManager.getInstance().submit(pendingRequest);
    }

    public void getAllGroups() {
        pendingRequest = new GetAllRequest();
        ExecutorManager.getInstance().submit(pendingRequest);
    }
    
    /**
     * Produces a CREATE_NEW_GROUP check with contactId -1.
     */
    public void getAllowedUsers(String groupId) {
        pendingRequest= new AllowedUsersRequest(groupId);
        ExecutorManager.getInstance().submit(pendingRequest);
    }
    
    /**
     * Produces an ADD_GROUP_CONTACT check for one contact; both checks call the same endpoint with
     * the same empty body.
     */
    public void addGroupContact(String groupId, long contactId) {
        pendingRequest= new AllowedUsersRequest(groupId, contactId);
        ExecutorManager.getInstance().submit(pendingRequest);
    }

    /**
     * Passes the connector's status code straight to the listener together with the pending task's
     * name; the exception and body are not used.
     */
    @Override
    public void onFailure(int statusCode, Exception e, byte[] res) {
        listener.handleGroupResponse(statusCode, pendingRequest.getTaskName());
    }
    
    /**
     * Carries an action, group id and contact id so the reply handler and the 404 fallback can
     * report them back through postGroupEvent.
     */
    final class AllowedUsersRequest extends NamedTask {
        private final ActionType action;
        private final String groupId;
        private final long contactId;
        
        AllowedUsersRequest(String groupId) {
            this.action= ActionType.CREATE_NEW_GROUP;
            this.groupId= groupId;
            contactId= -1;
        }

        @Override
        public void doWork() {
            // Uses the two-argument connector constructor and sends an empty UTF-8 body; the group
            // id and contact id are not placed in the request.
            new AuthenticatedHttpConnector(GroupResponseHandler.apiPrefix.concat(getTaskName()), GroupResponseHandler.this) {
                @Override
                public String getUserAgent() {
                    return serverUrl;
                }

                @Override
                public byte[] getBody() throws UnsupportedEncodingException {
                    return "".getBytes("utf-8");
                }
            }.execute();            
        }

        @Override
        public String getTaskName() {
            return "allowedUsers/get";
        }

        public long getContactId() {
            return contactId;
        }

        public ActionType getAction() {
            return action;
        }
        
        public String getGroupId() {
            return groupId;
        }

        /**
         * Second constructor, used by addGroupContact; the one-argument form above sets contactId
         * to -1.
         */
        AllowedUsersRequest(String groupId, long contactId) {
            this.action= ActionType.ADD_GROUP_CONTACT;
            this.groupId= groupId;
            this.contactId= contactId;
        }
    }

    /**
     * Keeps the plain payload for onAdminSet and sends an encrypted copy.
     */
    final class SetAdminRequest extends NamedTask {
        private String payload;

        SetAdminRequest(String payload) {
            this.payload = payload;
        }

        @Override
        public void doWork() {
            new AuthenticatedHttpConnector(GroupResponseHandler.apiPrefix.concat(getTaskName()), GroupResponseHandler.this, 3) {
                @Override
                public String getUserAgent() {
                    return serverUrl;
                }

                @Override
                public byte[] getBody() throws UnsupportedEncodingException {
                    // The body is encrypted inside getBody, each time that method is called.
                    return getEncodedPayload().getBytes("utf-8");
                }
            }.execute();
        }

        @Override
        public String getTaskName() {
            return "msgGroups/setAdmin";
        }

        public String getPayload() {
            return payload;
        }

        /**
         * On any encryption error this returns an empty string, so an empty body is sent instead
         * of an exception being thrown.
         */
        String getEncodedPayload() {
            try {
                return StringCipher.encryptWithRandomIv(payload);
            } catch (Exception e) {
                return "";
            }
        }
    }

    /**
     * Keeps the group, payload and exit mode so onResponse can choose the listener call without
     * reading the response body.
     */
    final class ExitRequest extends NamedTask {
        private String payload;
        private int action;
        private Conversation group;

        ExitRequest(Conversation group, String payload, int action) {
            this.payload = payload;
            this.action= action;
            this.group= group;
        }
        
        @Override
        public void doWork() {
            new AuthenticatedHttpConnector(GroupResponseHandler.apiPrefix.concat(getTaskName()), GroupResponseHandler.this, 3) {
                @Override
                public String getUserAgent() {
                    return serverUrl;
                }

                @Override
                public byte[] getBody() throws UnsupportedEncodingException {
                    // Only the encrypted payload is sent; the group and exit mode stay local for
                    // the reply handler.
                    return getEncodedPayload().getBytes("utf-8");
                }
            }.execute();
        }

        @Override
        public String getTaskName() {
            return "msgGroups/exit";
        }

        public String getPayload() {
            return payload;
        }

        String getEncodedPayload() {
            try {
                return StringCipher.encryptWithRandomIv(payload);
            } catch (Exception e) {
                return "";
            }
        }

        public Conversation getGroup() {
            return group;
        }

        final int getAction() {
            return action;
        }
        
    }

    /**
     * Sends an encrypted payload; the reply is handled by onGroupGet and the plain payload is not
     * kept for later.
     */
    final class GetRequest extends NamedTask {
        private String payload;

        GetRequest(String payload) {
            this.payload = payload;
        }

        @Override
        public void doWork() {
            new AuthenticatedHttpConnector(GroupResponseHandler.apiPrefix.concat(getTaskName()), GroupResponseHandler.this, 3) {
                @Override
                public String getUserAgent() {
                    return serverUrl;
                }

                @Override
                public byte[] getBody() throws UnsupportedEncodingException {
                    return getEncodedPayload().getBytes("utf-8");
                }
            }.execute();
        }

        @Override
        public String getTaskName() {
            return "msgGroups/get";
        }

        public String getEncodedPayload() {
            try {
                return StringCipher.encryptWithRandomIv(payload);
            } catch (Exception e) {
                return "";
            }
        }
    }

    /**
     * Has no payload: it uses the two-argument connector constructor and sends an empty UTF-8
     * body.
     */
    final class GetAllRequest extends NamedTask {
        @Override
        public void doWork() {
            new AuthenticatedHttpConnector(GroupResponseHandler.apiPrefix.concat(getTaskName()), GroupResponseHandler.this) {
                @Override
                public String getUserAgent() {
                    return serverUrl;
                }

                @Override
                public byte[] getBody() throws UnsupportedEncodingException {
                    return "".getBytes("utf-8");
                }
            }.execute();
        }

        @Override
        public String getTaskName() {
            return "msgGroups/getAll";
        }
    }

    /**
     * Keeps the plain payload because onGroupAdded reads its "contacts" array after the reply
     * arrives.
     */
    final class AddRequest extends NamedTask {
        private String payload;

        AddRequest(String payload) {
            this.payload = payload;
        }

        @Override
        public void doWork() {
            new AuthenticatedHttpConnector(GroupResponseHandler.apiPrefix.concat(getTaskName()), GroupResponseHandler.this, 3) {
                @Override
                public String getUserAgent() {
                    return serverUrl;
                }

                @Override
                public byte[] getBody() throws UnsupportedEncodingException {
                    return getEncodedPayload().getBytes("utf-8");
                }
            }.execute();
        }

        @Override
        public String getTaskName() {
            return "msgGroups/add";
        }

        public String getPayload() {
            return payload;
        }

        /**
         * Encrypts the payload with StringCipher.encryptWithRandomIv; an encryption error yields
         * an empty string.
         */
        public String getEncodedPayload() {
            try {
                return StringCipher.encryptWithRandomIv(payload);
            } catch (Exception e) {
                return "";
            }
        }
    }

    /**
     * Sends the encrypted group definition; the reply goes to onGroupSet, which saves the group
     * and broadcasts it.
     */
    final class SetRequest extends NamedTask {
        private String payload;

        SetRequest(String payload) {
            this.payload = payload;
        }

        @Override
        public void doWork() {
            new AuthenticatedHttpConnector(GroupResponseHandler.apiPrefix.concat(getTaskName()), GroupResponseHandler.this, 3) {
                @Override
                public String getUserAgent() {
                    return serverUrl;
                }

                @Override
                public byte[] getBody() throws UnsupportedEncodingException {
                    return getEncodedPayload().getBytes("utf-8");
                }
            }.execute();
        }

        @Override
        public String getTaskName() {
            return "msgGroups/set";
        }

        public String getEncodedPayload() {
            try {
                return StringCipher.encryptWithRandomIv(payload);
            } catch (Exception e) {
                return "";
            }
        }
    }
}
