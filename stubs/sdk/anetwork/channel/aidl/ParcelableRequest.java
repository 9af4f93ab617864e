// Stand-in for the ANet network SDK's ParcelableRequest (not served here): the request RemoteNetwork sends. RemoteNetwork
// (an AIDL stub) only writes it to a Parcel and reads it back through CREATOR, and reads nothing in it, so it
// carries nothing.
package anetwork.channel.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableRequest implements Parcelable {

    public static final Creator<ParcelableRequest> CREATOR = new Creator<ParcelableRequest>() {
        @Override
        public ParcelableRequest createFromParcel(Parcel in) {
            return new ParcelableRequest();
        }

        @Override
        public ParcelableRequest[] newArray(int size) {
            return new ParcelableRequest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
