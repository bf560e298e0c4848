package app.messaging2;

import app.config.ServerUrls;
import app.invite.ResponseListener;
import app.keymanager.KeyServerConnectionException;
import app.keymanager.KeyServerException;
import app.keymanager.KeyServerTimeoutException;
import app.keymanager.RevokedKeyException;
import app.log.Log2;

// Sends one message to the message server on the caller's thread and reports the result to the sender.
final class MessageSendTask implements ResponseListener {
    private final SecureMessage message;
    private final SendFileTask sender;

    MessageSendTask(SecureMessage message, SendFileTask sender) {
        this.message = message;
        this.sender = sender;
    }

    void execute() {
        MessageRequest request;
        try {
            request = new MessageRequest(ServerUrls.getBaseUrl() + "message/v2/send/", this, message);
        } catch (KeyServerTimeoutException e) {
            sender.handleSendFailure(message, true, 11);
            return;
        } catch (KeyServerConnectionException e) {
            sender.handleSendFailure(message, true, 12);
            return;
        } catch (RevokedKeyException e) {
            sender.handleSendFailure(message, true, 13);
            return;
        } catch (KeyServerException e) {
            sender.handleSendFailure(message, true, 10);
            return;
        } catch (Exception e) {
            Log2.logError("Unable to build message " + message.getUuid(), e);
            sender.handleSendFailure(message, true, -1);
            return;
        }
        request.execute();
    }

    @Override
    public void onResponse(int code, byte[] response) {
        MessagingResponseParser.ServerError error = firstError(response);
        if (error != null) {
            int errorCode = error.getCode();
            sender.handleSendFailure(message, errorCode < 5 || errorCode > 8, errorCode);
        } else if (code >= 200 && code < 300) {
            sender.handleSendSuccess(message);
        } else {
            sender.handleSendFailure(message, true, code);
        }
    }

    @Override
    public void onFailure(int code, Exception e, byte[] errorData) {
        MessagingResponseParser.ServerError error = firstError(errorData);
        int errorCode = error != null ? error.getCode() : code;
        sender.handleSendFailure(message, errorCode < 5 || errorCode > 8, errorCode);
    }

    @Override
    public void onBegin() {
    }

    @Override
    public void onEnd() {
    }

    private static MessagingResponseParser.ServerError firstError(byte[] response) {
        return response == null || response.length == 0 ? null : new MessagingResponseParser(response).getFirstError();
    }
}
