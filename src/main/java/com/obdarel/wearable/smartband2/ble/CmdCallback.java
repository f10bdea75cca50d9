/*
 * Defines the callback binder interface through which the command service pushes events back to a
 * client: an int code, a string message, a completion signal, and a notice made of two strings and
 * an int. The client subclasses CmdCallbackStub and hands its binder to the service. The service
 * side gets a proxy through asInterface, and each proxy method sends one synchronous transaction.
 * The client's onTransact decodes that transaction in the same field order and passes it to the
 * matching abstract method.
 */
package com.obdarel.wearable.smartband2.ble;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Reverse channel through which BleCmdService reports to its bound clients: the connection state
 * code, a message (the device address), the end of the service and a scan notice. Written like
 * common/RemoteServiceCallback; both sides must agree on the descriptor and the codes below.
 */
public interface CmdCallback extends IInterface {

    abstract class CmdCallbackStub extends Binder implements CmdCallback {

        private static class CmdCallbackProxy implements CmdCallback {

            /**
             * The client's binder. Each call blocks the calling service thread until the client's
             * method returns, and throws RemoteException if the client process has died.
             */
            private IBinder remote;

            CmdCallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            /**
             * Each method obtains its own data and reply parcels and recycles both in the finally,
             * whether or not the transaction throws.
             */
            public void onCode(int code) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(code);
                    remote.transact(CmdCallbackStub.TRANSACTION_onCode, data, reply, 0);
                    // Surfaces an exception raised by the client's onCode. There is no result to
                    // read, so this is the reply's only use.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onMessage(String msg) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null message is written as a null string, which readString in onTransact
                    // returns as null.
                    data.writeString(msg);
                    remote.transact(CmdCallbackStub.TRANSACTION_onMessage, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onComplete() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Carries only the token; the call itself is the signal.
                    remote.transact(CmdCallbackStub.TRANSACTION_onComplete, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onNotify(String address, String event, int errorCode) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Two strings, then the int; onTransact reads them back in this order.
                    data.writeString(address);
                    data.writeString(event);
                    data.writeInt(errorCode);
                    remote.transact(CmdCallbackStub.TRANSACTION_onNotify, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        private static final String DESCRIPTOR = "com.obdarel.wearable.smartband2.ble.CmdCallback";

        /**
         * The codes count up from FIRST_CALL_TRANSACTION. onTransact dispatches on these same
         * constants, so within one build a method's proxy code and its stub case match.
         */
        static final int TRANSACTION_onCode = (IBinder.FIRST_CALL_TRANSACTION + 0);

        static final int TRANSACTION_onMessage = (IBinder.FIRST_CALL_TRANSACTION + 1);

        static final int TRANSACTION_onComplete = (IBinder.FIRST_CALL_TRANSACTION + 2);

        static final int TRANSACTION_onNotify = (IBinder.FIRST_CALL_TRANSACTION + 3);

        public CmdCallbackStub() {
            // Registering under the descriptor makes asInterface return this object unwrapped when
            // service and client share a process. The service then calls the client's methods
            // directly, on the service's own thread.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Same-process callbacks come back as the local object; remote ones are wrapped in a
         * proxy.
         */
        public static CmdCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null)) && (iin instanceof CmdCallback)) {
                return (CmdCallback) iin;
            }
            return new CmdCallbackProxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query, which carries no token to check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onCode: {
                    data.enforceInterface(DESCRIPTOR);
                    // Each case checks the token first. A parcel whose token names another
                    // interface is rejected with an exception before any argument is read.
                    this.onCode(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onMessage(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onComplete: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onComplete();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onNotify: {
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the two strings and then the int
                    // are read in the order the proxy wrote them.
                    this.onNotify(data.readString(), data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
            }
            // Any other code goes to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }

    /**
     * When the service is remote, this runs on a binder thread of the client's process, so an
     * implementation that updates UI must pass that work to the main thread.
     */
    void onCode(int code) throws RemoteException;

    void onMessage(String msg) throws RemoteException;

    void onComplete() throws RemoteException;

    void onNotify(String address, String event, int errorCode) throws RemoteException;
}
