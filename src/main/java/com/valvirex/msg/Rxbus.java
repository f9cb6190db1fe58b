/*
 * An in-process event bus built on an RxJava PublishSubject. post pushes a Msg to every current
 * subscriber, and postSticky also caches the newest Msg for each what() code so that later
 * subscribers receive it first. register subscribes a handler twice, once to the cached messages
 * for its interests and once to live messages, both delivered on the given scheduler or the
 * default one. observe returns one interest's cached message followed by its live ones. Builder
 * sets the default scheduler, falling back to Schedulers.io(), and the logging and order-check
 * flags.
 */
package com.valvirex.msg;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rx.Observable;
import rx.Scheduler;
import rx.Subscription;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

public class Rxbus {

    private static final String TAG = "Rxbus";

    private final Scheduler mDefaultScheduler;

    /**
     * Serializes concurrent onNext calls, so subscribers receive posted messages one at a time.
     */
    private final Subject<Msg, Msg> mSubject = new SerializedSubject<>(PublishSubject.create());

    /**
     * Keyed by what(), so a second sticky message with the same code replaces the first and only
     * the newest is replayed.
     */
    private final Map<Integer, Msg> mStickyEvent = new ConcurrentHashMap<>();

    private final boolean mVerbose;
    private final boolean mValidate;

    private Rxbus(@NonNull Scheduler defaultScheduler, boolean verbose, boolean validate) {
        this.mDefaultScheduler = defaultScheduler;
        this.mVerbose = verbose;
        this.mValidate = validate;
    }

    /**
     * send event<br/>
     *
     * @param msg event message{@link Msg}
     */
    public void post(@NonNull Msg msg) {
        Log.i(TAG, "post: " + msg);
        mSubject.onNext(msg);
    }

    /**
     * Sticky Event: is an event where the {@link rx.Subscriber#onNext(Object)}
     * after you subscribe(while subscribing, event already before send ) <br/>
     * you can regard it as a cache of the event <br/>
     *
     * @param msg event message{@link Msg}
     */
    public void postSticky(@NonNull Msg msg) {
        Log.i(TAG, "postSticky: " + msg);
        mStickyEvent.put(msg.what(), msg);
        mSubject.onNext(msg);
    }

    @NonNull
    public Subscription register(@NonNull Integer[] interests, @NonNull Action1<Msg> handler) {
        return register(interests, handler, mDefaultScheduler);
    }

    @NonNull
    public Subscription register(@NonNull Integer[] interests,
                                 @NonNull final Action1<Msg> handler,
                                 @Nullable Scheduler scheduler) {

        // The binarySearch filter below requires ascending interests. With validation off, {5, 2}
        // never matches 2: the search checks index 0, finds 5 > 2 and returns -1.
        if (mValidate) validate(interests);

        scheduler = scheduler == null ? mDefaultScheduler : scheduler;

        Observable<Msg> sticky = Observable.from(interests)
                .observeOn(scheduler)
                .map(mStickyEvent::get)
                .filter(e -> e != null);

        // The sticky replay is subscribed before the live stream. Only the live stream's
        // subscription is returned.
        logSubscribe(handler, sticky);

        Observable<Msg> normal = mSubject.observeOn(scheduler)
                .filter(msg -> Arrays.binarySearch(interests, msg.what()) >= 0);

        return logSubscribe(handler, normal);
    }

    private Subscription logSubscribe(@NonNull final Action1<Msg> handler, Observable<Msg> observable) {
        if (mVerbose) {
            return observable.doOnNext(logMessage(handler)).subscribe(handler);
        } else {
            return observable.subscribe(handler);
        }
    }

    @NonNull
    private Action1<Msg> logMessage(@NonNull final Action1<Msg> handler) {
        return msg -> Log.d(TAG, String.format("dispatch event %s to %s", msg, handler));
    }

    /**
     * remember to call {@link Subscription#unsubscribe()} at some point to
     * prevent memory leaks
     */
    @NonNull
    public Observable<Msg> observe(final @NonNull Integer interest) {
        Observable<Msg> sticky = Observable.just(interest)
                .map(mStickyEvent::get)
                .filter(e -> e != null);
        // There is no scheduler here, so live messages reach the subscriber on the thread that
        // posts them.
        Observable<Msg> normal = mSubject.filter(msg -> interest == msg.what());

        // concatWith subscribes to the live subject only after the sticky part completes, which
        // happens at once because just() emits a single value.
        Observable<Msg> events = sticky.concatWith(normal);

        if (mVerbose) {
            return events.doOnNext(msg -> Log.d(TAG, String.format("dispatch event %s", msg)));
        } else {
            return events;
        }
    }

    private void validate(Integer[] interests) {
        // Sorting a copy leaves the caller's array untouched. Duplicates pass, because sorting
        // keeps equal values in place.
        final Integer[] copy = Arrays.copyOf(interests, interests.length);
        Arrays.sort(copy);
        if (!Arrays.equals(copy, interests)) {
            throw new IllegalArgumentException("interests should be ordered");
        }
    }

    public void removeSticky(Integer typeEvent) {
        Log.i(TAG, "removeSticky: " + typeEvent);
        mStickyEvent.remove(typeEvent);
    }

    public void destroy() {
        mStickyEvent.clear();
        // Completing the subject ends all current subscriptions, and any later subscriber is
        // completed at once.
        mSubject.onCompleted();
        Log.i(TAG, "destroyed");
    }

    public static class Builder {

        private boolean mVerbose;

        private Scheduler mScheduler;

        private boolean mValidate;

        public Builder scheduler(Scheduler scheduler) {
            mScheduler = scheduler;
            return this;
        }

        public Builder verbose(boolean verbose) {
            mVerbose = verbose;
            return this;
        }

        public Builder validate(boolean validate) {
            mValidate = validate;
            return this;
        }

        public Rxbus build() {
            // If no scheduler was set, delivery defaults to the io() thread pool.
            Scheduler scheduler = mScheduler == null ? Schedulers.io() : mScheduler;
            return new Rxbus(scheduler, mVerbose, mValidate);
        }
    }
}
