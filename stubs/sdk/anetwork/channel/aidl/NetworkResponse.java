// Stand-in for the ANet network SDK's NetworkResponse (not served here): the response RemoteNetwork's synchronous call returns. RemoteNetwork
// (an AIDL stub) only writes it to a Parcel and reads it back through CREATOR, and reads nothing in it, so it
// carries nothing.
package anetwork.channel.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class NetworkResponse implements Parcelable {

    public static final Creator<NetworkResponse> CREATOR = new Creator<NetworkResponse>() {
        @Override
        public NetworkResponse createFromParcel(Parcel in) {
            return new NetworkResponse();
        }

        @Override
        public NetworkResponse[] newArray(int size) {
            return new NetworkResponse[size];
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
