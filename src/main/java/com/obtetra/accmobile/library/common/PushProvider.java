/*
 * Holds the connection details for a push endpoint: host, port, credentials, session id, an
 * http/https flag and a built base URL. It can be filled from a Gateway, read back from a
 * JSONObject written by archive, or passed between Android components as a Parcelable. The Gateway
 * and JSON paths each compute validity from host, port and session id, while the parcel path
 * carries the stored validity byte as written. The JSON and parcel paths take the base URL as
 * stored rather than rebuilding it.
 */
package com.obtetra.accmobile.library.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.obtetra.accmobile.library.webservice.Gateway;

import org.json.JSONObject;

public class PushProvider implements Parcelable {

    /**
     * JSON keys used by archive and load; renaming any of them makes previously archived objects
     * load with empty or default values.
     */
    private static final String k_pushProviderHostKey = "host";
    private static final String k_pushProviderPortKey = "port";
    private static final String k_pushProviderUsernameKey = "username";
    private static final String k_pushProviderPasswordKey = "password";
    private static final String k_pushProviderUseHttpsKey = "useHttps";
    private static final String k_pushProviderInitialRequestTimeKey = "initialRequestTime";
    private static final String k_pushProviderBaseUrl = "baseUrl";
    private static final String k_pushProviderSessionIdKey = "sessionId";
    private static final String k_pushProviderIsValid = "isValidkey";

    private String m_host;
    private String m_port;
    private String m_username;
    private String m_password;
    /**
     * When true the base URL uses http; this same flag is returned by getDidFallbackToHttp and
     * stored under the "useHttps" key.
     */
    private boolean m_didFallbackToHttp;
    /**
     * True only when host, port and session id are all non-null and non-empty; username and
     * password play no part.
     */
    private boolean m_bIsValid;
    /**
     * Starts at -1 from the Gateway constructor and changes only through setInitialRequestTime or
     * load.
     */
    private long m_initialRequestTime;
    private String m_baseUrl;
    private String m_sessionId;

    public PushProvider(Gateway gw)
    {
        m_host = gw.getIpAddress();
        m_port = gw.getPortNumber();
        m_sessionId = gw.getSessionId();
        m_didFallbackToHttp = gw.getDidFallbackToHttp();
        m_username = gw.getUsername();
        m_password = gw.getPassword();
        m_initialRequestTime = -1; // default value
        m_bIsValid = m_host != null && m_port != null && m_host.length() > 0 && m_port.length() > 0 && m_sessionId != null && m_sessionId.length() > 0;

        // Must come after m_didFallbackToHttp is set, because configureBaseUrl reads that field to
        // choose the scheme.
        m_baseUrl = configureBaseUrl(m_host, m_port);
    }

    public PushProvider(JSONObject archivedProvider)
    {
        this.load(archivedProvider);
    }

    public String getBaseUrl(){ return m_baseUrl;}
    public long getInitialRequestTime(){return m_initialRequestTime;}
    public String getHost(){ return m_host;}
    public String getPort(){return m_port;}
    public String getUsername() {return m_username;}
    public String getPassword() {return m_password;}
    public String getSessionId() { return m_sessionId; }
    public boolean getDidFallbackToHttp() { return m_didFallbackToHttp; };
    public boolean isValid(){return m_bIsValid;}

    public void setInitialRequestTime(long initialRequestTime) { m_initialRequestTime = initialRequestTime;}

    private String configureBaseUrl(String host, String port) {

        return (m_didFallbackToHttp ? "http" : "https") + "://" + host + ":" + port;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The order written here must match the order read in the Parcel constructor exactly: two
        // flag bytes, six strings, then the long.
        parcel.writeByte((byte) (m_bIsValid ? 1 : 0));
        parcel.writeByte((byte) (m_didFallbackToHttp ? 1 : 0));
        parcel.writeString(m_host);
        parcel.writeString(m_port);
        parcel.writeString(m_baseUrl);
        parcel.writeString(m_sessionId);
        parcel.writeString(m_username);
        parcel.writeString(m_password);

        parcel.writeLong(m_initialRequestTime);
    }

    /**
     * Reads fields in the same order writeToParcel wrote them; validity is taken from the parcel
     * rather than recomputed.
     */
    public PushProvider(Parcel parcel){
        byte isValid = parcel.readByte();
        byte didFallbackToHttp = parcel.readByte();

        m_bIsValid = isValid != 0;
        m_didFallbackToHttp = didFallbackToHttp != 0;
        m_host = parcel.readString();
        m_port = parcel.readString();
        m_baseUrl = parcel.readString();
        m_sessionId = parcel.readString();
        m_username = parcel.readString();
        m_password = parcel.readString();

        m_initialRequestTime = parcel.readLong();
    }

    /**
     * Required by Parcelable so Android can rebuild instances and arrays from a Parcel.
     */
    public static final Creator<PushProvider> CREATOR = new Creator<PushProvider>() {

        @Override
        public PushProvider createFromParcel(Parcel parcel) {

            return new PushProvider(parcel);
        }

        @Override
        public PushProvider[] newArray(int i) {
            return new PushProvider[i];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    /**
     * Loads this object from a JSONObject.
     */
    public void load(JSONObject jsonObject){

        // optString gives an empty string for a missing key, so a missing host, port or session id
        // leaves the loaded provider invalid.
        m_host = jsonObject.optString(k_pushProviderHostKey);
        m_port = jsonObject.optString(k_pushProviderPortKey);
        m_baseUrl = jsonObject.optString(k_pushProviderBaseUrl);
        m_sessionId = jsonObject.optString(k_pushProviderSessionIdKey);
        m_username = jsonObject.optString(k_pushProviderUsernameKey);
        m_password = jsonObject.optString(k_pushProviderPasswordKey);
        // A missing key gives false, which selects https for any URL built later; the stored base
        // URL itself is not rebuilt here.
        m_didFallbackToHttp = jsonObject.optBoolean(k_pushProviderUseHttpsKey);
        // A missing key gives 0, not the -1 that the Gateway constructor uses.
        m_initialRequestTime = jsonObject.optLong(k_pushProviderInitialRequestTimeKey);
        // Validity is recomputed from the loaded values, using the same rule as the Gateway
        // constructor.
        m_bIsValid = m_host != null && m_port != null && m_host.length() > 0 && m_port.length() > 0 && m_sessionId != null && m_sessionId.length() > 0;
    }

    /**
     * Returns a JSONObject with this object archived in it.
     */
    public JSONObject archive(){
        // Any exception while filling the object is printed, and the partly filled object is still
        // returned.
        JSONObject archivedObj = new JSONObject();

        try {
            archivedObj.put(k_pushProviderHostKey, m_host);
            archivedObj.put(k_pushProviderPortKey, m_port);
            archivedObj.put(k_pushProviderBaseUrl, m_baseUrl);
            archivedObj.put(k_pushProviderSessionIdKey, m_sessionId);
            archivedObj.put(k_pushProviderUsernameKey, m_username);
            archivedObj.put(k_pushProviderPasswordKey, m_password);
            archivedObj.put(k_pushProviderUseHttpsKey, m_didFallbackToHttp);
            archivedObj.put(k_pushProviderInitialRequestTimeKey, m_initialRequestTime);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return archivedObj;
    }
}
