/* Stand-in for the SIP stack (MjSip-style, not served): what a client transaction reports. */
package transaction;

import message.SipMessage;

public interface SipTransactionListener {
    void onTransProvisionalResponse2(SipTransaction transaction, SipMessage response);

    void onTransSuccessResponse2(SipTransaction transaction, SipMessage response);

    void onTransFailureResponse(SipTransaction transaction, SipMessage response);

    /** No final response in time (Timer B or F); also given by the caller with a null transaction. */
    void onTransTimeout2(SipTransaction transaction);
}
