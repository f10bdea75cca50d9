/*
 * Stand-in for com.facebook.CallbackManager of the Facebook Android SDK (not served as a usable
 * jar). Written from its callers in this app: CallbackManager.Factory.create() and
 * onActivityResult(requestCode, resultCode, data), to which the host forwards its activity
 * results. In the stand-in, LoginManager and ShareDialog complete at once and queue their results
 * here; they reach their callbacks on the main thread, at the latest when the host forwards an
 * activity result.
 */
package com.facebook;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public interface CallbackManager {

    /**
     * Delivers the results waiting for this manager; true when one was delivered.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new Impl();
        }
    }

    /** The stand-in's manager: a queue of finished requests and their callbacks. */
    class Impl implements CallbackManager {
        private final List<Runnable> pending = new ArrayList<Runnable>();
        private final Handler handler = new Handler(Looper.getMainLooper());

        /** Queues a finished request's delivery and schedules it on the main thread. */
        public void post(Runnable delivery) {
            synchronized (pending) {
                pending.add(delivery);
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    deliver();
                }
            });
        }

        private boolean deliver() {
            List<Runnable> ready;
            synchronized (pending) {
                ready = new ArrayList<Runnable>(pending);
                pending.clear();
            }
            for (Runnable delivery : ready) {
                delivery.run();
            }
            return !ready.isEmpty();
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            return deliver();
        }
    }
}
