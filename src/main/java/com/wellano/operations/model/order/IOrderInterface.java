/*
 * Defines a Binder IPC contract with four calls: fetch all orders, ask for a refresh for a given
 * uid, and add or remove refresh listeners. Both ends of each call live in this file. A caller
 * turns an IBinder into this interface through Stub.asInterface. In the same process it gets the
 * Stub itself and calls run directly. Across processes it gets a Proxy, which writes an interface
 * token and the arguments into a Parcel and sends a numbered transaction. Stub.onTransact then
 * checks the token, reads the arguments in the same order, runs the abstract method and writes the
 * reply.
 */
package com.wellano.operations.model.order;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IOrderInterface extends IInterface {
    List<OrderEx> getOidAllOrder();

    void requestRefreshAllOrder(String uid);

    void registerOrderRefreshListener(IOrderRefreshListener listener);

    void unregisterOrderRefreshListener(IOrderRefreshListener listener);

    abstract class Stub extends Binder implements IOrderInterface {

        private final static String DESCRIPTOR = "com.wellano.operations.model.order.IOrderInterface";

        /**
         * Codes run upward from FIRST_CALL_TRANSACTION, 1 to 4 here. Each side picks the method by
         * this number alone, so Proxy and Stub must be built from the same constants in the same
         * order.
         */
        final static int TRANSACTION_getOidAllOrder = IBinder.FIRST_CALL_TRANSACTION;
        final static int TRANSACTION_requestRefreshAllOrder = IBinder.FIRST_CALL_TRANSACTION + 1;
        final static int TRANSACTION_registerOrderRefreshListener = IBinder.FIRST_CALL_TRANSACTION + 2;
        final static int TRANSACTION_unregisterOrderRefreshListener = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface find it when the binder lives in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IOrderInterface asInterface(IBinder binder) {
            if (binder == null) return null;
            // A non-null local interface means the binder is this process's own Stub, so calls
            // skip parceling; otherwise a Proxy wraps the remote binder.
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof IOrderInterface) {
                return (IOrderInterface) iInterface;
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
                case TRANSACTION_getOidAllOrder: {
                    // enforceInterface checks the token the Proxy wrote first with
                    // writeInterfaceToken and throws if the descriptor differs, so a transaction
                    // meant for another interface is refused before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    List<OrderEx> result = this.getOidAllOrder();
                    reply.writeNoException();
                    // A null result is written as a null list, and createTypedArrayList on the
                    // Proxy side returns null for it rather than an empty list.
                    reply.writeTypedList(result);
                    return true;
                }
                case TRANSACTION_requestRefreshAllOrder: {
                    data.enforceInterface(DESCRIPTOR);
                    String uid = data.readString();
                    requestRefreshAllOrder(uid);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerOrderRefreshListener: {
                    data.enforceInterface(DESCRIPTOR);
                    // The listener arrives as a binder, and a null binder gives a null listener.
                    // From another process, asInterface wraps the binder in a new Proxy on every
                    // call, so the object passed to unregister is not the one passed to register;
                    // only their asBinder() values match.
                    IOrderRefreshListener listener = IOrderRefreshListener.Stub.asInterface(data.readStrongBinder());
                    registerOrderRefreshListener(listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterOrderRefreshListener: {
                    data.enforceInterface(DESCRIPTOR);
                    IOrderRefreshListener listener = IOrderRefreshListener.Stub.asInterface(data.readStrongBinder());
                    unregisterOrderRefreshListener(listener);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IOrderInterface {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return IOrderInterface.Stub.DESCRIPTOR;
            }

            @Override
            public List<OrderEx> getOidAllOrder() {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(IOrderInterface.Stub.DESCRIPTOR);
                        // Flags 0 makes the call synchronous, so the caller blocks until the
                        // remote side has run getOidAllOrder and filled reply.
                        mRemote.transact(IOrderInterface.Stub.TRANSACTION_getOidAllOrder, data, reply, 0);
                        // The reply starts with the header written by writeNoException, so
                        // readException must run before the list is read. If the remote side
                        // reported an exception, it is rethrown here and no list is read.
                        reply.readException();
                        return reply.createTypedArrayList(OrderEx.CREATOR);
                    } finally {
                        // Both parcels go back to the pool on every path, including a failed
                        // transaction. The list has already been built from reply before this
                        // runs.
                        reply.recycle();
                        data.recycle();
                    }
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                }
            }

            @Override
            public void requestRefreshAllOrder(String uid) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(IOrderInterface.Stub.DESCRIPTOR);
                        // The uid is the only argument and follows the token, matching the single
                        // readString in the Stub.
                        data.writeString(uid);
                        mRemote.transact(IOrderInterface.Stub.TRANSACTION_requestRefreshAllOrder, data, reply, 0);
                        reply.readException();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                }
            }

            @Override
            public void registerOrderRefreshListener(IOrderRefreshListener listener) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(IOrderInterface.Stub.DESCRIPTOR);
                        // A null listener is sent as a null binder instead of failing here.
                        data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                        mRemote.transact(IOrderInterface.Stub.TRANSACTION_registerOrderRefreshListener, data, reply, 0);
                        reply.readException();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (RemoteException e) {
                    throw sneakyThrow(e);
                }
            }

            @Override
            public void unregisterOrderRefreshListener(IOrderRefreshListener listener) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(IOrderInterface.Stub.DESCRIPTOR);
                        data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                        mRemote.transact(IOrderInterface.Stub.TRANSACTION_unregisterOrderRefreshListener, data, reply, 0);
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
