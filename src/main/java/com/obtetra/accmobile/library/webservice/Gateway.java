/*
 * Holds one gateway's address, login, version and runtime state, and owns the HTTP client and
 * connection pool used to reach it. The JSON constructor and load restore what archive writes,
 * passing the username and password through BrokenKeyDerivation with a seed built from the address
 * and port. Both paths then push the login into the client through updateCredentials. The
 * no-argument and JSON constructors also start a daemon timer that prunes the client's pooled
 * connections until close is called. The PushProvider constructor rebuilds a lighter gateway from
 * a provider's host, port, login, session id and fallback flag, with no timer and no gid.
 */
package com.obtetra.accmobile.library.webservice;

import android.util.Log;

import com.obtetra.accmobile.library.JsonArchive;
import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.common.ACCVersion;
import com.obtetra.accmobile.library.common.PushProvider;
import com.obtetra.accmobile.library.data.gids.GatewayGid;
import com.obtetra.accmobile.library.data.gids.ObjectWithGid;
import com.loopj.android.http.AsyncHttpClient;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.pool.PoolStats;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The gid identifies the gateway; it is set by load or setGid, and archive writes it under its own
 * key.
 */
public class Gateway implements JsonArchive, ObjectWithGid<GatewayGid> {
    private final static String mk_logTag = "Gateway";
    private final static String mk_nameKey = "name_key";
    private final static String mk_versionKey = "version_key";
    private final static String mk_ipAddressKey = "ipaddress_key";
    private final static String mk_portNumberKey = "portnumber_key";
    private final static String mk_usernameKey = "username_key";
    private final static String mk_passwordKey = "password_key";
    /**
     * Older identifier key: load reads it only when the gid key is absent, and archive never
     * writes it.
     */
    private final static String mk_idKey = "id_key";

    private final static String mk_gidKey = "gid_key";

    private GatewayGid m_gid = null;
    private String m_name = "";
    private ACCVersion m_version = null;
    private GatewayStatus_t m_status = GatewayStatus_t.unknown;
    private String m_streamGroupId;
    private String m_recordStreamGroupId;
    private boolean m_bStreamGroupPending;
    private double m_maxSpeed;
    private NetworkError m_error;
    private String m_ipAddress = "";
    /**
     * Kept as text; it also forms part of the credential seed and of the legacy id comparison.
     */
    private String m_portNumber = "443";
    private String m_username = "operator";
    private String m_password = "";
    private String m_sessionId;
    private Timer m_timer = null;
    /**
     * Every constructor replaces this with a client built from AsyncHttpClientGatewayOptions, so
     * this initial client is never the one in use.
     */
    private AsyncHttpClient m_client = new AsyncHttpClient();
    /**
     * The pool behind m_client; the monitor timer closes its stale connections.
     */
    private PoolingHttpClientConnectionManager m_connectionManager = null;
    private boolean m_attemptingFallBack=false;
    private boolean m_didFallbackToHttp=false;
    private boolean m_shouldShowHttpFallbackWarning=true;

    public Gateway() {
        // Create a new gateway.
        init_();
    }

    public Gateway(JSONObject json) {
        init_();
        load(json);
    }

    /**
     * Skips init_, so this gateway has no monitor timer and no gid, and its status stays unknown;
     * with no name set, getName returns the host.
     */
    public Gateway(PushProvider provider) {
        AsyncHttpClientGatewayOptions options = new AsyncHttpClientGatewayOptions();
        m_connectionManager = options.getConnectionManager();
        m_client = new AsyncHttpClient(options);
        m_ipAddress = provider.getHost();
        m_portNumber = provider.getPort();
        m_username = provider.getUsername();
        m_password = provider.getPassword();
        m_sessionId = provider.getSessionId();
        m_didFallbackToHttp = provider.getDidFallbackToHttp();
        // Must come after the field copies, since it reads the username and password just set.
        updateCredentials();
    }

    @Override
    public void finalize() throws Exception {
    }

    /**
     * Builds the manager before starting the timer, because the timer task captures
     * m_connectionManager and would hold null if started first.
     */
    private void init_() {
        m_status = GatewayStatus_t.unknown;
        AsyncHttpClientGatewayOptions options = new AsyncHttpClientGatewayOptions();
        m_connectionManager = options.getConnectionManager();
        m_client = new AsyncHttpClient(options);
        StartConnectionManagerMonitorTimer_();
    }

