/*
 * Marshals the one phrase-pop call across processes. Proxy writes the interface token, the
 * callback's binder and the two rects into a parcel and sends it as transaction 1. Stub.onTransact
 * checks the token, reads the same values in the same order and passes them to its own
 * showPhrasePop.
 */
package miuix.textaction;

import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the phrase service. It shows the service's phrase pop next to a content rect
 * inside a window frame and reports back through the callback. The call is one-way.
 */
public interface IPhraseInterface extends IInterface {
    void showPhrasePop(IPhrasePopCallback callback, Rect contentRectOnScreen, Rect windowFrame)
            throws RemoteException;

    abstract class Stub extends Binder implements IPhraseInterface {
        private static final String DESCRIPTOR = "miuix.textaction.IPhraseInterface";
        /**
         * Proxy and Stub must use the same code, or the call falls through to Binder's default
         * handling.
         */
        static final int TRANSACTION_showPhrasePop = 1;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface find this stub in its own
            // process, which is what asInterface relies on to skip the Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null in gives null out. An in-process binder is returned directly; any other binder is
         * wrapped in a Proxy.
         */
        public static IPhraseInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (localInterface instanceof IPhraseInterface) {
                return (IPhraseInterface) localInterface;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers an interface query with the descriptor, so a caller can check which
                // interface the binder implements.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_showPhrasePop:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads must mirror the Proxy's write order: callback, then content rect, then
                    // window frame. Swapping two reads would swap the rects. A null callback
                    // arrives as a null binder and comes out as null.
                    IPhrasePopCallback callback = IPhrasePopCallback.Stub.asInterface(data.readStrongBinder());
                    Rect contentRect = data.readTypedObject(Rect.CREATOR);
                    Rect windowFrame = data.readTypedObject(Rect.CREATOR);
                    // No reply is written, as the Proxy sends the call one-way and passes no reply
                    // parcel.
                    showPhrasePop(callback, contentRect, windowFrame);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IPhraseInterface {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void showPhrasePop(IPhrasePopCallback callback, Rect contentRectOnScreen,
                                      Rect windowFrame) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    data.writeTypedObject(contentRectOnScreen, 0);
                    data.writeTypedObject(windowFrame, 0);
                    // With FLAG_ONEWAY and a null reply, transact returns without waiting for the
                    // service to run the call.
                    mRemote.transact(TRANSACTION_showPhrasePop, data, null, FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the parcel to the pool even when writing or
                    // transact throws.
                    data.recycle();
                }
            }
        }
    }
}
