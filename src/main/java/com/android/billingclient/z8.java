/*
 * Message type with a product identifier of type a7, a package name and a purchase state, tracked
 * in bitField0_. productId_ starts as v8.e. h() returns the default instance registered in the
 * static initializer.
 */
package com.android.billingclient;

public final class z8 extends j5 {

    public static final int d = 2;
    public static final int e = 3;
    public static final int c = 1;
    private static final z8 DEFAULT_INSTANCE = new z8();
    private int bitField0_;
    private a7 productId_ = v8.e;
    private String packageName_ = "";
    private int purchaseState_;

    static {
        j5.a(z8.class, DEFAULT_INSTANCE);
    }

    public static z8 h() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Object a(int method, Object arg1, Object arg2) {
        switch (o.a(method)) {
            case 2:
                // The names are listed as bitField0_, productId_, purchaseState_, packageName_,
                // which puts the last two in a different order than they are declared.
                b9 rawMessageInfo = new b9(DEFAULT_INSTANCE, "", new Object[]{"bitField0_", "productId_", "purchaseState_", "packageName_"});
                return rawMessageInfo;

            case 3:
                return new z8();

            case 4:
                return new x8();

            case 5:
                return DEFAULT_INSTANCE;

            case 6:
                return j5.b(z8.class);
        }
        return null;
    }
}
