// Stand-in for the ANet network SDK's ParcelableFuture (not served here): the future RemoteNetwork's asynchronous call returns, an AIDL
// interface. RemoteNetwork only passes it as a binder (asBinder) and gets it back with Stub.asInterface, so it has
// no methods of its own.
package anetwork.channel.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface ParcelableFuture extends IInterface {

    abstract class Stub extends Binder implements ParcelableFuture {

        private static final String DESCRIPTOR = "anetwork.channel.aidl.ParcelableFuture";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static ParcelableFuture asInterface(final IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ParcelableFuture) return (ParcelableFuture) local;
            return new ParcelableFuture() {
                @Override
                public IBinder asBinder() {
                    return obj;
                }
            };
        }
    }
}
