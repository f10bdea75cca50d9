/*
 * Declares the Binder interface a service uses to call back into a client with onDataReceived,
 * which carries two ints and a byte array, and onStatusChanged, which carries three ints. It
 * follows the same stub and proxy pattern as RemoteService: the client subclasses
 * RemoteServiceCallbackStub and passes it to RemoteService.registerCallback. The service side then
 * receives it through asInterface as either the local object or a RemoteServiceCallbackProxy. Each
 * proxy call is a two-way transact, so the caller waits until the client's method has returned.
 */
package com.obdarel.wearable.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RemoteServiceCallback extends IInterface {

    abstract class RemoteServiceCallbackStub extends Binder implements
            RemoteServiceCallback {

        private static class RemoteServiceCallbackProxy implements
                RemoteServiceCallback {

            private IBinder remote;

            RemoteServiceCallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            public void onDataReceived(int arg0, int arg1, byte[] arg2)
                    throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    // Must match DESCRIPTOR below, since onTransact enforces it before reading any
                    // argument.
                    data.writeInterfaceToken("com.obdarel.wearable.common.IServiceCallback");
                    data.writeInt(arg0);
                    data.writeInt(arg1);
                    // The two ints are written before the array, mirroring the read order in
                    // onTransact; swapping either side would misread the payload.
                    data.writeByteArray(arg2);
                    remote.transact(RemoteServiceCallbackStub.TRANSACTION_onDataReceived, data,
                            reply, 0);
                    // Any exception the client reported comes back here as an exception on the
                    // calling side.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onStatusChanged(int arg0, int arg1, int arg2)
                    throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.obdarel.wearable.common.IServiceCallback");
                    data.writeInt(arg0);
                    data.writeInt(arg1);
                    data.writeInt(arg2);
                    remote.transact(RemoteServiceCallbackStub.TRANSACTION_onStatusChanged, data,
                            reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        private static final String DESCRIPTOR = "com.obdarel.wearable.common.IServiceCallback";

        /**
         * These two offsets must stay in step with the cases in onTransact and with every peer
         * that sends these calls.
         */
        static final int TRANSACTION_onDataReceived = (IBinder.FIRST_CALL_TRANSACTION + 0);

        static final int TRANSACTION_onStatusChanged = (IBinder.FIRST_CALL_TRANSACTION + 1);

        public RemoteServiceCallbackStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the stub itself when the binder lives in this process, and a proxy otherwise; a
         * null binder gives null.
         */
        public static RemoteServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null)) && (iin instanceof RemoteServiceCallback)) {
                return (RemoteServiceCallback) iin;
            }
            return new RemoteServiceCallbackProxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_onDataReceived: {
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the two readInt calls consume the
                    // ints in the order the proxy wrote them, followed by the array.
                    this.onDataReceived(data.readInt(), data.readInt(), data
                            .createByteArray());
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onStatusChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onStatusChanged(data.readInt(), data.readInt(), data
                            .readInt());
                    reply.writeNoException();
                    return true;
                }

            }
            // Unhandled codes fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }

    void onDataReceived(int arg0, int arg1, byte[] arg2) throws RemoteException;

    void onStatusChanged(int arg0, int arg1, int arg2) throws RemoteException;
}
