/*
 * Binder glue for a service that reads and writes numbered NvRAM files. Callers turn an IBinder
 * into an NvRAMAgent with asInterface. A Stub in the same process is returned as is; otherwise a
 * Proxy packs each call into a Parcel and transacts on the remote binder. The service side extends
 * Stub, whose onTransact unpacks incoming calls and runs its own readFile and writeFile. Proxy and
 * onTransact must agree on the codes and on the field order: interface token, file id, then the
 * byte array.
 */
package com.velrolia.midtest;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of the device's "NvRAMAgent" service, which reads and writes NvRAM files by number,
 * in the form an AIDL interface compiles to.
 */
public interface NvRAMAgent extends IInterface {

    byte[] readFile(int file_lid) throws RemoteException;

    int writeFile(int file_lid, byte[] buff) throws RemoteException;

    public static abstract class Stub extends Binder implements NvRAMAgent {
        private static final String DESCRIPTOR = "com.velrolia.midtest.NvRAMAgent";
        /**
         * The two codes are consecutive from FIRST_CALL_TRANSACTION. Proxy and onTransact both use
         * them, so renumbering either one breaks the other side.
         */
        static final int TRANSACTION_readFile = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_writeFile = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null. queryLocalInterface finds the Stub only when it lives in this process,
         * and then calls skip Parcel marshalling.
         */
        public static NvRAMAgent asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof NvRAMAgent) {
                return (NvRAMAgent) iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
            case TRANSACTION_readFile: {
                // Rejects a Parcel whose token is not DESCRIPTOR; Proxy writes that token first
                // with writeInterfaceToken.
                data.enforceInterface(DESCRIPTOR);
                byte[] result = readFile(data.readInt());
                reply.writeNoException();
                reply.writeByteArray(result);
                return true;
            }
            case TRANSACTION_writeFile: {
                data.enforceInterface(DESCRIPTOR);
                int lid = data.readInt();
                // The id is read before the array, in the order Proxy.writeFile wrote them.
                int result = writeFile(lid, data.createByteArray());
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }
            }
            // Codes other than the two above go to Binder, which handles its own system
            // transactions.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements NvRAMAgent {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public byte[] readFile(int file_lid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(file_lid);
                    mRemote.transact(TRANSACTION_readFile, data, reply, 0);
                    // Rethrows an exception written by the service side; writeNoException in
                    // onTransact writes the marker this reads before the payload.
                    reply.readException();
                    return reply.createByteArray();
                } finally {
                    // Both Parcels come from the pool and are recycled on every path, including
                    // when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            public int writeFile(int file_lid, byte[] buff) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(file_lid);
                    data.writeByteArray(buff);
                    mRemote.transact(TRANSACTION_writeFile, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
