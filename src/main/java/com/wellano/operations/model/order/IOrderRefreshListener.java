/*
 * Defines the Binder callback through which a list of orders reaches a refresh listener, possibly
 * in another process. Stub.asInterface returns the local Stub when the binder is in this process
 * and a Proxy otherwise. The Proxy writes the interface token and the order list into a Parcel and
 * sends the single transaction code. Stub.onTransact checks the token, rebuilds the list with
 * OrderEx.CREATOR and calls onOrderRefreshResult.
 */
package com.wellano.operations.model.order;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IOrderRefreshListener extends IInterface {
    void onOrderRefreshResult(List<OrderEx> orders);

    abstract class Stub extends Binder implements IOrderRefreshListener {

        private static final String DESCRIPTOR = "com.wellano.operations.model.order.IOrderRefreshListener";
        /**
         * This is the only method and so the only code, and the Proxy and the Stub must agree on
         * it.
         */
        final static int TRANSACTION_onOrderRefreshResult = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IOrderRefreshListener asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof IOrderRefreshListener) {
                return (IOrderRefreshListener) iInterface;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onOrderRefreshResult: {
                    data.enforceInterface(DESCRIPTOR);
                    // The list is rebuilt from the parcel with OrderEx.CREATOR, so the
                    // implementation receives new OrderEx objects rather than the sender's. A null
                    // list sent by the Proxy arrives as null.
                    List<OrderEx> orders = data.createTypedArrayList(OrderEx.CREATOR);
                    this.onOrderRefreshResult(orders);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IOrderRefreshListener {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return IOrderRefreshListener.Stub.DESCRIPTOR;
            }

            @Override
            public void onOrderRefreshResult(List<OrderEx> orders) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(IOrderRefreshListener.Stub.DESCRIPTOR);
                        data.writeTypedList(orders);
                        // Flags 0 makes the callback synchronous, so whoever delivers the result
                        // waits until the listener's onOrderRefreshResult has returned.
                        mRemote.transact(IOrderRefreshListener.Stub.TRANSACTION_onOrderRefreshResult, data, reply, 0);
                        // An exception the listener side reported in the reply is rethrown here.
                        // The finally block still recycles both parcels afterwards.
                        reply.readException();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                }
            }

            // Rethrows a checked exception without declaring it.
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }
    }
}
