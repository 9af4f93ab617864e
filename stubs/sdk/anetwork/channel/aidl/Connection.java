// Stand-in for the ANet network SDK's Connection (not served here): the connection RemoteNetwork hands out, an AIDL
// interface. RemoteNetwork only passes it as a binder (asBinder) and gets it back with Stub.asInterface, so it has
// no methods of its own.
package anetwork.channel.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface Connection extends IInterface {

    abstract class Stub extends Binder implements Connection {

        private static final String DESCRIPTOR = "anetwork.channel.aidl.Connection";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static Connection asInterface(final IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof Connection) return (Connection) local;
            return new Connection() {
                @Override
                public IBinder asBinder() {
                    return obj;
                }
            };
        }
    }
}
