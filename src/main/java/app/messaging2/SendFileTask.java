package app.messaging2;

interface SendFileTask {
    void handleSendSuccess(SecureMessage message);

    void handleSendFailure(SecureMessage message, boolean transientFailure, int code);
}
