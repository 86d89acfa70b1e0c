/*
 * Message type with two optional fields, an unbind reason and a bound duration in milliseconds.
 * Bits 1 and 2 of bitField0_ record which fields are set, and each static setter sets its bit
 * together with its field. The default instance is passed to j5.a in the static initializer, and
 * i() gets its x9 builder from it.
 */
package com.android.billingclient;

public final class y9 extends j5 {

    public static final int c = 1;
    public static final int d = 2;
    private static final y9 DEFAULT_INSTANCE = new y9();
    private int bitField0_;
    private long boundDurationMs_;
    private int unbindReason_;

    static {
        j5.a(y9.class, DEFAULT_INSTANCE);
    }

    public static void a(y9 instance) {
        int enumValue = 2;
        instance.getClass();
        instance.unbindReason_ = enumValue;
        instance.bitField0_ |= 1;
    }

    public static y9 h() {
        return DEFAULT_INSTANCE;
    }

    public static x9 i() {
        y9 defaultInstance = DEFAULT_INSTANCE;
        return (x9) defaultInstance.b();
    }

    public static void a(y9 instance, long bindDurationMs) {
        // Bit 2 marks the duration as set; bit 1 belongs to unbindReason_.
        instance.bitField0_ |= 2;
        instance.boundDurationMs_ = bindDurationMs;
    }

    @Override
    public final Object a(int method, Object arg1, Object arg2) {
        // Case 2 names the fields with cb.a placed after unbindReason_. Cases 3 to 6 return a new
        // instance, a new x9, the default instance or j5.b's result, and any other value returns
        // null.
        switch (o.a(method)) {
            case 2:
                b9 rawMessageInfo = new b9(
                        DEFAULT_INSTANCE,
                        "",
                        new Object[]{"bitField0_", "unbindReason_", cb.a, "boundDurationMs_"}
                );
                return rawMessageInfo;

            case 3:
                return new y9();

            case 4:
                return new x9();

            case 5:
                return DEFAULT_INSTANCE;

            case 6:
                return j5.b(y9.class);
        }
        return null;
    }
}
