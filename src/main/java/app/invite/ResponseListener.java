/*
 * Callbacks through which HttpConnector reports each request's outcome.
 */
package app.invite;

public interface ResponseListener {

    public void onResponse(int code, byte[] response);
    public void onFailure(int code, Exception e, byte[] errorData);

    public void onBegin();

    public void onEnd();

}
