package itlm.directkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import directlca.DirectLcaStandIn;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The background collector: expiry of pending entries and restart of dead registered threads.
 * The duration link signs with a key the stand-in does not know, so it answers nothing there.
 */
public class CollectingTaskTest {

    private static DirectLcaStandIn standIn;
    private static final CountDownLatch restarted = new CountDownLatch(1);

    @BeforeClass
    public static void settings() throws Exception {
        // A short SyncRequestTimeOut lets the unanswered request expire while the test polls.
        standIn = KitSettings.standIn(Map.of("D_SecretKey", "notTheStandInsKey", "SyncRequestTimeOut", "200"));
        // The kit reads its settings first, as a program does; then the collector starts with the
        // first use of CollectingTask, and its first pass finds this dead thread.
        Class.forName("itlm.directkit.DirectKit");
        // Already finished, so the collector finds it not alive on its first pass.
        Thread dead = new Thread(() -> { });
        dead.start();
        dead.join();
        // The latch counts down when the collector runs this task again for the dead thread.
        CollectingTask.registerThread(restarted::countDown, dead);
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.stop();
    }

    @Test
    public void deadRegisteredThreadIsRestarted() throws Exception {
        // The collector's pass may have come before registerThread; interrupting its 30 s sleep
        // starts the next pass at once.
        for (int i = 0; i < 50 && !restarted.await(100, TimeUnit.MILLISECONDS); i++) {
            // The collector thread is found by a CollectingTask run frame on its stack; up to 50
            // tries of 100 ms each.
            Thread.getAllStackTraces().forEach((thread, stack) -> {
                if (Arrays.stream(stack).anyMatch(frame -> frame.getClassName().equals(CollectingTask.class.getName())
                        && frame.getMethodName().equals("run"))) thread.interrupt();
            });
        }
        assertEquals(0, restarted.getCount());
    }

    @Test
    public void unansweredRequestExpiresAndWakesItsWaiter() throws Exception {
        String id = DirectKit.newId();
        String key = DirectKit.getKey(id);
        // "none" tells apart a thread that never set a result from the expected null.
        AtomicReference<Object> url = new AtomicReference<>("none");
        Thread merchant = new Thread(() -> {
            try {
                url.set(DirectKit.getInitUrl("127.0.0.1", id, "svc", "Service", "http://shop/back", null, null));
            } catch (Exception e) {
                url.set(e);
            }
        });
        merchant.start();
        // What the collector does every 30 s.
        for (int i = 0; i < 100 && merchant.isAlive(); i++) {
            Thread.sleep(50);
            CollectingTask.getSyncRequests().removeExpired();
        }
        merchant.join(1000);
        assertFalse(merchant.isAlive());
        // The woken waiter returns null, not an exception.
        assertNull(url.get());
        // 2 is what checkSession gives for a session whose init URL request expired unanswered.
        assertEquals(2, DirectKit.checkSession(id, key, "svc"));
    }
}
