package app.core;

/**
 * What a contact choice is for (intent extra "actionType"). The order is relied upon:
 * 0 invite, 1 call, 2 add participant, 3 transfer, 4 DTMF, 5 compose, 8 "operation cancelled" on back.
 */
public enum ActionType {
    INVITE,
    MAKE_CALL,
    ADD_PARTICIPANT,
    TRANSFER_CALL,
    SEND_DTMF,
    COMPOSE_NEW_MESSAGE,
    ADD_GROUP_CONTACT,
    CREATE_NEW_GROUP,
    FORWARD_MESSAGE,
    SHARE
}
