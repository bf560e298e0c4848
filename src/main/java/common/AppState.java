package common;

import java.util.function.BooleanSupplier;

import app.call2.CallInfo;
import app.callstate.CallStateMachine;
import app.context.PushManager;

// The call the main screen has to make way for, read from the call state machine.
public final class AppState {
    public static final AppState callState = new AppState();

    public final Flag incomingCall = new Flag(() -> machine().isCurrent(machine().ringingState));
    public final Flag outgoingCall = new Flag(() -> machine().isCurrent(machine().dialingState) || machine().isCurrent(machine().connectingState));
    public final Flag ongoingCall = new Flag(() -> machine().isCurrent(machine().securingState) || machine().isCurrent(machine().secureState));
    public final Flag heldCall = new Flag(() -> machine().isBusy() && CallInfo.getInstance().isOnHold());
    public final Flag closeMainScreen = new Flag(null);

    private static CallStateMachine machine() {
        return PushManager.callManager;
    }

    public boolean isSet(Flag flag) {
        return flag.source != null ? flag.source.getAsBoolean() : flag.value;
    }

    public boolean isCallInProgress() {
        return machine().isBusy();
    }

    public static final class Flag {
        private final BooleanSupplier source;
        private volatile boolean value;

        Flag(BooleanSupplier source) {
            this.source = source;
        }

        public void set(boolean value) {
            this.value = value;
        }
    }
}
