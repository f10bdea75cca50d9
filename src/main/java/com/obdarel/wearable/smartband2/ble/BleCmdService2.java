/*
 * Defines the binder interface for querying and controlling the command service across processes.
 * A client turns the service's IBinder into this interface with BleCmdServiceStub.asInterface,
 * getting either the local stub or a proxy. Each proxy method writes the interface token, sends
 * one transaction code and, for getters, reads one int back. The stub's onTransact decodes that
 * code and answers by calling the abstract methods a service implements. Booleans travel as the
 * ints 1 or 0, and callbacks travel as binders that the stub side wraps again through
 * CmdCallbackStub.asInterface.
 */
package com.obdarel.wearable.smartband2.ble;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract of BleCmdService: its connection state, its state flags, the state callbacks
 * (CmdCallback) of bound clients, and a stop request. Written like common/RemoteService; both
 * sides must agree on the descriptor and the transaction codes below.
 */
public interface BleCmdService2 extends IInterface {

    abstract class BleCmdServiceStub extends Binder implements BleCmdService2 {

        private static class BleCmdServiceProxy implements BleCmdService2 {

            /**
             * The service's binder. Every call is a synchronous transaction on it (flags 0), so
             * the caller's thread waits until the service answers.
             */
            private IBinder remote;

            BleCmdServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            /**
             * Sends data under the code and returns the reply, positioned after the exception
             * header. The data parcel is recycled here in every case. The reply is recycled here
             * only when the call throws; otherwise the caller owns it, and each method below
             * recycles it in a finally or by chaining recycle().
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                final Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    // Rethrows an exception the service side recorded in the reply. This must run
                    // before any result is read, because the stub writes the exception header
                    // ahead of the result.
                    reply.readException();
                } catch (RemoteException e) {
                    reply.recycle();
                    throw e;
                } catch (RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
                return reply;
            }

            /**
             * Every transaction starts with the interface token, which the stub checks with
             * enforceInterface before reading anything else.
             */
            private Parcel start() {
                final Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            public int getState() throws RemoteException {
                // The int comes back exactly as the implementation's getState returned it; this
                // proxy does not interpret it.
                Parcel reply = call(BleCmdServiceStub.TRANSACTION_getState, start());
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            public boolean isRunning() throws RemoteException {
                Parcel reply = call(BleCmdServiceStub.TRANSACTION_isRunning, start());
                try {
                    // Any nonzero int counts as true; the stub writes 1 or 0.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            public boolean isConnected() throws RemoteException {
                Parcel reply = call(BleCmdServiceStub.TRANSACTION_isConnected, start());
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            public void registerCallback(CmdCallback callback) throws RemoteException {
                Parcel data = start();
                // A null callback is sent as a null binder, and the stub's asInterface turns it
                // back into null, so the implementation receives null.
                data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                // No result is expected, so the reply is recycled at once after readException has
                // checked for a remote failure.
                call(BleCmdServiceStub.TRANSACTION_registerCallback, data).recycle();
            }

            public void unregisterCallback(CmdCallback callback) throws RemoteException {
                Parcel data = start();
                data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                // The callback's binder is sent exactly as registerCallback sends it.
                call(BleCmdServiceStub.TRANSACTION_unregisterCallback, data).recycle();
            }

            public void stopService() throws RemoteException {
                call(BleCmdServiceStub.TRANSACTION_stopService, start()).recycle();
            }
        }

        private static final String DESCRIPTOR = "com.obdarel.wearable.smartband2.ble.BleCmdService2";

        /**
         * The codes count up from FIRST_CALL_TRANSACTION in declaration order. Inserting a code in
         * the middle renumbers every code after it, so a client and a service built apart would
         * then dispatch to the wrong method.
         */
        static final int TRANSACTION_getState = (IBinder.FIRST_CALL_TRANSACTION + 0);

        static final int TRANSACTION_isRunning = (IBinder.FIRST_CALL_TRANSACTION + 1);

        static final int TRANSACTION_isConnected = (IBinder.FIRST_CALL_TRANSACTION + 2);

        static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 3);

        static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 4);

        static final int TRANSACTION_stopService = (IBinder.FIRST_CALL_TRANSACTION + 5);

        public BleCmdServiceStub() {
            // Registers this object under the descriptor. This is what lets queryLocalInterface in
            // asInterface find the object when client and service share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null in, null out. A same-process binder is returned as the local object and called
         * directly; any other is wrapped in a proxy.
         */
        public static BleCmdService2 asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local interface that is not a BleCmdService2 falls through to the proxy.
            if (((iin != null)) && (iin instanceof BleCmdService2)) {
                return (BleCmdService2) iin;
            }
            return new BleCmdServiceProxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query without checking a token, since that
                // transaction carries none.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getState: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getState();
                    // writeNoException must come before the result, because the proxy reads the
                    // exception header first.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_isRunning: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isRunning();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isConnected: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isConnected();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // The incoming binder is wrapped again. A callback from this process comes
                    // back as its own object, and one from another process as a proxy.
                    this.registerCallback(CmdCallback.CmdCallbackStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    this.unregisterCallback(CmdCallback.CmdCallbackStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopService: {
                    data.enforceInterface(DESCRIPTOR);
                    this.stopService();
                    reply.writeNoException();
                    return true;
                }
            }
            // Any other code goes to Binder's default handling, which serves the framework's own
            // codes and reports unknown ones as unhandled.
            return super.onTransact(code, data, reply, flags);
        }
    }

    /**
     * Implemented by the service. When called from another process, it runs on a binder thread of
     * the service's process, not on its main thread.
     */
    int getState() throws RemoteException;

    boolean isRunning() throws RemoteException;

    boolean isConnected() throws RemoteException;

    void registerCallback(CmdCallback callback) throws RemoteException;

    void unregisterCallback(CmdCallback callback) throws RemoteException;

    void stopService() throws RemoteException;
}
