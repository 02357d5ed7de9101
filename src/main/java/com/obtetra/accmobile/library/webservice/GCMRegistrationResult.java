package com.obtetra.accmobile.library.webservice;

import android.os.Parcel;
import android.os.Parcelable;

import com.obtetra.accmobile.library.common.PushProvider;

/**
 * Class that contains the GCM registration information.
 */
public class GCMRegistrationResult implements Parcelable {
    private NetworkError m_error;
    private boolean m_bIsRegistering;
    private PushProvider m_pushProvider;

    public GCMRegistrationResult(PushProvider pushProvider, boolean bIsRegistering, NetworkError error) {
        m_pushProvider = pushProvider;
        m_bIsRegistering = bIsRegistering;
        m_error = error;
    }

    /**
     * The read order must mirror writeToParcel exactly: the flag byte, then the provider, then the
     * error. Otherwise the fields are read from the wrong positions.
     */
    public GCMRegistrationResult(Parcel in) {
        // Any nonzero byte reads as true, matching the 1/0 written below.
        m_bIsRegistering = in.readByte() != 0;
        // Explicit class loaders let the nested Parcelables be recreated in another component.
        // Either value may come back null if null was written.
        m_pushProvider = in.readParcelable(PushProvider.class.getClassLoader());
        m_error = in.readParcelable(NetworkError.class.getClassLoader());
    }

    /**
     * Create from parcel helper
     */
    public static final Creator<GCMRegistrationResult> CREATOR = new Creator<GCMRegistrationResult>() {
        @Override
        public GCMRegistrationResult createFromParcel(Parcel in) {
            return new GCMRegistrationResult(in);
        }

        @Override
        public GCMRegistrationResult[] newArray(int size) {
            return new GCMRegistrationResult[size];
        }
    };

    /**
     * Describe the contents of the GCMRegistrationResult as a parcel
     *
     * @return Integer to describe the contents
     */
    @Override
    public int describeContents() {
        // Zero declares that no file descriptors are carried.
        return 0;
    }

    /**
     * Write the GCMRegistrationResult object to a parcel object for broadcasting between
     * Intents
     *
     * @param dest  : parcel object that this result will be written to
     * @param flags : flags can be 0 or a combination of parceable.parcelable_write_return value
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel has no boolean writer, so the flag is stored as one byte.
        dest.writeByte((byte) (m_bIsRegistering ? 1 : 0));
        // A null provider or error is written as a null marker and read back as null.
        dest.writeParcelable(m_pushProvider, flags);
        dest.writeParcelable(m_error, flags);
    }

    /**
     * Gets the associated error if the registration was not successful.
     *
     * @return The error associated with the registration result.
     */
    public NetworkError getError() {
        return m_error;
    }

    /**
     * Gets the associated push provider for the registration result.
     *
     * @return The push provider associated with the registration result.
     */
    public PushProvider getPushProvider() {
        return m_pushProvider;
    }

    /**
     * Specifies whether this is a registration result, or an unregistration result.
     *
     * @return Returns true if this is a registration result, or false if an
     * unregistration result.
     */
    public boolean isRegistering() {
        return m_bIsRegistering;
    }
}