    /**
     * Name, address, port, username and password are required keys; if one is missing, the
     * JSONException is caught and printed, the fields already read stay set, and updateCredentials
     * is skipped.
     */
    @Override
    public void load(JSONObject json) {
        try {
            m_name = json.getString(mk_nameKey);
            // Version is optional; when it is absent, m_version keeps its current value.
            String version = json.optString(mk_versionKey, null);
            if (version != null) {
                m_version = new ACCVersion(version);
            }
            // Address and port are read before the gid and the credentials because
            // createGidWithString and getSeed both depend on them.
            m_ipAddress = json.getString(mk_ipAddressKey);
            m_portNumber = json.getString(mk_portNumberKey);
            // Records with a gid object load it directly; otherwise the older id string, possibly
            // null, is converted by createGidWithString.
            if (json.has(mk_gidKey)) {
                m_gid = new GatewayGid();
                m_gid.load(json.getJSONObject(mk_gidKey));
            } else {
                final String oldGid = json.optString(mk_idKey, null);
                m_gid = createGidWithString(oldGid);
            }

            m_username = json.getString(mk_usernameKey);
            m_password = json.getString(mk_passwordKey);
            String seed = getSeed();
            try {
                // The seed binds the stored credentials to the address and port stored alongside
                // them, so those two must be the values archive wrote.
                BrokenKeyDerivation crypto = new BrokenKeyDerivation();
                crypto.setApplicationContext(MainController.getInstance().getApplicationContext());
                m_username = crypto.unscramble(seed, m_username);
                m_password = crypto.unscramble(seed, m_password);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Provide all properties for the credentials provider.
            updateCredentials();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private GatewayGid createGidWithString(String theOldGid) {
        final GatewayGid newGid = theOldGid == null ||
                theOldGid.compareTo(m_ipAddress + ":" + m_portNumber) == 0 ?
                null : new GatewayGid(theOldGid);
        return newGid == null ? new GatewayGid(UUID.randomUUID().toString()) : newGid;
    }

    /**
     * Daemon timer, so it does not keep the process alive; the first run is immediate, then one
     * every 5000 ms until close cancels it.
     */
    private void StartConnectionManagerMonitorTimer_() {
        m_timer = new Timer(true);
        m_timer.scheduleAtFixedRate(new CmTimerTask(m_connectionManager), 0, 5000);
    }

    /**
     * Holds its own reference to the pool, so it is not affected by later changes to
     * m_connectionManager.
     */
    private class CmTimerTask extends TimerTask {
        private PoolingHttpClientConnectionManager mCm = null;

        public CmTimerTask(PoolingHttpClientConnectionManager cm) {
            mCm = cm;

        }

        @Override
        public void run() {
            // Drops expired connections, then any idle longer than 30 seconds, so unused sockets
            // to the gateway close within about 35 seconds.
            mCm.closeExpiredConnections();
            mCm.closeIdleConnections(30, TimeUnit.SECONDS);
        }

        private void printStats_() {
            PoolStats totStats = mCm.getTotalStats();
            Log.i("CmTimerTask", "Total Stats:" + totStats.toString());
        }
    }

    /**
     * Nulling the timer field makes repeated calls skip the cancel; only a gateway with a session
     * id is removed from the network layer.
     */
    public void close() {
        // A gateway made from a push provider has no timer.
        if (m_timer != null) {
            m_timer.cancel();
            m_timer.purge();
            m_timer = null;
        }
        if (m_sessionId != null) {
            MainController.getNetwork().removeGateway(this);
        }
    }

    /**
     * Installs the current username and password on the client for every host, port and realm. It
     * does nothing when the username is null. It runs after construction, after load, and after
     * credential changes.
     */
    public void updateCredentials() {
        // Make sure we have a client.
        if (m_client == null) {
            Log.e("GATEWAY", "Failed to set credentials on gateway: " + getName());
            return;
        }

        // Set the credential provider.
        String username = getUsername();
        if (username != null) {
            UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(getUsername(), getPassword());
            AuthScope scope = new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, AuthScope.ANY_REALM);
            UsernamePasswordCredentials existingCredentials = (UsernamePasswordCredentials)m_client.getCredentialsProvider().getCredentials(scope);

            // Only add the credentials if none are set or they differ from the current ones.
            if( existingCredentials == null || existingCredentials.getUserName() != getUsername() || existingCredentials.getPassword() != getPassword()) {
                m_client.addCredentials(scope, credentials);
            }
        }
    }

    // For JSONArchive.

    @Override
    public JSONObject archive( ) {
        // Writes the keys load reads, leaving out version and gid when they are null. The username
        // and password are scrambled with the current address-and-port seed, so load must read the
        // same address and port to recover them.
        JSONObject json = new JSONObject();
        try {
            json.put(mk_nameKey, m_name);
            if (m_version != null) {
                json.put(mk_versionKey, m_version.getStringVersion());
            }
            if (m_gid != null) {
                json.put(mk_gidKey, m_gid.archive()); // Put new gid.
            }

            json.put(mk_ipAddressKey, m_ipAddress);
            json.put(mk_portNumberKey, m_portNumber);

            String theUsername = m_username;
            String thePassword = m_password;
            final String theSeed = getSeed();
            try {
                BrokenKeyDerivation obfuscater = new BrokenKeyDerivation();
                obfuscater.setApplicationContext(MainController.getInstance().getApplicationContext());
                theUsername = obfuscater.scramble(theSeed, m_username);
                thePassword = obfuscater.scramble(theSeed, m_password);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            json.put(mk_usernameKey, theUsername);
            json.put(mk_passwordKey, thePassword);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    // Public get and set methods.

    @Override
    public void setGid(GatewayGid gid) {
        // Can only set if we don't already have one.
        if (m_gid == null)
            m_gid = gid;
    }

    @Override
    public GatewayGid getGid() {
        return m_gid;
    }

    public String getName() {
        // Falls back to the address when no name is set, so a gateway with an address always has a
        // label.
        if (!MainController.isStringEmpty(m_name))
            return m_name;
        else
            return m_ipAddress;
    }

    /**
     * Empty input is ignored, so a name once set cannot be cleared here.
     */
    public void setName(String name) {
        if (!MainController.isStringEmpty(name))
            m_name = name;
    }


    public ACCVersion getVersion() {
        return m_version;
    }

    public void setVersion(ACCVersion version) {
        m_version = version;
    }

    public GatewayStatus_t getStatus() { return m_status; }

    public void setStatus(GatewayStatus_t status) {m_status = status; }

    public boolean isStreamGroupPending() { return m_bStreamGroupPending; }

    public void setStreamGroupPending(boolean pending) {
        m_bStreamGroupPending = pending;
    }

    public String getIpAddress() {
        return m_ipAddress;
    }

    /**
     * Empty input is ignored and the previous address is kept; the address also feeds the
     * credential seed.
     */
    public void setIpAddress(String ipAddress) {
        if (!MainController.isStringEmpty(ipAddress))
            m_ipAddress = ipAddress;
    }

    public String getPortNumber() {
        return m_portNumber;
    }

    /**
     * Empty input is ignored and the previous port is kept.
     */
    public void setPortNumber(String portNumber) {
        if (!MainController.isStringEmpty(portNumber))
            m_portNumber = portNumber;
    }

    public String getUsername() {
        return m_username;
    }

    /**
     * Empty input is stored as an empty string, not null, so updateCredentials still installs a
     * credential pair.
     */
    public void setUsername(String username) {

        String oldUsername = m_username;

        if (MainController.isStringEmpty(username))
            m_username = "";
        else
            m_username = username;

        // Update credentials if necessary.
        if (oldUsername != m_username) {
            updateCredentials();
        }
    }

    public String getPassword() {
        return m_password;
    }

    /**
     * As with setUsername, empty input becomes an empty string before the client credentials are
     * refreshed.
     */
    public void setPassword(String password) {
        String oldPassword = m_password;
        if (MainController.isStringEmpty(password))
            m_password = "";
        else
            m_password = password;

        // Update credentials if necessary.
        if (oldPassword != m_password) {
            updateCredentials();
        }
    }

    public String getSessionId() {
        return m_sessionId;
    }

    /**
     * Each non-empty id registers a new PushProvider built from this gateway, even when the id is
     * unchanged; null or empty ids are stored without registering.
     */
    public void setSessionId(String sessionId) {
        m_sessionId = sessionId;

        // If valid... register the push provider.
        if (sessionId != null && sessionId.length() > 0) {
            PushProvider provider = new PushProvider(this);
            MainController.getGCMRegistrationService().registerProvider(provider);
        }
    }

    public String getStreamGroupId() {
        return m_streamGroupId;
    }

    public void setStreamGroupId(String streamGroupId) {
        m_streamGroupId = streamGroupId;
    }

    public String getRecordStreamGroupId() { return m_recordStreamGroupId; }
    public void setRecordStreamGroupId(String sgId) { m_recordStreamGroupId=sgId; }

    public double getMaxSpeed() {
        return m_maxSpeed;
    }

    public void setMaxSpeed(double maxSpeed) {
        m_maxSpeed = maxSpeed;
    }

    public NetworkError getError() {
        return m_error;
    }

    public void setError(NetworkError e) {
        m_error = e;
    }

    public boolean getDidFallbackToHttp() {
        return m_didFallbackToHttp;
    }

    public void setDidFallbackToHttp(boolean didFallback) {
        m_didFallbackToHttp = didFallback;
    }

    public boolean getAttemptingFallBack() {return m_attemptingFallBack; }

    public void setAttemptingFallBack(boolean attempting) {
        m_attemptingFallBack = attempting;
    }

    public boolean getShouldShowHttpFallbackWarning() {
        return m_shouldShowHttpFallbackWarning;
    }

    public void setShouldShowHttpFallbackWarning(boolean show) {
        m_shouldShowHttpFallbackWarning = show;
    }

    /**
     * Returns the live client, so the credentials and connection pool set up here apply to every
     * request made through it.
     */
    public AsyncHttpClient getClient() {
        return m_client;
    }

    private String getSeed() {
        return m_ipAddress+"_"+m_portNumber;

    }

    /**
     * Connection states set by callers through setStatus; new gateways start as unknown.
     */
    public enum GatewayStatus_t {
        unknown,
        connecting,
        connected,
        incompatible,
        networkError
    }
}
