/*
 * Error code and message that can be passed between Android components inside a Parcel.
 */
package com.obtetra.accmobile.library.webservice;

import android.os.Parcel;
import android.os.Parcelable;

public class NetworkError implements Parcelable {
    private int m_code;
    private String m_message;

    NetworkError(int code, String message) {
        m_code = code;
        m_message = message;
    }

    /**
     * Reads the fields in the order writeToParcel writes them, code then message; the two methods
     * must stay in step.
     */
    NetworkError(Parcel in) {
        m_code = in.readInt();
        m_message = in.readString();
    }

    /**
     * Android uses this creator to rebuild NetworkError instances and arrays from a parcel.
     */
    public static final Creator<NetworkError> CREATOR = new Creator<NetworkError>() {
        @Override
        public NetworkError createFromParcel(Parcel in) {
            return new NetworkError(in);
        }

        @Override
        public NetworkError[] newArray(int size) {
            return new NetworkError[size];
        }
    };

    public int getCode() {
        return m_code;
    }

    public String getMessage() {
        return m_message;
    }

    @Override
    public int describeContents() {
        // 0 means the parceled form holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(m_code);
        dest.writeString(m_message);

    }
}
