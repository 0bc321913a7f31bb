/*
 * Defines a binder interface for reading and setting named properties, injecting key events, and
 * reporting a version and a component name, with a stub base class for the service side and a
 * private proxy for callers. Each of the eight methods has its own transaction code from 1 to 8.
 * The proxy writes the descriptor token and the arguments in order; the stub's onTransact checks
 * the token, reads the arguments in that same order, calls the implementing method and writes the
 * result. asInterface returns the in-process object that the stub constructor registers, when
 * there is one, otherwise a proxy. When the remote side reports that it did not handle a code and
 * a default implementation is set, the proxy sends the call there instead.
 */
package com.symbol.mxmf.proxyframework;

import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.KeyEvent;

public interface PrivApi extends IInterface {
    ComponentName getComponent() throws RemoteException;

    int getIntProperty(String attribute) throws RemoteException;

    String getProperty(String attribute) throws RemoteException;

    String getPropertyOrDefault(String attribute, String defaultValue)
            throws RemoteException;

    String getVersion() throws RemoteException;

    void injectKeyEvents(KeyEvent[] keyEvents) throws RemoteException;

    String lookupProperty(String attribute) throws RemoteException;

    void setBooleanProperty(String attribute, boolean value)
            throws RemoteException;
    
    public static abstract class PrivApiStub extends Binder
        implements PrivApi {
        
        public PrivApiStub() {
            // Registers this object under the descriptor, so asInterface returns it to in-process
            // callers rather than a proxy.
            attachInterface(this, "com.symbol.mxmf.proxyframework.IZebraPrivAPI");
        }
        
        /**
         * Returns null for a null binder, the local PrivApi when the binder was created in this
         * process, and otherwise a proxy that sends calls across processes.
         */
        public static PrivApi asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface("com.symbol.mxmf.proxyframework.IZebraPrivAPI");
            if (iInterface != null && (iInterface instanceof PrivApi)) {
                return (PrivApi) iInterface;
            }
            return new PrivApiProxy(iBinder);
        }
        
