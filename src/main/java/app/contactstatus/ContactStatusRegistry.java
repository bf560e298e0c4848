package app.contactstatus;

import android.database.Cursor;
import android.provider.ContactsContract;

import com.garvirio.android.PrivateDroidApplication;

import app.contacts.ContactBorderStyle;
import app.invite.NetworkMonitor;
import app.keymanager.KeyManager2;
import app.keymanager.KeyServerConnectionException;
import app.keymanager.KeyServerTimeoutException;
import app.keymanager.RevokedKeyException;
import pin.PinException;
import status.PresenceState;

public final class ContactStatusRegistry {
    private static final ContactStatusRegistry INSTANCE = new ContactStatusRegistry();

    public static ContactStatusRegistry getInstance() {
        return INSTANCE;
    }

    // A number with a valid key on the key server belongs to a user of the service; null: not a user (yet).
    public PresenceState getPresence(String number) {
        if (number == null) {
            return null;
        }
        try {
            KeyManager2.getInstance().findKey(number);
            return NetworkMonitor.hasNetworkConnection() ? PresenceState.PUSH : PresenceState.UNKNOWN;
        } catch (KeyServerTimeoutException | KeyServerConnectionException e) {
            return null;
        } catch (RevokedKeyException | PinException e) {
            return PresenceState.UNKNOWN;
        }
    }

    public ContactBorderStyle getStatus(String number) {
        return toStyle(getPresence(number));
    }

    public ContactBorderStyle getStatusForName(String name) {
        PresenceState best = null;
        if (name != null) {
            try (Cursor c = PrivateDroidApplication.getContext().getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " = ?", new String[]{name}, null)) {
                while (c != null && c.moveToNext()) {
                    PresenceState state = getPresence(c.getString(0));
                    if (state != null && (best == null || state.ordinal() < best.ordinal())) {
                        best = state;
                    }
                }
            } catch (SecurityException e) {
                return null;
            }
        }
        return toStyle(best);
    }

    private static ContactBorderStyle toStyle(PresenceState state) {
        if (state == null) {
            return null;
        }
        switch (state) {
            case ONLINE:
                return ContactBorderStyle.HIGHLIGHTED;
            case PUSH:
                return ContactBorderStyle.HIGHLIGHTED_SECOND;
            case PUSH_ONLY:
                return ContactBorderStyle.HIGHLIGHTED_THIRD;
            default:
                return ContactBorderStyle.MUTED;
        }
    }
}
