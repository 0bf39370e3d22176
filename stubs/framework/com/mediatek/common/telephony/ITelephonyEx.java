// Stand-in for the vendor's "phoneEx" service interface (com.mediatek.common.telephony.ITelephonyEx),
// in the form an AIDL interface compiles to; called members only. The service itself is the
// device's (stubs/host has the one registered here).
package com.mediatek.common.telephony;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITelephonyEx extends IInterface {
    String getSerialNumber() throws RemoteException;

    /** Whether the SIM slot simId holds a card. */
    boolean hasIccCard(int simId) throws RemoteException;

    abstract class Stub extends Binder implements ITelephonyEx {
        private static final String DESCRIPTOR = "com.mediatek.common.telephony.ITelephonyEx";
        static final int TRANSACTION_getSerialNumber = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_hasIccCard = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITelephonyEx asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ITelephonyEx) {
                return (ITelephonyEx) local;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_getSerialNumber) {
                data.enforceInterface(DESCRIPTOR);
                String result = getSerialNumber();
                reply.writeNoException();
                reply.writeString(result);
                return true;
            }
            if (code == TRANSACTION_hasIccCard) {
                data.enforceInterface(DESCRIPTOR);
                boolean result = hasIccCard(data.readInt());
                reply.writeNoException();
                reply.writeInt(result ? 1 : 0);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ITelephonyEx {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getSerialNumber() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getSerialNumber, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean hasIccCard(int simId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(simId);
                    mRemote.transact(TRANSACTION_hasIccCard, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