        /**
         * The fallback target every proxy method uses when transact returns false; it stays null
         * until something assigns PrivApiProxy.sDefaultImpl.
         */
        public static PrivApi getDefaultImpl() {
            return PrivApiProxy.sDefaultImpl;
        }
        
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each code must match the one its proxy method sends, from 1 for getProperty to 8 for
            // lookupProperty, and each case must read arguments in the order the proxy wrote them.
            switch (code) {
                // interface transaction, answered with the descriptor
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.symbol.mxmf.proxyframework.IZebraPrivAPI");
                    return true;
                case 1:
                    // enforceInterface throws a SecurityException if the caller's token does not
                    // match this descriptor, so no method runs for a mismatched interface.
                    data.enforceInterface("com.symbol.mxmf.proxyframework.IZebraPrivAPI");
                    String getProperty = getProperty(data.readString());
                    reply.writeNoException();
                    reply.writeString(getProperty);
                    return true;
                case 2:
                    data.enforceInterface("com.symbol.mxmf.proxyframework.IZebraPrivAPI");
                    // The two strings come in the order the proxy wrote them: property name first,
                    // default value second.
                    String getPropertyOrDefault = getPropertyOrDefault(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeString(getPropertyOrDefault);
                    return true;
                case 3:
                    data.enforceInterface("com.symbol.mxmf.proxyframework.IZebraPrivAPI");
                    // Rebuilds the array written by writeTypedArray in the proxy; a null array
                    // arrives back as null.
                    injectKeyEvents(data.createTypedArray(KeyEvent.CREATOR));
                    reply.writeNoException();
                    return true;
                case 4:
                    data.enforceInterface("com.symbol.mxmf.proxyframework.IZebraPrivAPI");
                    // The boolean comes as an int; any non-zero value means true.
                    setBooleanProperty(data.readString(), data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case 5:
                    data.enforceInterface("com.symbol.mxmf.proxyframework.IZebraPrivAPI");
                    int intProperty = getIntProperty(data.readString());
                    reply.writeNoException();
                    reply.writeInt(intProperty);
                    return true;
                case 6:
                    data.enforceInterface("com.symbol.mxmf.proxyframework.IZebraPrivAPI");
                    String version = getVersion();
                    reply.writeNoException();
                    reply.writeString(version);
                    return true;
                case 7:
                    data.enforceInterface("com.symbol.mxmf.proxyframework.IZebraPrivAPI");
                    ComponentName componentName = getComponent();
                    reply.writeNoException();
                    // A null component is sent as a single 0; otherwise a 1 comes first, then the
                    // component itself, so the proxy can tell the two apart.
                    if (componentName != null) {
                        reply.writeInt(1);
                        // Flag 1 is Parcelable's write-return-value flag, used because this object
                        // is a return value.
                        componentName.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case 8:
                    data.enforceInterface("com.symbol.mxmf.proxyframework.IZebraPrivAPI");
                    String lookupProperty = lookupProperty(data.readString());
                    reply.writeNoException();
                    reply.writeString(lookupProperty);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
        
        private static class PrivApiProxy implements PrivApi {
            private IBinder remote;
            /**
             * Starts as null; while it is null, the fallback in each proxy method is skipped and
             * the reply is read as usual.
             */
            public static PrivApi sDefaultImpl;
            
            PrivApiProxy(IBinder iBinder) {
                remote = iBinder;
            }
            
            @Override
            public IBinder asBinder() {
                return remote;
            }
            
            @Override
            public String getVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    String readString;
                    data.writeInterfaceToken("com.symbol.mxmf.proxyframework.IZebraPrivAPI");
                    // transact returns false when the remote side did not handle the code; only
                    // then, and only if a default implementation exists, the call goes there
                    // instead of reading the reply.
                    if (!remote.transact(6, data, reply, 0) && PrivApiStub.getDefaultImpl() !=  null) {
                        readString = PrivApiStub.getDefaultImpl().getVersion();
                        return readString;
                    }
                    // Rethrows any exception the service reported before the reply value is read.
                    reply.readException();
                    readString = reply.readString();
                    return readString;
                } finally {
                    // Runs on every path, including the early fallback return and exceptions, so
                    // both pooled parcels are always returned.
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public String getProperty(String propertyName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    String readString;
                    data.writeInterfaceToken("com.symbol.mxmf.proxyframework.IZebraPrivAPI");
                    // Argument order here must match the reads in the matching onTransact case.
                    data.writeString(propertyName);
                    if (!remote.transact(1, data, reply, 0) && PrivApiStub.getDefaultImpl() !=  null) {
                        readString = PrivApiStub.getDefaultImpl().getProperty(propertyName);
                        return readString;
                    }
                    reply.readException();
                    readString = reply.readString();
                    return readString;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public String getPropertyOrDefault(String propertyName, String defaultVal) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    String readString;
                    data.writeInterfaceToken("com.symbol.mxmf.proxyframework.IZebraPrivAPI");
                    data.writeString(propertyName);
                    data.writeString(defaultVal);
                    if (!remote.transact(2, data, reply, 0) && PrivApiStub.getDefaultImpl() !=  null) {
                        readString = PrivApiStub.getDefaultImpl().getPropertyOrDefault(propertyName, defaultVal);
                        return readString;
                    }
                    reply.readException();
                    readString = reply.readString();
                    return readString;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public void setBooleanProperty(String propertyName, boolean value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.symbol.mxmf.proxyframework.IZebraPrivAPI");
                    data.writeString(propertyName);
                    // Encodes true as 1 and false as 0, the form onTransact decodes with readInt()
                    // != 0.
                    data.writeInt(value ? 1 : 0);
                    if (!remote.transact(4, data, reply, 0) && PrivApiStub.getDefaultImpl() !=  null) {
                        PrivApiStub.getDefaultImpl().setBooleanProperty(propertyName, value);
                        return;
                    }
                    // There is no return value, but this still surfaces any exception the service
                    // reported.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public void injectKeyEvents(KeyEvent[] keyEvents) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.symbol.mxmf.proxyframework.IZebraPrivAPI");
                    // Flags 0 writes the events as plain values; the stub rebuilds them with
                    // KeyEvent.CREATOR.
                    data.writeTypedArray(keyEvents, 0);
                    if (!remote.transact(3, data, reply, 0) && PrivApiStub.getDefaultImpl() !=  null) {
                        PrivApiStub.getDefaultImpl().injectKeyEvents(keyEvents);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public int getIntProperty(String propertyName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    int readInt;
                    data.writeInterfaceToken("com.symbol.mxmf.proxyframework.IZebraPrivAPI");
                    data.writeString(propertyName);
                    if (!remote.transact(5, data, reply, 0) && PrivApiStub.getDefaultImpl() !=  null) {
                        readInt = PrivApiStub.getDefaultImpl().getIntProperty(propertyName);
                        return readInt;
                    }
                    reply.readException();
                    readInt = reply.readInt();
                    return readInt;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public ComponentName getComponent() throws RemoteException {
                ComponentName componentName;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.symbol.mxmf.proxyframework.IZebraPrivAPI");
                    if (!remote.transact(7, data, reply, 0) && PrivApiStub.getDefaultImpl() !=  null) {
                        componentName = PrivApiStub.getDefaultImpl().getComponent();
                        return componentName;
                    }
                    reply.readException();
                    // Reads the presence marker written by onTransact: 0 means the service
                    // returned null, any other value means a component follows.
                    if (reply.readInt() != 0) {
                        componentName = ComponentName.CREATOR.createFromParcel(reply);
                    } else {
                        componentName = null;
                    }
                    return componentName;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public String lookupProperty(String propertyName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    String readString;
                    data.writeInterfaceToken("com.symbol.mxmf.proxyframework.IZebraPrivAPI");
                    data.writeString(propertyName);
                    // Same fallback rule as the other methods: used only when transact returns
                    // false and a default implementation is set.
                    if (!remote.transact(8, data, reply, 0) && PrivApiStub.getDefaultImpl() !=  null) {
                        readString = PrivApiStub.getDefaultImpl().lookupProperty(propertyName);
                        return readString;
                    }
                    reply.readException();
                    readString = reply.readString();
                    return readString;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
