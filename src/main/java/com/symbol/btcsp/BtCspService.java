/*
 * Defines a one-call binder interface that asks a service to enable or disable something on behalf
 * of a package name and returns whether that succeeded. asInterface turns a binder into a
 * BtCspService, wrapping a remote binder in the private proxy. The proxy writes the descriptor
 * token, the flag as an int and the package name, then sends transaction 1. The stub's onTransact
 * reads the same fields in the same order and writes back the subclass's answer as an int, so both
 * sides must keep that field order.
 */
package com.symbol.btcsp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface BtCspService extends IInterface {
    boolean setDeviceEnabled(boolean enabled, String packageName) throws RemoteException;

    public static abstract class BtCspServiceStub extends Binder
            implements BtCspService {
        private static class BtCspServiceProxy implements BtCspService {
            /**
             * Binder of the remote service; the call is sent through it, and asBinder returns it.
             */
            private IBinder remote;

            BtCspServiceProxy(IBinder iBinder) {
                remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean setDeviceEnabled(boolean enabled, String packageName) throws RemoteException {
                boolean result = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    int value;
                    // The token must match the descriptor that enforceInterface checks on the
                    // receiving side, or the call is rejected there.
                    data.writeInterfaceToken("com.symbol.mxmf.csp.devicecentralmgr.IDeviceCentralBTCspService");
                    if (enabled) {
                        value = 1;
                    } else {
                        value = 0;
                    }
                    // A boolean travels as an int, 1 for true and 0 for false, matching the
                    // readInt() != 0 test in onTransact.
                    data.writeInt(value);
                    data.writeString(packageName);
                    remote.transact(1, data, reply, 0);
                    // Rethrows any exception the service reported before the result int is read.
                    reply.readException();
                    value = reply.readInt();
                    // Only 0 maps to false; any other value, such as 1, leaves result true.
                    if (value == 0) {
                        result = false;
                    }
                    return result;
                } finally {
                    // Runs on success and on exceptions alike, so both pooled parcels are returned
                    // to the pool either way.
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public static BtCspService asInterface(IBinder iBinder) {
            // A null binder yields null rather than a proxy.
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface("com.symbol.mxmf.csp.devicecentralmgr.IDeviceCentralBTCspService");
            if (iInterface != null && (iInterface instanceof BtCspService)) {
                return (BtCspService) iInterface;
            }
            return new BtCspServiceProxy(iBinder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean result = false;
            // The interface transaction is answered with the descriptor
            if (code != INTERFACE_TRANSACTION) {
            	if(code == 1) {
            		data.enforceInterface("com.symbol.mxmf.csp.devicecentralmgr.IDeviceCentralBTCspService");
            		result = setDeviceEnabled(data.readInt() != 0, data.readString());
                    reply.writeNoException();
                    int value = 0;
                    if (result) { value = 1; }
                    reply.writeInt(value);
            		return true;
            	} else {
            		// Codes other than 1 and the interface transaction go to Binder's default
            		// handling.
            		return super.onTransact(code, data, reply, flags);
            	}
            } else {
                reply.writeString("com.symbol.mxmf.csp.devicecentralmgr.IDeviceCentralBTCspService");
            }
            return true;
        }
    }

}
