/*
 * Tests for Rxbus, each on a fresh bus, covering filtering by code, sticky replay and removal,
 * optional ordering validation, unsubscribe, debug logging and the default scheduler. All tests
 * but the last build through builder(), so handlers run synchronously and assertions can follow
 * the posts directly. Handlers append to the shared got list, and assertEquals on it checks both
 * which messages arrived and their order.
 */
package com.valvirex.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import rx.Subscription;
import rx.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
public class RxbusTest {

    /**
     * Each lambda is a separate instance, so list equality compares identity and can tell two
     * messages with the same code apart.
     */
    private final Msg one = () -> 1, two = () -> 2, three = () -> 3;
    private final List<Msg> got = new ArrayList<>();

    private static Rxbus.Builder builder() {
        // The immediate scheduler runs handlers on the posting thread, before post returns.
        return new Rxbus.Builder().scheduler(Schedulers.immediate());
    }

    @Test
    public void postReachesOnlyRegisteredCodes() {
        Rxbus bus = builder().build();
        bus.register(new Integer[]{1, 3}, got::add);
        bus.post(one);
        bus.post(two);
        bus.post(three);
        assertEquals(Arrays.asList(one, three), got);
    }

    @Test
    public void postStickyDeliversNowAndReplaysLatestPerCode() {
        Rxbus bus = builder().build();
        bus.register(new Integer[]{1}, got::add);
        Msg newerOne = () -> 1;
        bus.postSticky(one);
        // newerOne has the same code as one, so it replaces one as the sticky message for code 1.
        // The handler still receives both live.
        bus.postSticky(newerOne);
        bus.postSticky(three);
        assertEquals(Arrays.asList(one, newerOne), got);

        List<Msg> later = new ArrayList<>();
        bus.register(new Integer[]{1, 2, 3}, later::add);
        // The handler registered for codes 1, 2 and 3 gets only the latest message for code 1 and
        // the one for code 3. No sticky message exists for code 2.
        assertEquals(Arrays.asList(newerOne, three), later);
    }

    @Test
    public void registerValidatesOrderOnlyWhenAsked() {
        // Without validate(true), interests in descending order are accepted.
        builder().build().register(new Integer[]{3, 1}, got::add);
        try {
            builder().validate(true).build().register(new Integer[]{3, 1}, got::add);
            throw new AssertionError("unsorted interests accepted");
        } catch (IllegalArgumentException expected) {
            // validation is on
        }
    }

    @Test
    public void registerWithNullSchedulerUsesDefaultAndUnsubscribeStops() {
        Rxbus bus = builder().build();
        // The null scheduler still gives synchronous delivery here, as the assertion after post
        // needs.
        Subscription subscription = bus.register(new Integer[]{1}, got::add, null);
        bus.post(one);
        subscription.unsubscribe();
        bus.post(one);
        assertEquals(Arrays.asList(one), got);
    }

    @Test
    public void observeGivesStickyFirstThenLiveOfOneCode() {
        Rxbus bus = builder().build();
        bus.postSticky(two);
        bus.observe(2).subscribe(got::add);
        Msg liveTwo = () -> 2;
        bus.post(one);
        bus.post(liveTwo);
        // one is filtered out. The sticky two comes before the live message.
        assertEquals(Arrays.asList(two, liveTwo), got);
    }

    @Test
    public void removeStickyAndDestroyStopReplay() {
        Rxbus bus = builder().build();
        bus.postSticky(one);
        bus.postSticky(two);
        // Only code 1 is dropped, so two is still replayed.
        bus.removeSticky(1);
        bus.register(new Integer[]{1, 2}, got::add);
        assertEquals(Arrays.asList(two), got);

        bus.destroy();
        got.clear();
        bus.register(new Integer[]{1, 2}, got::add);
        bus.post(two);
        // After destroy, neither the replay of two nor the new post reaches the handler.
        assertTrue(got.isEmpty());
    }

    @Test
    public void verboseLogsDispatchAtDebug() {
        builder().build().register(new Integer[]{1}, got::add);
        builder().build().observe(1).subscribe(got::add);
        assertTrue(ShadowLog.getLogsForTag("Rxbus").stream().noneMatch(l -> l.type == Log.DEBUG));

        Rxbus bus = builder().verbose(true).build();
        bus.register(new Integer[]{1}, got::add);
        bus.observe(1).subscribe(got::add);
        bus.post(one);
        // One post with two subscribers on code 1 gives two dispatch lines.
        assertEquals(2, ShadowLog.getLogsForTag("Rxbus").stream()
                .filter(l -> l.type == Log.DEBUG && l.msg.startsWith("dispatch event")).count());
    }

    @Test
    public void defaultSchedulerRunsHandlersOffTheCallerThread() throws InterruptedException {
        Rxbus bus = new Rxbus.Builder().build();
        CountDownLatch latch = new CountDownLatch(1);
        Thread[] handlerThread = new Thread[1];
        bus.register(new Integer[]{1}, msg -> {
            handlerThread[0] = Thread.currentThread();
            latch.countDown();
        });
        bus.post(one);
        // The default scheduler delivers asynchronously, so the test waits on the latch rather
        // than asserting right away.
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        assertNotEquals(Thread.currentThread(), handlerThread[0]);
        assertTrue(handlerThread[0].getName().startsWith("RxIoScheduler"));
    }
}
