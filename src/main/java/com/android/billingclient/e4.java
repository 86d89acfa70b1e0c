/*
 * Abstract field writer: subclasses implement the primitive writes, while the static helpers
 * compute zigzag values and varint byte counts. Field a links back to the f4 wrapper, which f4's
 * constructor sets. a() checks, on a c4, that the amount written matched what was expected.
 */
package com.android.billingclient;

public abstract class e4 {
    public f4 a;

    public abstract void a(byte value) throws d4;

    public abstract void b(int field, q3 bytes) throws d4;

    public abstract void a(int field, long value) throws d4;

    public abstract void a(int field, int value) throws d4;

    public abstract void c(int value) throws d4;

    public abstract void c(long value) throws d4;

    public abstract void d(int value) throws d4;

    public abstract void d(long value) throws d4;

    public abstract void a(String value) throws d4;

    public abstract void e(int value) throws d4;

    // Writes the tag for the field, then the value.
    public final void b(int field, long value) throws d4 {
        // The tag is the field number shifted left by 3, leaving the low three bits 0; field 2
        // gives tag 16.
        e(field << 3);
        d(value);
    }

    public static int a(int field, q3 bytes) {
        int tagSize = a(field << 3);
        int size = bytes.size();
        return b4.a(size, size, tagSize);
    }

    // Zigzag encoding, so small negative numbers stay small.
    public static int b(int value) {
        // -1 becomes 1, 1 becomes 2, -2 becomes 3.
        return (value >> 31) ^ (value << 1);
    }

    // Number of bytes the value takes as a varint.
    public static int a(int value) {
        // 0 and 127 give 1, 128 gives 2, and any negative value gives 5 since it has no leading
        // zeros.
        return (352 - (Integer.numberOfLeadingZeros(value) * 9)) >>> 6;
    }

    public static long b(long value) {
        return (value >> 63) ^ (value << 1);
    }

    public static int a(long value) {
        // Same for long: 0 gives 1, and any negative value gives 10.
        return (640 - (Long.numberOfLeadingZeros(value) * 9)) >>> 6;
    }

    public final void a() {
        // The cast throws ClassCastException for any other subclass; the check then throws unless
        // c4's fields c and d are equal.
        c4 writer = (c4) this;
        int remaining = writer.c - writer.d;
        if (remaining > 0) {
            throw new IllegalStateException("Did not write as much data as expected.");
        } else if (remaining < 0) {
            throw new IllegalStateException("Wrote more data than expected.");
        }
    }
}
