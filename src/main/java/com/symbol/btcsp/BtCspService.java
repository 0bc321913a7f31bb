package com.symbol.btcsp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface sent under the descriptor
 * "com.symbol.mxmf.csp.devicecentralmgr.IDeviceCentralBTCspService", not under this Java name. The
 * proxy, asInterface and onTransact must all use the same string.
 */
public interface BtCspService extends IInterface {
    boolean setDeviceEnabled(boolean flag, String s) throws RemoteException;

    public static abstract class BtCspServiceStub extends Binder
            implements BtCspService {
        private static class BtCspServiceProxy implements BtCspService {
            private IBinder remote;

            BtCspServiceProxy(IBinder iBinder) {
                remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean setDeviceEnabled(boolean flag, String s) throws RemoteException {
                boolean flag1 = true;
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    int i;
                    // The token must equal the descriptor that the receiving onTransact enforces,
                    // or the call is rejected there.
                    parcel.writeInterfaceToken("com.symbol.mxmf.csp.devicecentralmgr.IDeviceCentralBTCspService");
                    if (flag) {
                        i = 1;
                    } else {
                        i = 0;
                    }
                    // The boolean goes as an int, 1 or 0, followed by the string. onTransact reads
                    // them back in that order.
                    parcel.writeInt(i);
                    parcel.writeString(s);
                    remote.transact(1, parcel, parcel1, 0);
                    // Any exception thrown remotely is rethrown here, before the result is read.
                    parcel1.readException();
                    i = parcel1.readInt();
                    // Any nonzero reply counts as true.
                    if (i == 0) {
                        flag1 = false;
                    }
                    return flag1;
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }
        }

        /**
         * In the same process this returns the local object itself. Otherwise it wraps the binder
         * in a proxy. A null binder gives null.
         */
        public static BtCspService asInterface(IBinder iBinder) {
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
        public boolean onTransact(int i, Parcel parcel, Parcel parcel1, int j) throws RemoteException {
            boolean flag = false;
            // 1598968902 is the interface transaction, answered with the descriptor
            if (i != 1598968902) {
            	if(i == 1) {
            		parcel.enforceInterface("com.symbol.mxmf.csp.devicecentralmgr.IDeviceCentralBTCspService");
            		flag = setDeviceEnabled(parcel.readInt() != 0, parcel.readString());
                    parcel1.writeNoException();
                    j = 0;
                    if (flag) { j = 1; }
                    parcel1.writeInt(j);
            		return true;
            	} else {
            		// Codes other than 1 and the interface transaction go to Binder's default
            		// handling.
            		return super.onTransact(i, parcel, parcel1, j);
            	}
            } else {
                parcel1.writeString("com.symbol.mxmf.csp.devicecentralmgr.IDeviceCentralBTCspService");
            }
            return true;
        }
    }

}
