/*
 * Defines a two-call binder interface for reading and setting one enabled flag in a daemon
 * service. BleDaemonServiceStub.asInterface returns the local stub or a proxy. The proxy writes
 * the interface token, encodes the flag as the int 1 or 0, and waits for the reply. The stub's
 * onTransact checks the token, calls isDaemonEnabled or setDaemonEnabled on the implementation,
 * and writes the exception header before any result.
 */
package com.obdarel.wearable.smartband2.ble;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract of DaemonService, the keep-alive service: a binder that turns the daemon's
 * rebinding on or off. CoreService, CloudService and BleCmdService bind to it and enable it.
 * Written like common/RemoteService.
 */
public interface BleDaemonService extends IInterface {

    abstract class BleDaemonServiceStub extends Binder implements BleDaemonService {

        private static class BleDaemonServiceProxy implements BleDaemonService {

            private IBinder remote;

            BleDaemonServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            public boolean isDaemonEnabled() throws RemoteException {
                // Both parcels are obtained before the try, so the finally can recycle them on
                // every path. The int is read before the finally runs, so the returned value is
                // taken before the reply is recycled.
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(BleDaemonServiceStub.TRANSACTION_isDaemonEnabled, data, reply, 0);
                    // Throws any exception the service recorded before the flag is read; after
                    // that, any nonzero int reads as true.
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void setDaemonEnabled(boolean enabled) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The flag travels as 1 or 0, and the stub reads any nonzero int as true.
                    data.writeInt(enabled ? 1 : 0);
                    remote.transact(BleDaemonServiceStub.TRANSACTION_setDaemonEnabled, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        private static final String DESCRIPTOR = "com.obdarel.wearable.smartband2.ble.BleDaemonService";

        /**
         * The codes are sequential from FIRST_CALL_TRANSACTION. The proxy and the stub share these
         * constants, so changing one changes both, but only for code built together.
         */
        static final int TRANSACTION_isDaemonEnabled = (IBinder.FIRST_CALL_TRANSACTION + 0);

        static final int TRANSACTION_setDaemonEnabled = (IBinder.FIRST_CALL_TRANSACTION + 1);

        public BleDaemonServiceStub() {
            // Attaching under the descriptor lets asInterface return this object directly to
            // callers in the same process, with no parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null in, null out. A same-process binder is returned as the local object and called
         * directly; any other is wrapped in a proxy.
         */
        public static BleDaemonService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null)) && (iin instanceof BleDaemonService)) {
                return (BleDaemonService) iin;
            }
            return new BleDaemonServiceProxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // The framework's descriptor query carries no token, so it is answered before any
                // check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_isDaemonEnabled: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isDaemonEnabled();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setDaemonEnabled: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the single int the proxy wrote after the token.
                    this.setDaemonEnabled(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }

    /**
     * Called on a binder thread when invoked from another process, so the flag an implementation
     * keeps is read and written from threads other than its main one.
     */
    boolean isDaemonEnabled() throws RemoteException;

    void setDaemonEnabled(boolean enabled) throws RemoteException;
}
