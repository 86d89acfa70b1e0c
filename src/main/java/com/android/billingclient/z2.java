/*
 * Message type with no fields: the b9 info in case 2 gets a null field array, and both h() and i()
 * return the single default instance passed to j5.a at class load.
 */
package com.android.billingclient;

public final class z2 extends j5 {

    private static final z2 DEFAULT_INSTANCE = new z2();

    static {
        j5.a(z2.class, DEFAULT_INSTANCE);
    }

    public static z2 h() {
        return DEFAULT_INSTANCE;
    }

    public static z2 i() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Object a(int method, Object arg1, Object arg2) {
        switch (o.a(method)) {
            case 2:
                b9 rawMessageInfo = new b9(DEFAULT_INSTANCE, "", (Object[]) null);
                return rawMessageInfo;

            case 3:
                return new z2();

            case 4:
                return new y2();

            case 5:
                return DEFAULT_INSTANCE;

            case 6:
                return j5.b(z2.class);
        }
        return null;
    }
}
