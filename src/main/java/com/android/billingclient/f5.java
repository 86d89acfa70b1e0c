/*
 * Reads a future's result without blocking, and fails with IllegalStateException when the future
 * is not done.
 */
package com.android.billingclient;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public abstract class f5 {
    // Waits for a finished future, keeping the thread's interrupt state.
    public static Object a(Future future) throws ExecutionException {
        if (future.isDone()) {
            boolean interrupted = false;
            // Since the future is done, get returns at once; an InterruptedException is noted and
            // get is retried, and the interrupt flag is set again before returning or rethrowing.
            while (true) {
                try {
                    Object result = future.get();
                    if (interrupted) {
                        Thread.currentThread().interrupt();
                    }
                    return result;
                } catch (InterruptedException e) {
                    interrupted = true;
                } catch (Throwable error) {
                    if (interrupted) {
                        Thread.currentThread().interrupt();
                    }
                    // ExecutionException and any other error propagate unchanged.
                    throw error;
                }
            }
        } else {
            throw new IllegalStateException(na.a("Future was expected to be done: %s", future));
        }
    }
}
