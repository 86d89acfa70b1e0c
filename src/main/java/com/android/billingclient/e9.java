/*
 * Enumerates two failure reasons numbered 0 and 1, returned through w6's a(); toString shows class
 * name, identity hash in hex, number and name.
 */
package com.android.billingclient;

public enum e9 implements w6 {
    FAILURE_REASON_UNSPECIFIED(0),
    REGISTER_METHOD_NOT_SUPPORTED(1);
    
    public final int a;

    e9(int number) {
        this.a = number;
    }

    @Override
    public final int a() {
        return this.a;
    }

    @Override
    public final String toString() {
        return "<" + e9.class.getName() + '@' + Integer.toHexString(System.identityHashCode(this)) + " number=" + this.a + " name=" + name() + '>';
    }
}
