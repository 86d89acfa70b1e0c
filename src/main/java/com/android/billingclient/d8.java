/*
 * Insertion-ordered map that can be frozen: flag a gates each mutating override, and the shared
 * instance b is frozen once at class load. put and putAll reject null keys and values. equals
 * compares byte[] values by content, and hashCode hashes byte[] keys and values by content, so
 * maps holding equal arrays compare equal and hash alike. hashCode throws for w6 keys or values.
 * a() yields a writable copy of any map, frozen or not.
 */
package com.android.billingclient;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class d8 extends LinkedHashMap {
    /**
     * Shared empty instance; the static block freezes it, so any put, putAll, remove or clear on
     * it throws UnsupportedOperationException.
     */
    public static final d8 b = new d8();
    // Whether the map accepts changes; the shared empty instance does not.
    public boolean a = true;

    static {
        b.a = false;
    }

    public d8() {
    }

    public d8(d8 map) {
        super(map);
    }

    /**
     * An empty map gets a fresh instance instead of a copy, and otherwise the copy constructor
     * copies the entries; the new map's flag starts true either way, even when this map is frozen.
     */
    public final d8 a() {
        return isEmpty() ? new d8() : new d8(this);
    }

    @Override
    public final void clear() {
        if (!a) {
            throw new UnsupportedOperationException();
        }
        super.clear();
    }

    @Override
    public final Set entrySet() {
        // An empty map reports the immutable shared empty set, so iterating it or removing through
        // it cannot touch this map.
        return isEmpty() ? Collections.EMPTY_SET : super.entrySet();
    }

    @Override
    public final boolean equals(Object o) {
        boolean equal;
        // Anything that is not a Map is unequal; a Map of the same size is equal only if every key
        // here is present there with an equal value.
        if (o instanceof Map) {
            Map map = (Map) o;
            if (this == map) {
                equal = true;
            } else if (size() != map.size()) {
                equal = false;
            } else {
                Iterator it = entrySet().iterator();
                while (true) {
                    if (!it.hasNext()) {
                        equal = true;
                        break;
                    }
                    Map.Entry entry = (Map.Entry) it.next();
                    if (!map.containsKey(entry.getKey())) {
                        equal = false;
                        break;
                    }
                    Object value = entry.getValue();
                    Object other = map.get(entry.getKey());
                    // byte[] values are compared with Arrays.equals because an array's own equals
                    // is identity; a byte[] on one side and anything else on the other is unequal.
                    if (value instanceof byte[]) {
                        if (!(other instanceof byte[])) {
                            equal = false;
                            break;
                        }
                        if (!Arrays.equals((byte[]) value, (byte[]) other)) {
                            equal = false;
                            break;
                        }
                    } else {
                        if (!value.equals(other)) {
                            equal = false;
                            break;
                        }
                    }
                }
            }
            if (equal) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Sums keyHash ^ valueHash over all entries, so the result does not depend on insertion
        // order.
        int hashCode = 0;
        Iterator it = entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            Object key = entry.getKey();
            int keyHash;
            if (key instanceof byte[]) {
                byte[] bytes = (byte[]) key;
                // An array hashes from its length, times 31 plus each byte, with 0 replaced by 1;
                // for {1, 2}: 2, then 2*31+1=63, then 63*31+2=1955.
                keyHash = bytes.length;
                for (byte item : bytes) {
                    keyHash = keyHash * 31 + item;
                }
                if (keyHash == 0) {
                    keyHash = 1;
                }
            } else if (key instanceof w6) {
                throw new UnsupportedOperationException();
            } else {
                keyHash = key.hashCode();
            }
            Object value = entry.getValue();
            int valueHash;
            if (value instanceof byte[]) {
                byte[] bytes = (byte[]) value;
                valueHash = bytes.length;
                for (byte item : bytes) {
                    valueHash = valueHash * 31 + item;
                }
                if (valueHash == 0) {
                    valueHash = 1;
                }
            } else if (value instanceof w6) {
                throw new UnsupportedOperationException();
            } else {
                valueHash = value.hashCode();
            }
            hashCode += keyHash ^ valueHash;
        }
        return hashCode;
    }

    @Override
    public final Object put(Object key, Object value) {
        if (!a) {
            throw new UnsupportedOperationException();
        }
        // A frozen map throws before the null checks; a null raises NullPointerException from
        // requireNonNull and nothing is stored.
        Objects.requireNonNull(key);
        Objects.requireNonNull(value);
        return super.put(key, value);
    }

    @Override
    public final void putAll(Map map) {
        if (!a) {
            throw new UnsupportedOperationException();
        }
        // Every key and value is checked before any entry is inserted, so a null anywhere leaves
        // this map unchanged.
        Iterator it = map.keySet().iterator();
        while (it.hasNext()) {
            Object key = it.next();
            Objects.requireNonNull(key);
            Objects.requireNonNull(map.get(key));
        }
        super.putAll(map);
    }

    @Override
    public final Object remove(Object key) {
        if (!a) {
            throw new UnsupportedOperationException();
        }
        return super.remove(key);
    }
}
