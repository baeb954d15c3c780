/*
 * Binder interface for the ID service's single getOaid call. IdServiceStub is the service side,
 * and asInterface gives callers either the in-process object or a Proxy that marshals the call.
 * Proxy and onTransact must agree on order: the interface token first, and in the reply an
 * exception marker followed by the string.
 */
package oaid.aidl.huawei.identifier;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder interface of Huawei's ID service: one call, getOaid.
 */
public interface IdService extends IInterface {
    String getOaid() throws RemoteException;

    abstract class IdServiceStub extends Binder implements IdService {
        private static final String DESCRIPTOR = "com.uodis.opendevice.aidl.OpenDeviceIdentifierService";
        /**
         * Both sides use the first user transaction code for getOaid.
         */
        static final int TRANSACTION_getOaid = IBinder.FIRST_CALL_TRANSACTION;

        public IdServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IdService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            // Within the same process, the local object is returned so calls skip marshalling.
            if (local instanceof IdService) {
                return (IdService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_getOaid) {
                // enforceInterface rejects a parcel whose token does not match DESCRIPTOR.
                data.enforceInterface(DESCRIPTOR);
                String oaid = getOaid();
                // The no-exception marker must come before the result, because Proxy reads it
                // first.
                reply.writeNoException();
                reply.writeString(oaid);
                return true;
            }
            // Other codes, including the system's interface queries, are handled by Binder.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IdService {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String getOaid() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes this a synchronous call: the calling thread blocks until the
                    // service replies.
                    remote.transact(TRANSACTION_getOaid, data, reply, 0);
                    // readException rethrows an exception the service wrote in place of a result.
                    reply.readException();
                    return reply.readString();
                } finally {
                    // Both parcels are recycled even when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
