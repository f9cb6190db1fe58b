/*
 * Walks one bus through a session on the immediate scheduler, so each handler prints before the
 * next call. Handler A, registered for codes 1 and 3, prints those codes and skips 2. Handler B
 * registers after a sticky post and gets it replayed.
 */
package com.valvirex.msg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rx.schedulers.Schedulers;

/**
 * The example: run with {@code mvn -q test -Dtest=RxbusExample}; Robolectric hosts android.util.Log.
 */
@RunWith(RobolectricTestRunner.class)
public class RxbusExample {

    @Test
    public void run() {
        Rxbus bus = new Rxbus.Builder().scheduler(Schedulers.immediate()).build();
        bus.register(new Integer[]{1, 3}, msg -> System.out.println("handler A got code " + msg.what()));
        bus.post(() -> 1);
        bus.post(() -> 2);
        bus.post(() -> 3);
        // Handler A prints code 3 a second time here, because a sticky post is also delivered
        // live.
        bus.postSticky(() -> 3);
        bus.register(new Integer[]{3}, msg -> System.out.println("handler B got sticky code " + msg.what()));
        bus.destroy();
    }
}
