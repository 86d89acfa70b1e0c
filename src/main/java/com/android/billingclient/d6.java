/*
 * Client-side Binder proxy that packs calls to a remote service whose interface descriptor is
 * passed to p1. Every method fills a fresh Parcel in the same order: the interface token held in
 * b, a leading int, the string arguments, then each Bundle behind a 1 marker followed by its
 * contents. Methods that return a value call a(code, data) and read a reply whose first int says
 * whether a Bundle follows. Most callback methods write the callback through z3.a and send with
 * b(code, data), reading nothing back.
 */
package com.android.billingclient;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class d6 extends p1
        implements f6 {
    public d6(IBinder iBinder) {
        // Hands the binder and the descriptor string to p1; every call below writes the token held
        // in p1's field b first.
        super(iBinder, "com.android.vending.billing.IInAppBillingService");
    }

    /**
     * Transaction 5 sends the fixed leading int 3 and two strings, and returns the single int read
     * from the reply, which is recycled before returning.
     */
    public final int a(String first, String second) throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(this.b);
        data.writeInt(3);
        data.writeString(first);
        data.writeString(second);
        Parcel reply = a(5, data);
        int responseCode = reply.readInt();
        reply.recycle();
        return responseCode;
    }

    /**
     * Transaction 4 sends three strings after the leading 3; the reply starts with 0 when no
     * Bundle follows, so the result is null in that case and otherwise the Bundle built from the
     * rest of the reply.
     */
    public final Bundle b(String first, String second, String third) throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(this.b);
        data.writeInt(3);
        data.writeString(first);
        data.writeString(second);
        data.writeString(third);
        Parcel reply = a(4, data);
        Bundle ownedItems = (reply.readInt() == 0) ? null : Bundle.CREATOR.createFromParcel(reply);
        reply.recycle();
        return ownedItems;
    }

    /**
     * One-way call with code 1501: leading int 21, one string, the extras, then the callback
     * written by z3.a; nothing is read back here.
     */
    public final void a(String first, Bundle extras, com.android.billingclient.api.z0 callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(this.b);
        data.writeInt(21);
        data.writeString(first);
        // The 1 marks that a non-null Bundle follows; a null extras makes writeToParcel throw
        // NullPointerException before anything is sent.
        data.writeInt(1);
        extras.writeToParcel(data, 0);
        z3.a(data, callback);
        b(1501, data);
    }

    /**
     * Same layout as the 1501 call, but with leading int 22, code 1801 and an a1 callback.
     */
    public final void a(String first, Bundle extras, com.android.billingclient.api.a1 callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(this.b);
        data.writeInt(22);
        data.writeString(first);
        data.writeInt(1);
        extras.writeToParcel(data, 0);
        z3.a(data, callback);
        b(1801, data);
    }

    /**
     * Code 3 sends three strings plus an explicit null fourth string, which Parcel writes as a
     * length of -1, so the receiver still sees four string slots.
     */
    public final Bundle a(String first, String second, String third) throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(this.b);
        data.writeInt(3);
        data.writeString(first);
        data.writeString(second);
        data.writeString(third);
        data.writeString(null);
        Parcel reply = a(3, data);
        Bundle skuDetails = (reply.readInt() == 0) ? null : Bundle.CREATOR.createFromParcel(reply);
        reply.recycle();
        return skuDetails;
    }

    /**
     * Code 8 writes the caller's int where other methods put a constant, then four strings and the
     * extras; a 0 flag in the reply gives null.
     */
    public final Bundle a(int version, String first, String second, String third, String fourth, Bundle extras) throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(this.b);
        data.writeInt(version);
        data.writeString(first);
        data.writeString(second);
        data.writeString(third);
        data.writeString(fourth);
        data.writeInt(1);
        extras.writeToParcel(data, 0);
        Parcel reply = a(8, data);
        Bundle ownedItemsProvisioned = (reply.readInt() == 0) ? null : Bundle.CREATOR.createFromParcel(reply);
        reply.recycle();
        return ownedItemsProvisioned;
    }

    /**
     * Code 11 takes three strings but is otherwise laid out like the code 8 call.
     */
    public final Bundle a(int version, String first, String second, String third, Bundle extras) throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(this.b);
        data.writeInt(version);
        data.writeString(first);
        data.writeString(second);
        data.writeString(third);
        data.writeInt(1);
        extras.writeToParcel(data, 0);
        Parcel reply = a(11, data);
        Bundle buyIntent = (reply.readInt() == 0) ? null : Bundle.CREATOR.createFromParcel(reply);
        reply.recycle();
        return buyIntent;
    }

    /**
     * Code 901 carries two Bundles, each behind its own 1 marker, so both must be non-null.
     */
    public final Bundle a(int version, String first, String second, Bundle extras, Bundle moreExtras) throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(this.b);
        data.writeInt(version);
        data.writeString(first);
        data.writeString(second);
        data.writeInt(1);
        extras.writeToParcel(data, 0);
        data.writeInt(1);
        moreExtras.writeToParcel(data, 0);
        Parcel reply = a(901, data);
        Bundle purchaseHistory = (reply.readInt() == 0) ? null : Bundle.CREATOR.createFromParcel(reply);
        reply.recycle();
        return purchaseHistory;
    }

    /**
     * One-way code 1701 with leading int 24 and an a2 callback, laid out like the 1501 call.
     */
    public final void a(String first, Bundle extras, a2 callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(this.b);
        data.writeInt(24);
        data.writeString(first);
        data.writeInt(1);
        extras.writeToParcel(data, 0);
        z3.a(data, callback);
        b(1701, data);
    }

    /**
     * Code 801 always sends the literal "subs" as the third string, so callers pass only the first
     * two.
     */
    public final Bundle a(int version, String first, String second, Bundle extras) throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(this.b);
        data.writeInt(version);
        data.writeString(first);
        data.writeString(second);
        data.writeString("subs");
        data.writeInt(1);
        extras.writeToParcel(data, 0);
        Parcel reply = a(801, data);
        Bundle subs = (reply.readInt() == 0) ? null : Bundle.CREATOR.createFromParcel(reply);
        reply.recycle();
        return subs;
    }

    /**
     * This method and the next send identical parcels (leading int 9, two strings, the extras) and
     * differ only in transaction code, 902 here and 12 there.
     */
    public final Bundle a(String first, String second, Bundle extras) throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(this.b);
        data.writeInt(9);
        data.writeString(first);
        data.writeString(second);
        data.writeInt(1);
        extras.writeToParcel(data, 0);
        Parcel reply = a(902, data);
        Bundle buyIntentWithExtras = (reply.readInt() == 0) ? null : Bundle.CREATOR.createFromParcel(reply);
        reply.recycle();
        return buyIntentWithExtras;
    }

    public final Bundle b(String first, String second, Bundle extras) throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(this.b);
        data.writeInt(9);
        data.writeString(first);
        data.writeString(second);
        data.writeInt(1);
        extras.writeToParcel(data, 0);
        Parcel reply = a(12, data);
        Bundle purchasesWithExtras = (reply.readInt() == 0) ? null : Bundle.CREATOR.createFromParcel(reply);
        reply.recycle();
        return purchasesWithExtras;
    }

    /**
     * Code 1201 with leading int 12 and a g1 callback; unlike the other callback methods it goes
     * through a(code, data, reply) with a reply parcel it allocates itself.
     */
    public final void a(String first, Bundle extras, com.android.billingclient.api.g1 callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(this.b);
        data.writeInt(12);
        data.writeString(first);
        data.writeInt(1);
        extras.writeToParcel(data, 0);
        z3.a(data, callback);
        Parcel reply = Parcel.obtain();
        try {
            // The finally block recycles both parcels even when the transaction throws
            // RemoteException, returning them to Parcel's pool.
            a(1201, data, reply);
        } finally {
            data.recycle();
            reply.recycle();
        }
    }
}
