/*
 * Enumerates reasons with fixed numbers 0 to 2, returned through w6's a(); toString shows class
 * name, identity hash in hex, number and name.
 */
package com.android.billingclient;

public enum db implements w6 {
    UNBIND_REASON_UNSPECIFIED(0),
    OS_SERVICE_DISCONNECTED(1),
    DEVELOPER_END_CONNECTION(2);
    
    public final int a;

    db(int number) {
        this.a = number;
    }

    @Override
    public final int a() {
        return this.a;
    }

    @Override
    public final String toString() {
        return "<" + db.class.getName() + '@' + Integer.toHexString(System.identityHashCode(this)) + " number=" + this.a + " name=" + name() + '>';
    }
}
