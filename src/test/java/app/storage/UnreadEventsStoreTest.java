package app.storage;

import static org.junit.Assert.assertEquals;

import android.os.AsyncTask;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.events.UnreadContactEvent;
import app.events.UnreadGroupEvent;

/** The plain backup of the unread counters that notifications read while the history is locked. */
@RunWith(RobolectricTestRunner.class)
public class UnreadEventsStoreTest {

    @Test
    public void eachNumberKeepsItsLatestCountPerKind() throws Exception {
        // the Application's start resyncs the backup from the history on the serial executor: let it finish
        CountDownLatch started = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(started::countDown);
        started.await(5, TimeUnit.SECONDS);
        UnreadEventsStore store = UnreadEventsStore.getInstance();
        store.clearAll();
        store.saveUnreadEvent(new UnreadContactEvent(1, "+39061234567", "CALL"));
        store.saveUnreadEvent(new UnreadContactEvent(2, "+39061234567", "CALL"));
        store.saveUnreadEvent(new UnreadContactEvent(4, "+39061234567", "MESSAGE"));
        store.saveUnreadEvent(new UnreadContactEvent(0, "+44207946000", "CALL"));
        store.saveUnreadGroupEvent(new UnreadGroupEvent(3, 77L, "team"));

        assertEquals(2, store.getUnreadCount("+39061234567", 1));
        assertEquals(4, store.getUnreadCount("+39061234567", 2));
        assertEquals(1, store.getUnreadEvents(1).size());
        assertEquals(3, store.getUnreadGroupCount(77L));

        store.removeUnreadEvent("+39061234567", 2);
        store.removeUnreadGroupEvent(77L);
        assertEquals(0, store.getUnreadCount("+39061234567", 2));
        assertEquals(2, store.getUnreadCount("+39061234567", 1));
        assertEquals(0, store.getUnreadGroupEvents().size());
    }
}
