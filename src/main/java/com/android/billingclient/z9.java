/*
 * Filters lazily: hasNext scans the source iterator c, stores a match in b and records the state
 * in a. That state is 1 when an element is pending, 2 after it is consumed (the start state), 3
 * when the source is exhausted and 4 while a scan runs. next takes the pending element, then
 * resets the state to 2 and clears b.
 */
package com.android.billingclient;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class z9 extends hb {

    public final aa d;
    public final Iterator c;
    public Object b;
    public int a = 2;

    public z9(aa filteredCollection) {
        super();
        this.d = filteredCollection;
        this.c = filteredCollection.a.iterator();
    }

    // Advances to the next element of the source that is also contained in the filter set.
    @Override
    public final boolean hasNext() {
        int stateKey = a;
        // State 4 is set only during a scan, so seeing it here means an earlier scan threw, for
        // example from contains, and the iterator refuses further use.
        if (stateKey == 4) {
            throw new IllegalStateException();
        }
        // States whose o.a index is 0 or 2 answer without touching the source; any other index
        // starts a scan.
        int stateIndex = o.a(stateKey);
        if (stateIndex != 0) {
            if (stateIndex != 2) {
                a = 4;
                Object object = null;
                while (c.hasNext()) {
                    object = c.next();
                    if (d.b.contains(object)) {
                        b = object;
                        if (a != 3) {
                            a = 1;
                            return true;
                        }
                        return false;
                    }
                }
                b = null;
                a = 3;
                return false;
            }
            return false;
        }
        return true;
    }

    @Override
    public final Object next() {
        // Because next asks hasNext for the element, calling next alone still advances; b is
        // cleared so the iterator keeps no reference to a returned element.
        if (hasNext()) {
            a = 2;
            Object nextVal = b;
            b = null;
            return nextVal;
        }
        throw new NoSuchElementException();
    }
}
