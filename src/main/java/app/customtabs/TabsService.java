/*
 * Declares the client side of a binder interface for a custom tabs service, with three calls that
 * each return a boolean. Stub.asInterface turns an IBinder into a TabsService: it returns the
 * local object when one is registered in this process and otherwise wraps the binder in Proxy.
 * Each Proxy method writes the interface token and its arguments into a pooled Parcel, sends a
 * numbered transaction, rethrows any exception from the reply and reads an int as the result.
 */
package app.customtabs;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.customtabs.ICustomTabsCallback;

/**
 * Binder interface of the custom tabs service, with its stub and remote proxy.
 */
public interface TabsService extends IInterface {

    boolean warmup(long flags) throws RemoteException;

    boolean newSession(ICustomTabsCallback callback) throws RemoteException;

    boolean updateVisuals(ICustomTabsCallback callback, Bundle bundle) throws RemoteException;

    abstract class Stub extends Binder implements TabsService {

        public static TabsService asInterface(IBinder binder) {
            // A null binder gives a null interface rather than a proxy around nothing.
            if (binder == null) return null;
            String componentName = "android.support.customtabs.ICustomTabsService";
            // queryLocalInterface finds only an object registered in this process under the same
            // descriptor; the instanceof check also rejects one of another type, and both cases
            // fall back to the proxy.
            IInterface iface = binder.queryLocalInterface(componentName);
            return iface != null && iface instanceof TabsService ?
                    (TabsService) iface : new TabsService.Stub.Proxy(binder);
        }

        private static class Proxy implements TabsService {

            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public boolean newSession(ICustomTabsCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    String componentName = "android.support.customtabs.ICustomTabsService";
                    // The receiving side checks this token before it reads arguments, so the
                    // string must match the descriptor used in asInterface.
                    data.writeInterfaceToken(componentName);
                    data.writeStrongInterface(callback);
                    // The transaction code and argument order must match what the receiving stub
                    // reads; flags 0 make this a blocking call that waits for the reply.
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean warmup(long flags) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    String componentName = "android.support.customtabs.ICustomTabsService";
                    data.writeInterfaceToken(componentName);
                    data.writeLong(flags);
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean updateVisuals(ICustomTabsCallback callback, Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    String componentName = "android.support.customtabs.ICustomTabsService";
                    data.writeInterfaceToken(componentName);
                    data.writeStrongInterface(callback);
                    // A null bundle is sent as a single 0 marker, and a present one as 1 followed
                    // by its contents.
                    TabsService.ParcelHelper.writeParcelable(data, bundle, 0);
                    this.remote.transact(10, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }
        }
    }

    abstract class ParcelHelper {
        /**
         * The leading int lets the reader tell null from a value before it parses anything.
         */
        private static void writeParcelable(Parcel parcel, Parcelable value, int flags) {
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, flags);
            } else {
                parcel.writeInt(0);
            }
        }
    }

}
