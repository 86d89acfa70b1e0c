/*
 * Runs when the deadline fires for the ab held in field a, which wraps another future in its h
 * field. If that delegate has already finished, its outcome is read through g.a and offered to the
 * ab through n.g_2.a. If the ab already holds an a value, the delegate is cancelled with that
 * value's flag instead. If the delegate is still pending, the ab gets a d failure carrying a za
 * whose message says it timed out, and the delegate is then cancelled with interruption allowed.
 */
package com.android.billingclient;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public final class ya implements Runnable {

    /**
     * Set to null by the first run that finds a delegate, so any later run returns at once.
     */
    public ab a;

    public ya(ab target) {
        this.a = target;
    }

    @Override
    public final void run() {
        ab future = a;
        if (future != null) {
            ListenableFuture<?> delegate = future.h;
            if (delegate != null) {
                a = null;
                if (delegate.isDone()) {
                    // A null a_2 means the ab holds no value yet, so the delegate's outcome may be
                    // copied in.
                    Object val = future.a_2;
                    if (val == null) {
                        if (delegate.isDone()) {
                            Object obj = g.a(delegate);
                            // n.g_2.a gets null as the expected value, and g.a(future, false) runs
                            // only when it returns true; a false return does nothing more.
                            if (n.g_2.a(future, null, obj)) {
                                g.a(future, false);
                                return;
                            }
                            return;
                        }
                        b listener = new b(future, delegate);
                        if (n.g_2.a(future, null, listener)) {
                            try {
                                delegate.addListener(listener, o4.INSTANCE);
                            } catch (Throwable t) {
                                d failure;
                                try {
                                    failure = new d(t);
                                } catch (Exception | Error unused) {
                                    failure = d.b;
                                }
                                n.g_2.a(future, listener, failure);
                            }
                            return;
                        }
                        val = future.a_2;
                    }
                    // When the ab already holds an a value, that value's a flag decides whether
                    // cancelling the delegate may interrupt it.
                    if (val instanceof a) {
                        delegate.cancel(((a) val).a);
                        return;
                    }
                    return;
                }
                // The delegate did not finish in time: fail with a timeout and cancel it.
                String message;
                try {
                    Delayed delay = future.i;
                    future.i = null;
                    message = "Timed out";
                    try {
                        if (delay != null) {
                            // The absolute value is how far this run drifted from its scheduled
                            // time. Long.MIN_VALUE is mapped to Long.MAX_VALUE because Math.abs of
                            // it stays negative.
                            long delayMs = delay.getDelay(TimeUnit.MILLISECONDS);
                            if (delayMs == Long.MIN_VALUE) {
                                delayMs = Long.MAX_VALUE;
                            } else {
                                delayMs = Math.abs(delayMs);
                            }
                            // Only drift above 10 ms is reported. For example, 25 gives "Timed out
                            // (timeout delayed by 25 ms after scheduled time)", while 8 leaves
                            // "Timed out".
                            if (delayMs > 10) {
                                StringBuilder sb = new StringBuilder(message);
                                sb.append(" (timeout delayed by ");
                                sb.append(delayMs);
                                sb.append(" ms after scheduled time)");
                                message = sb.toString();
                            }
                        }
                        // The delegate's toString follows ": ", so the message names what was
                        // waited on.
                        StringBuilder sb2 = new StringBuilder(message);
                        sb2.append(": ");
                        sb2.append(delegate);
                        message = sb2.toString();
                    } catch (Throwable th) {
                        za cause = new za(message);
                        d failure = new d(cause);
                        if (n.g_2.a(future, null, failure)) {
                            g.a(future, false);
                        }
                        throw th;
                    }
                    za cause = new za(message);
                    d failure = new d(cause);
                    if (n.g_2.a(future, null, failure)) {
                        g.a(future, false);
                    }
                } finally {
                    // Runs in every timeout outcome, including when building the message threw.
                    delegate.cancel(true);
                }
            }
        }
    }
}
