/*
 * Declares a Binder interface through which a client sends raw data with transmit and registers or
 * removes a RemoteServiceCallback. RemoteServiceStub is the service-side base: its constructor
 * attaches itself under DESCRIPTOR, and onTransact unpacks each call and invokes the abstract
 * methods a subclass implements. Clients get an implementation from asInterface, which returns the
 * stub directly in the same process and otherwise wraps the binder in RemoteServiceProxy. The
 * proxy writes arguments into a Parcel and waits on transact. Proxy and stub must agree on
 * transaction codes and on the order in which values are written and read.
 */
package com.obdarel.wearable.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RemoteService extends IInterface {

    abstract class RemoteServiceStub extends Binder implements RemoteService {

        private static class RemoteServiceProxy implements RemoteService {

            private IBinder remote;

            RemoteServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            /**
             * Sends the callback's binder, or a null binder when callback is null. The stub side
             * converts it back with RemoteServiceCallbackStub.asInterface, which yields null for
             * null.
             */
            public void registerCallback(RemoteServiceCallback callback)
                    throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    // The token must equal DESCRIPTOR, because enforceInterface in onTransact
                    // rejects a parcel carrying any other token.
                    data.writeInterfaceToken("com.obdarel.wearable.common.IService");
                    data.writeStrongBinder((callback != null ? callback
                            .asBinder() : null));
                    // A flags value of 0 makes this a two-way call: the calling thread waits until
                    // the service's onTransact returns.
                    remote.transact(RemoteServiceStub.TRANSACTION_registerCallback, data,
                            reply, 0);
                    // Rethrows locally an exception that the service wrote into the reply in place
                    // of writeNoException.
                    reply.readException();
                } finally {
                    // Runs on success and on failure, returning both parcels to the pool; a parcel
                    // must not be used after recycle.
                    reply.recycle();
                    data.recycle();
                }
            }

            public void unregisterCallback(RemoteServiceCallback callback)
                    throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.obdarel.wearable.common.IService");
                    data.writeStrongBinder((callback != null ? callback
                            .asBinder() : null));
                    remote.transact(RemoteServiceStub.TRANSACTION_unregisterCallback, data,
                            reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Writes the int and then the array, the order in which the stub reads them. The
             * result is read only after readException has confirmed that no exception was
             * reported.
             */
            public int transmit(int arg0, byte[] arg1) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.obdarel.wearable.common.IService");
                    data.writeInt(arg0);
                    data
                            .writeByteArray(arg1);
                    remote.transact(RemoteServiceStub.TRANSACTION_transmit, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        private static final String DESCRIPTOR = "com.obdarel.wearable.common.IService";

        /**
         * The offsets 0, 1 and 2 select the onTransact case. A client and service built with
         * different numbering would dispatch calls to the wrong method.
         */
        static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);

        static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);

        static final int TRANSACTION_transmit = (IBinder.FIRST_CALL_TRANSACTION + 2);

        public RemoteServiceStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. A binder from the same process that already implements
         * RemoteService is returned as is, with no Parcel round trip; otherwise a proxy is
         * created.
         */
        public static RemoteService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null)) && (iin instanceof RemoteService)) {
                return (RemoteService) iin;
            }
            return new RemoteServiceProxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query with the same string the proxy writes
                // as its token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    this.registerCallback(RemoteServiceCallback.RemoteServiceCallbackStub
                            .asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    this.unregisterCallback(RemoteServiceCallback.RemoteServiceCallbackStub
                            .asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_transmit: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result;
                    // createByteArray returns null when the proxy wrote a null array, so transmit
                    // implementations can receive null.
                    _result = this.transmit(data.readInt(), data
                        .createByteArray());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }

            }
            // Codes not handled here, including unknown ones, go to Binder.onTransact.
            return super.onTransact(code, data, reply, flags);
        }
    }

    int transmit(int arg0, byte[] arg1) throws RemoteException;

    void registerCallback(RemoteServiceCallback callback) throws RemoteException;

    void unregisterCallback(RemoteServiceCallback callback)
            throws RemoteException;
}
