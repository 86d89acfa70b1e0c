/*
 * Iterator over a ga's first b slots that keeps the last visited index in a, starting at -1; each
 * call runs ga.b() first, and next passes the element to v4.a and returns null.
 */
package com.android.billingclient;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class ea implements Iterator {
    public final ga b;
    public int a;

    public ea(ga owner) {
        this.b = owner;
        this.a = -1;
    }

    @Override
    public final boolean hasNext() {
        this.b.b();
        return this.a + 1 < this.b.b;
    }

    @Override
    public final Object next() {
        this.b.b();
        int i = this.a + 1;
        if (i < this.b.b) {
            this.a = i;
            v4.a(this.b.a[this.a]);
            return null;
        }
        throw new NoSuchElementException();
    }
}
