// Stand-in for the ANet network SDK's ParcelableNetworkListener (not served here): the listener RemoteNetwork's asynchronous call is given, an AIDL
// interface. RemoteNetwork only passes it as a binder (asBinder) and gets it back with Stub.asInterface, so it has
// no methods of its own.
package anetwork.channel.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface ParcelableNetworkListener extends IInterface {

    abstract class Stub extends Binder implements ParcelableNetworkListener {

        private static final String DESCRIPTOR = "anetwork.channel.aidl.ParcelableNetworkListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static ParcelableNetworkListener asInterface(final IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ParcelableNetworkListener) return (ParcelableNetworkListener) local;
            return new ParcelableNetworkListener() {
                @Override
                public IBinder asBinder() {
                    return obj;
                }
            };
        }
    }
}
