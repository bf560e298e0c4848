package app.events;

/** The outcome of a group-server request: its action ("msgGroups/set", ...) and the status code (-1: no network). */
public final class ServerEvent {

    private final String action;
    private final int code;

    public ServerEvent(String action, int code) {
        this.action = action;
        this.code = code;
    }

    public String getAction() {
        return action;
    }

    public int getCode() {
        return code;
    }
}
