/*
 * Binder interface through which one process tells another that a phrase was picked or a pop-up
 * closed. Stub is the receiving side: onTransact reads each call from a Parcel and dispatches it
 * to the subclass's methods. asInterface gives callers either the local Stub or a Proxy that
 * writes the same calls into Parcels. Both calls are one-way, so the sender does not wait and no
 * reply is read.
 */
package miuix.textaction;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPhrasePopCallback extends IInterface {
    void onPhraseSelected(String phrase) throws RemoteException;

    void onPopDismissed() throws RemoteException;

    abstract class Stub extends Binder implements IPhrasePopCallback {
        /**
         * Proxy writes this string as the interface token and onTransact checks it with
         * enforceInterface, so both sides must use the same value.
         */
        private static final String DESCRIPTOR = "miuix.textaction.IPhrasePopCallback";
        /**
         * Codes shared by Proxy and onTransact; changing one side alone would route calls to the
         * wrong method.
         */
        static final int TRANSACTION_onPhraseSelected = 1;
        static final int TRANSACTION_onPopDismissed = 2;

        /**
         * attachInterface lets queryLocalInterface return this object within the same process, so
         * asInterface skips the Proxy there.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPhrasePopCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            // A local object is returned as is, a remote binder is wrapped in a Proxy, and a null
            // binder yields null.
            if (localInterface != null && localInterface instanceof IPhrasePopCallback) {
                return (IPhrasePopCallback) localInterface;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            switch (code) {
                // A descriptor query is answered by writing the descriptor into reply.
                case INTERFACE_TRANSACTION /*1598968902*/:
                    reply.writeString(descriptor);
                    return true;
                case TRANSACTION_onPhraseSelected:
                    // The token is checked before the phrase is read, in the order Proxy wrote it;
                    // unknown codes fall through to Binder's own handling.
                    data.enforceInterface(descriptor);
                    String phrase = data.readString();
                    onPhraseSelected(phrase);
                    return true;
                case TRANSACTION_onPopDismissed:
                    data.enforceInterface(descriptor);
                    onPopDismissed();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IPhrasePopCallback {
            private IBinder mRemote;
            /**
             * Fallback used when transact reports failure; it is set once through setDefaultImpl.
             */
            public static IPhrasePopCallback sDefaultImpl;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onPhraseSelected(String phrase) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(phrase);
                    // FLAG_ONEWAY makes transact return without waiting for the receiver, so no
                    // reply Parcel is passed.
                    boolean status = mRemote.transact(Stub.TRANSACTION_onPhraseSelected, data, null, FLAG_ONEWAY);
                    // If transact returns false and a default implementation is registered, the
                    // same call is repeated on it locally.
                    if (status || Stub.getDefaultImpl() == null) {
                        return;
                    }
                    Stub.getDefaultImpl().onPhraseSelected(phrase);
                } finally {
                    // Recycling in finally returns the Parcel to the pool even when transact
                    // throws.
                    data.recycle();
                }
            }

            @Override
            public void onPopDismissed() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean status = mRemote.transact(Stub.TRANSACTION_onPopDismissed, data, null, FLAG_ONEWAY);
                    if (status || Stub.getDefaultImpl() == null) {
                        return;
                    }
                    Stub.getDefaultImpl().onPopDismissed();
                } finally {
                    data.recycle();
                }
            }
        }

        /**
         * A second registration throws once a value is stored; a null impl stores nothing and
         * returns false, so a later call may still set one.
         */
        public static boolean setDefaultImpl(IPhrasePopCallback impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IPhrasePopCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * No-op implementation whose asBinder returns null.
     */
    class Default implements IPhrasePopCallback {
        @Override
        public void onPhraseSelected(String phrase) throws RemoteException {
        }

        @Override
        public void onPopDismissed() throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
