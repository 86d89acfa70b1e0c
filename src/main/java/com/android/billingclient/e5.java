/*
 * Runnable that turns a finished future holding an Integer into one of three outcomes for the i2
 * it holds: a failure, an override result, or a plain continuation. It takes a c7's failure
 * directly when there is one, and otherwise unwraps the value with f5.a, which requires the future
 * to be done already. Any error while reading goes to i2's a(Throwable) instead of propagating.
 */
package com.android.billingclient;

import com.android.billingclient.api.BillingResult;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Arrays;
import java.util.concurrent.ExecutionException;

public final class e5 implements Runnable {
    public final ListenableFuture a;
    public final i2 b;

    public e5(ListenableFuture listenableFuture, i2 pendingCallback) {
        this.a = listenableFuture;
        this.b = pendingCallback;
    }

    @Override
    public final void run() {
        // A non-null failure from c7 is passed on at once, so the value is never read.
        if (this.a instanceof c7) {
            Throwable failure = ((c7) this.a).a();
            if (failure != null) {
                this.b.a(failure);
                return;
            }
        }
        Object value;
        try {
            value = f5.a(this.a);
        } catch (ExecutionException e) {
            this.b.a(e.getCause());
            return;
        } catch (Throwable error) {
            this.b.a(error);
            return;
        }
        int intValue = ((Integer) value).intValue();
        i2 pendingCallback = this.b;
        // A positive value, say 3, becomes a BillingResult with that code, is passed to d.b with
        // LICENSE_TESTER_BILLING_OVERRIDE and the i2's a, and is given to b; zero or negative runs
        // c instead.
        if (intValue > 0) {
            BillingResult result = y1.a(intValue, "Billing override value was set by a license tester.");
            pendingCallback.d.b(w2.LICENSE_TESTER_BILLING_OVERRIDE, pendingCallback.a, result);
            pendingCallback.b.accept(result);
        } else {
            pendingCallback.c.run();
        }
    }

    @Override
    public final String toString() {
        String simpleName = e5.class.getSimpleName();
        // Builds "e5{...}" from a one-item j8 chain holding the callback; an array value would be
        // printed through deepToString with its outer brackets stripped.
        j8 head = new j8();
        j8 tail = head;
        i2 pendingCallback = this.b;
        j8 item = new j8();
        tail.b = item;
        item.a = pendingCallback;
        StringBuilder sb = new StringBuilder(32);
        sb.append(simpleName);
        sb.append('{');
        j8 current = head.b;
        String separator = "";
        while (current != null) {
            Object value = current.a;
            sb.append(separator);
            if (value != null && value.getClass().isArray()) {
                String deepToString = Arrays.deepToString(new Object[]{value});
                sb.append((CharSequence) deepToString, 1, deepToString.length() - 1);
            } else {
                sb.append(value);
            }
            current = current.b;
            separator = ", ";
        }
        sb.append('}');
        return sb.toString();
    }
}
