package app.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The shared pool runs named tasks on threads named after them; counted tasks finish after their last part. */
public class ExecutorTest {

    @Test
    public void aSubmittedTaskRunsOnAThreadNamedAfterIt() throws Exception {
        BlockingQueue<String> ran = new ArrayBlockingQueue<>(1);
        ExecutorManager.getInstance().submit(new NamedTask() {
            @Override
            public void doWork() {
                ran.add(Thread.currentThread().getName());
            }

            @Override
            public String getTaskName() {
                return "keyserver-get";
            }
        });
        assertEquals("*keyserver-get", ran.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void aCountedTaskCompletesAfterItsLastReleaseUnlessAborted() {
        Parts sent = new Parts(2);
        sent.release();
        assertEquals("", sent.events);
        sent.release();
        assertEquals("complete", sent.events);

        Parts aborted = new Parts(2);
        aborted.release();
        aborted.abort();
        aborted.release();
        assertEquals("abort", aborted.events);
        assertFalse(sent.isAborted());
    }

    private static final class Parts extends CountedTask {
        String events = "";

        Parts(int count) {
            super(count);
        }

        @Override
        protected void onAbort() {
            events += "abort";
        }

        @Override
        protected void onComplete() {
            events += "complete";
        }
    }
}
