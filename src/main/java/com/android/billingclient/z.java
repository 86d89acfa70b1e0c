package com.android.billingclient;

public final class z {
    public static final z c = new z(0);
    public volatile Thread a;
    public volatile z b;

    // Marker instance; no thread is recorded.
    public z(int ignored) {
    }

    public z() {
        a0.f.a(this, Thread.currentThread());
    }
}
