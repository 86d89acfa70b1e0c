/*
 * Entry-set view of a ga: size and iteration run ga.b() first and use ga's count b and the
 * iterator ea; contains looks the key up and reports whether the entry's value is null.
 */
package com.android.billingclient;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

public final class fa extends AbstractSet {
    public final ga a;

    public fa(ga owner) {
        this.a = owner;
    }

    @Override
    public final boolean contains(Object obj) {
        Map.Entry entry = (Map.Entry) obj;
        this.a.get(entry.getKey());
        return entry.getValue() == null;
    }

    @Override
    public final Iterator iterator() {
        return new ea(this.a);
    }

    @Override
    public final int size() {
        this.a.b();
        return this.a.b;
    }
}
