/*
 * Runs a connection attempt through SipConnector and turns the transaction outcome into two
 * LiveData values, a numeric status and a busy flag. init must run first because it creates the
 * connector and both LiveData objects that connect and the callbacks touch. The success, timeout
 * and failure callbacks each post to the main handler, which then calls one of the static state
 * setters.
 */
package app.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.call2.SipConnector;
import transaction.SipTransaction;
import transaction.SipTransactionListener;
import message.SipMessage;
import app.threads.AppThreads;

public final class ConnectionViewModel extends ViewModel implements SipTransactionListener {

    private MutableLiveData<Integer> statusCode;
    private MutableLiveData<Boolean> busy;
    private SipConnector client;

    /**
     * A success response maps to status 0 with busy true; a timeout gives 1 and a failure response
     * gives 2, both with busy false.
     */
    public static void setStateActive(ConnectionViewModel connectionViewModel) {
        connectionViewModel.statusCode.postValue(0);
        connectionViewModel.busy.postValue(Boolean.TRUE);
    }

    public static void setStateDone(ConnectionViewModel connectionViewModel) {
        connectionViewModel.statusCode.postValue(2);
        connectionViewModel.busy.postValue(Boolean.FALSE);
    }

    public static void setStateWaiting(ConnectionViewModel connectionViewModel) {
        connectionViewModel.statusCode.postValue(1);
        connectionViewModel.busy.postValue(Boolean.FALSE);
    }

    public final void init() {
        this.client = new SipConnector();
        this.statusCode = new MutableLiveData<>();
        this.busy = new MutableLiveData<>();
    }

    /**
     * Registers this object as listener before reconnecting, so the result of the reconnect
     * reaches the callbacks below.
     */
    public final void connect() {
        this.client.setListener(this);
        this.client.reconnect2(1000);
    }

    @Override
    public final void onTransSuccessResponse2(SipTransaction transaction, SipMessage message) {
        AppThreads.getInstance().getMainHandler().post(() -> setStateActive(this));
    }

    @Override
    public final void onTransTimeout2(SipTransaction transaction) {
        AppThreads.getInstance().getMainHandler().post(() -> setStateWaiting(this));
    }

    @Override
    public final void onTransFailureResponse(SipTransaction transaction, SipMessage message) {
        AppThreads.getInstance().getMainHandler().post(() -> setStateDone(this));
    }

    /**
     * Provisional responses leave both LiveData values unchanged.
     */
    @Override
    public final void onTransProvisionalResponse2(SipTransaction transaction, SipMessage message) {
    }

    public final MutableLiveData<Boolean> getBusy() {
        return this.busy;
    }

    public final MutableLiveData<Integer> getStatusCode() {
        return this.statusCode;
    }
}
