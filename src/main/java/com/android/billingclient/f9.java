/*
 * Message with one optional enum field: reason_ stores an e9 number, and bit 1 of bitField0_
 * records that it was set. The static block registers the default instance with j5, and a(int,
 * ...) answers by o.a's code with a b9 built from the field names and d9.a, a new instance, a new
 * c9 builder, the default instance, or j5.b's result.
 */
package com.android.billingclient;

public final class f9 extends j5 {
    private static final f9 DEFAULT_INSTANCE;
    public static final int c = 1;
    private int bitField0_;
    private int reason_;

    static {
        f9 defaultInstance = new f9();
        DEFAULT_INSTANCE = defaultInstance;
        j5.a(f9.class, defaultInstance);
    }

    public static f9 h() {
        return DEFAULT_INSTANCE;
    }

    public static c9 i() {
        return (c9) DEFAULT_INSTANCE.b();
    }

    public static void a(f9 message, e9 reason) {
        // getClass() throws NullPointerException for a null message before any field changes.
        message.getClass();
        message.reason_ = reason.a;
        message.bitField0_ |= 1;
    }

    @Override
    public final Object a(int method, Object argument, Object extra) {
        switch (o.a(method)) {
            case 2: {
                Object[] objects = {"bitField0_", "reason_", d9.a};
                return new b9(DEFAULT_INSTANCE, "", objects);
            }
            case 3:
                return new f9();
            case 4:
                return new c9();
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                return j5.b(f9.class);
            default:
                return null;
        }
    }
}
