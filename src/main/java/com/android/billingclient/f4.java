/*
 * Wraps a non-null e4 and sets that writer's field a back to this wrapper.
 */
package com.android.billingclient;

public final class f4 {
    public final e4 a;

    public f4(e4 output) {
        if (output == null) {
            throw new NullPointerException("output");
        }
        this.a = output;
        this.a.a = this;
    }
}
