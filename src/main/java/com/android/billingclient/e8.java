package com.android.billingclient;

public abstract class e8 {
    public static d8 a(Object obj, Object obj2) {
        d8 map = (d8) obj;
        d8 other = (d8) obj2;
        d8 target = map;
        // A frozen map is copied before the other entries are added.
        d8 copy = !other.isEmpty() ? !target.a ? target.a() : target : target;
        if (!other.isEmpty()) {
            if (!copy.a) {
                throw new UnsupportedOperationException();
            }
            copy.putAll(other);
        }
        return copy;
    }
}
