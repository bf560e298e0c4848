package app.invite;

public interface NetworkListener {
    void reRegisterAfterNetworkAvailable();

    void onNetworkDisconnected();
}
