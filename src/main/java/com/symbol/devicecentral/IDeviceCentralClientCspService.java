package com.symbol.devicecentral;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface with a single call, setDcConfig, taking two strings.
 */
public interface IDeviceCentralClientCspService extends IInterface {
    /**
     * Binder stub that dispatches incoming transactions to setDcConfig().
     */
    public static abstract class Stub extends Binder implements IDeviceCentralClientCspService {

        public Stub() {
            // Registers this object under the descriptor, so in-process callers get it directly
            // rather than a proxy.
            this.attachInterface( this, "com.symbol.devicecentral.IDeviceCentralClientCspService" );
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact( int code, Parcel data, Parcel reply, int flags ) throws RemoteException {

            switch( code ) {
                case INTERFACE_TRANSACTION: {
                    // Answers interface queries with the same descriptor string.
                    reply.writeString( "com.symbol.devicecentral.IDeviceCentralClientCspService" );
                    return true;
                }
                case TRANSACTION_setDcConfig: {
                    // Rejects parcels written for another interface. The two strings must be read
                    // in the order the caller wrote them: setting name, then value.
                    data.enforceInterface( "com.symbol.devicecentral.IDeviceCentralClientCspService" );
                    String settingName = data.readString();
                    String value = data.readString();
                    this.setDcConfig( settingName, value );
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact( code, data, reply, flags );
        }

        /**
         * The only call code; callers must send this same value.
         */
        static final int TRANSACTION_setDcConfig = IBinder.FIRST_CALL_TRANSACTION;
    }

    public void setDcConfig( String settingName, String value );
}
