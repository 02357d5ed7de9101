/*
 * Drives the HTTP traffic between the app and a gateway's web service: gateway info and server
 * lists, session open and authentication, cameras and saved views, live and playback image
 * streams, thumbnails, PTZ, events, alarms, audio upload and push registration. Each request
 * builds its URL with getUrl, sends it through the gateway's AsyncHttpClient, and handles the
 * reply in an AccHttpResponseHandler subclass, whose failure path also updates gateway and server
 * status through the ConnectionManager. Results reach the UI as typed result objects passed to
 * Observable observers, or as local broadcasts for audio and push. Requests that fail on a bad
 * session, or that arrive while a server or gateway is not ready, are parked in m_pendingRequests.
 * The *Result methods later replay them, or fail them, once the gateway, server, stream group or
 * stream settles.
 */
package com.obtetra.accmobile.library.webservice;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.ImageView;

import com.obtetra.accmobile.library.CGRect;
import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.alarm.AlarmThumbnailResult;
import com.obtetra.accmobile.library.audio.AudioConfiguration;
import com.obtetra.accmobile.library.audio.AudioData;
import com.obtetra.accmobile.library.common.ACCVersion;
import com.obtetra.accmobile.library.common.PushProvider;
import com.obtetra.accmobile.library.common.Utility;
import com.obtetra.accmobile.library.data.PushClientToken;
import com.obtetra.accmobile.library.data.PushNotificationTypes;
import com.obtetra.accmobile.library.data.gids.CameraGid;
import com.obtetra.accmobile.library.data.gids.GatewayGid;
import com.obtetra.accmobile.library.data.gids.SavedViewGid;
import com.obtetra.accmobile.library.data.gids.ServerGid;
import com.obtetra.accmobile.library.settings.Alert;
import com.obtetra.accmobile.library.webservice.Gateway.GatewayStatus_t;
import com.obtetra.accmobile.library.webservice.Server.ServerStatus_t;
import com.obtetra.accmobile.library.webservice.connection.ConnectionManager;
import com.obtetra.accmobile.library.webservice.jsonModels.AlarmUpdateReq;
import com.obtetra.accmobile.library.webservice.jsonModels.CameraInfo;
import com.obtetra.accmobile.library.webservice.jsonModels.CameraInfoList;
import com.obtetra.accmobile.library.webservice.jsonModels.EventResult;
import com.obtetra.accmobile.library.webservice.jsonModels.GatewayInfo;
import com.obtetra.accmobile.library.webservice.jsonModels.GotoPresetParams;
import com.obtetra.accmobile.library.webservice.jsonModels.PanTiltDirectionParams;
import com.obtetra.accmobile.library.webservice.jsonModels.PtzCmd;
import com.obtetra.accmobile.library.webservice.jsonModels.PtzPresetInfo;
import com.obtetra.accmobile.library.webservice.jsonModels.PtzPresetInfoList;
import com.obtetra.accmobile.library.webservice.jsonModels.RegisterPushClientReq;
import com.obtetra.accmobile.library.webservice.jsonModels.RelativeFovPtzParams;
import com.obtetra.accmobile.library.webservice.jsonModels.Request;
import com.obtetra.accmobile.library.webservice.jsonModels.ServerAddRsp;
import com.obtetra.accmobile.library.webservice.jsonModels.ServerAuthRsp;
import com.obtetra.accmobile.library.webservice.jsonModels.ServerInfo;
import com.obtetra.accmobile.library.webservice.jsonModels.ServerInfoList;
import com.obtetra.accmobile.library.webservice.jsonModels.SessionAuthReq;
import com.obtetra.accmobile.library.webservice.jsonModels.SessionAuthRsp;
import com.obtetra.accmobile.library.webservice.jsonModels.SessionOpenReq;
import com.obtetra.accmobile.library.webservice.jsonModels.SessionOpenRsp;
import com.obtetra.accmobile.library.webservice.jsonModels.StreamCreate;
import com.obtetra.accmobile.library.webservice.jsonModels.StreamGroupCreate;
import com.obtetra.accmobile.library.webservice.jsonModels.StreamGroupInfo;
import com.obtetra.accmobile.library.webservice.jsonModels.StreamGroupUpdate;
import com.obtetra.accmobile.library.webservice.jsonModels.StreamInfo;
import com.obtetra.accmobile.library.webservice.jsonModels.StreamParams;
import com.obtetra.accmobile.library.webservice.jsonModels.WSEvent;
import com.obtetra.accmobile.library.webservice.jsonModels.ZoomParams;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.handlers.AsyncHttpResponseHandler;

import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Observable;
import java.util.TimeZone;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.conn.ConnectionShutdownException;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Observers receive plain result objects (GatewayResult, ServerResult, CameraResult,
 * StreamImageResult, EventsResult and others) through sendResultToObservers, so they must check
 * the runtime type of the notification argument.
 */
public class Network extends Observable {

    // -------------------------------------------------------------------------
    //                              Private Definitions
    // -------------------------------------------------------------------------
    public static final String k_gcmRegistrationCallbackIntent = "Network.GCMRegistrationResult";
    public static final String k_GCMRegistrationParcelableKey = "gcm_registration_result_key";


    /**
     * Audio results are broadcast on one of two topics: the support topic when the posted
     * AudioData had no payload (a probe), the result topic when it carried audio bytes. Both put
     * the NetworkError under k_networkErrorExtraKey.
     */
    public final String k_audioPostResultIntentTopic = "network.audiopost.result";
    public final String k_audioPostSupportIntentTopic = "network.audiopost.support";
    public final String k_networkErrorExtraKey = "network.extra.networkerror";

    /**
     * Length of the millisecond date pattern without its trailing 'Z': yyyy-MM-dd (10) + 'T' (1) +
     * HH:mm:ss (8) + .SSS (4) = 23 characters. dateFromString cuts longer strings to this length.
     */
    private static final int s_dateTrim = 23;
    /**
     * Length of the date pattern without milliseconds including its 'Z': 10 + 1 + 8 + 1 = 20
     * characters; strings this short or shorter are parsed with m_dateFormatNoMS.
     */
    private static final int s_dateNoMS = 20;

    private static final int s_debugLevel = 0;
    /**
     * Fixed speed sent with every directional pan/tilt command from startPtzPanDirection.
     */
    private static final float s_ptzVelocity = 0.8F;
    private static final String mk_networkTag = "NETWORK";
    private static final String mk_streamTag = "ACCVideo";

    /**
     * Gateways at this version or newer get their gid from the id in the info response; older ones
     * are keyed by their name instead (see infoGet).
     */
    private static final ACCVersion mk_minNotificationSupport = new ACCVersion("5.4");
    /**
     * Shared header array for every JSON POST body built by getEntity.
     */
    private static final Header[] mk_jsonContentHeaders = {new BasicHeader("Content-type", "application/json")};

    /**
     * The constant names are sent verbatim through name() in the include= filter of the
     * notifications long poll, so renaming a constant changes the request.
     */
    public static enum NotificationTypes_t {
        alarms,
        bookmarks,
        servers,
        cameras,
        savedviews
    }

    /**
     * Kind tag of a parked request; it decides how the context and args of a PendingRequest are
     * cast when the request is replayed.
     */
    public static enum PendingRequest_t {
        infoGet,
        serversGet,
        sessionOpen,
        sessionAuth,
        sessionGet,
        sessionClose,
        camerasGet,
        cameraGet,
        imageGet,
        imageGetStream,
        streamGroupsGet,
        streamGroupCreate,
        streamGroupRecordCreate,
        streamGroupGet,
        streamGroupUpdate,
        streamGroupTimeGet,
        streamGroupDestroy,
        streamsGet,
        streamCreate,
        streamGet,
        streamSetParams,
        streamGetParams,
        streamDestroy,
        ptzGet,
        ptzPresetsGet,
        ptzCmdGet,
        ptzCmdExec,
        eventRecGet,
        savedViewsGet,
        registerPushClient,
        unregisterPushClient
    }

    /**
     * A request parked until a gateway, server or stream is ready. Matching and de-duplication
     * compare the context by reference, so the same Camera or CameraStream object must be passed
     * when queuing.
     */
    public class PendingRequest {
        PendingRequest_t type = PendingRequest_t.infoGet;
        Object context = null;
        /**
         * Positional arguments whose order is fixed by the replaying code, e.g. for eventRecGet:
         * start, end, max count, caller context at indices 0 to 3.
         */
        ArrayList<Object> args = new ArrayList<Object>();

        public PendingRequest(PendingRequest_t _type) {
            type = _type;
        }

        public void setContext(Object set) {
            context = set;
        }
    }
    /**
     * Base response handler for every request. It normalises failure status codes from exceptions
     * and, on failure, applies gateway and server state changes decoded from the error body.
     * Callers override only doSuccess and doFailure.
     */
    private class AccHttpResponseHandler extends AsyncHttpResponseHandler {

        // Constants
        private static final String mk_logTag = "AsyncHttpResponse";
        private Server m_server = null;
        private Gateway m_gateway = null;

        AccHttpResponseHandler(Gateway gatewayToCheck, Server optServerToCheck) {
            // Callbacks are posted to the main looper, so every doSuccess and doFailure body, and
            // the m_pendingRequests list they touch, run on the UI thread without locking.
            super(Looper.getMainLooper());

            m_gateway = gatewayToCheck;
            m_server = optServerToCheck;
        }

        /**
         * Gateway-only handler: state changes after a failure can reset or reconnect the gateway
         * but never change a server's status, since m_server stays null.
         */
        AccHttpResponseHandler(Gateway gatewayToCheck) {
            super(Looper.getMainLooper());

            m_gateway = gatewayToCheck;
        }

        /**
         * Final so subclasses cannot skip logging; success never triggers
         * processPossibleStateChange_, even for non-200 codes.
         */
        @Override
        final public void onSuccess(int statusCode, Header[] headers, byte[] responseContentBytes)
        {
            logResponse(statusCode, responseContentBytes);
            doSuccess(statusCode, headers, responseContentBytes);
        }

        /**
         * Order matters: the status code is first rewritten from the exception, so doFailure sees
         * the mapped code (e.g. 408 for a connect timeout), and the shared state change runs after
         * the caller's own handling.
         */
        @Override
        final public  void onFailure(int statusCode, Header[] headers, byte[] responseContentBytes, Throwable throwable) {
            logResponse(statusCode, responseContentBytes);
            statusCode = processStatusCodeError_(statusCode,throwable);
            doFailure(statusCode,headers,responseContentBytes,throwable);
            processPossibleStateChange_(statusCode,headers,responseContentBytes,throwable);
        }

        /**
         * Maps a transport exception to an HTTP-like status. With a cause: ConnectTimeoutException
         * gives 408, InterruptedIOException 400, ConnectionShutdownException 401 and any other
         * cause 404. Without a cause: HttpResponseException gives its own status,
         * HttpHostConnectException 404, and the final else 400. A null throwable keeps the code
         * unchanged.
         */
        private int processStatusCodeError_(int statusCode,Throwable throwable)
        {
            if(throwable != null)
            {
                Throwable cause = throwable.getCause();
                throwable.printStackTrace();
                if (throwable != null)
                {
                    Log.w(mk_logTag, "Exception error: " + throwable.toString());
                }
                if (cause != null)
                {
                    Log.w(mk_logTag, "Exception cause: " + cause.toString());
                }

                // The cause is tested before the throwable's own type, so a wrapped timeout
                // becomes 408 even when the outer exception is an HttpResponseException.
                if (cause != null)
                {
                    if (cause instanceof ConnectTimeoutException)
                    {
                        Log.w(mk_logTag, "Timeout has occured");
                        statusCode = HttpStatus.SC_REQUEST_TIMEOUT;
                    } else if (cause instanceof InterruptedIOException)
                    {
                        Log.w(mk_logTag, "Failed to Authenticate using Digest. Retrying...");
                        statusCode = HttpStatus.SC_BAD_REQUEST;
                    } else if (cause instanceof ConnectionShutdownException) {
                        Log.w(mk_logTag, "Connection was shutdown. Retrying...");
                        statusCode = HttpStatus.SC_UNAUTHORIZED;
                    } else
                    {
                        statusCode = HttpStatus.SC_NOT_FOUND;
                    }
                } else if (throwable instanceof HttpResponseException)
                {
                    // Replaces the library's status with the one carried by the exception itself.
                    int responseStatusCode = ((HttpResponseException) throwable).getStatusCode();
                    Log.w(mk_logTag, "HttpResponseException with PreStatus: " + statusCode + " StatusCode: " + responseStatusCode);
                    statusCode = responseStatusCode;
                }
                else if(throwable instanceof HttpHostConnectException)
                {
                    Log.w(mk_logTag, "HttpHostConnectException with msg:" + throwable.getMessage());
                    statusCode = HttpStatus.SC_NOT_FOUND;
                }
                else if(!(throwable instanceof SSLException) && throwable instanceof SSLHandshakeException)
                {

                }
                else
                {
                    statusCode = HttpStatus.SC_BAD_REQUEST;
                }
            }
            return statusCode;
        }
        /**
         * Decodes a WebServiceError from a failed response body and pushes the consequence into
         * ConnectionManager: re-session, credentials, license, incompatibility or generic server
         * error status. With neither gateway nor server attached (closeSession) it does nothing.
         */
        private void  processPossibleStateChange_(int statusCode, Header[] headers, byte[] responseContentBytes, Throwable throwable)
        {

            if (m_server == null && m_gateway == null)
            {
                return;
            }

            ConnectionManager connectionManager = MainController.getConnectionManager();
            // A 200 reaching onFailure (e.g. the library rejected the body) is left alone.
            if (statusCode != HttpStatus.SC_OK)
            {
                String strContent = null;
                WebServiceError error = null;

                try
                {
                    // A null body makes the String constructor throw, which is swallowed;
                    // getJsonResponse then yields null and only the plain 401 rule below can
                    // apply.
                    strContent = new String(responseContentBytes, "UTF-8");
                }
                catch (Exception ex)
                {
                }

                JSONObject jsonObj = getJsonResponse(strContent);
                if (jsonObj != null)
                {
                    error = new WebServiceError(jsonObj);
                }
                if (error != null)
                {
                    switch (error.code)
                    {
                        // The session is cleared first, then the gateway or the single server is
                        // reconnected so that a fresh session gets opened.
                        case WebServiceError.sessionInvalid:
                            // Bad Session -> Force new session

                            if(m_gateway != null) {
                                connectionManager.resetSessionForGateway(m_gateway);
                                // Without a server the whole gateway reconnects; with one, only
                                // that server is reconnected by its gid.
                                if (m_server == null) {
                                    connectionManager.connectToGateway(m_gateway);
                                } else {
                                    connectionManager.connectToServer(m_server.getGid());
                                }
                            }
                            break;

                        case WebServiceError.authenticationFailure:

                        case WebServiceError.authenticationFailureNoOsCreds:

                        case WebServiceError.authenticationFailureNoUser:

                        case WebServiceError.authenticationFailureInvalidAddr:

                        case WebServiceError.authenticationFailureUserDisabled:

                        case WebServiceError.authenticationFailureSamePassword:

                        case WebServiceError.authenticationFailurePasswordExpired:

                        // Every authentication failure variant falls through to the same
                        // invalid-credentials status. m_server is replaced with the Server
                        // returned by ConnectionManager so later cases use the updated object.
                        case WebServiceError.authenticationFailureBadPassword:
                            if(m_server != null) {
                                m_server = connectionManager.setServerStatus(m_server.getGid(), ServerStatus_t.invalidCredentials);
                            }
                            break;
                        // Too many clients is reported as a license problem, unlike
                        // gatewayConnectionResult, which treats the same code as gateway
                        // incompatibility.
                        case WebServiceError.authenticationFailureMaxClients:
                            if(m_server != null) {
                                m_server = connectionManager.setServerStatus(m_server.getGid(), ServerStatus_t.licenseIssue);
                            }
                            break;
                        // The gateway is marked incompatible and every server in the catalog for
                        // it is reset to unknown; m_server ends up holding the last server
                        // updated.
                        case WebServiceError.gatewayIncompatible:
                            if(m_gateway != null) {
                                connectionManager.setGatewayStatus(m_gateway, GatewayStatus_t.incompatible);
                                for (Server  server : MainController.getSystemCatalog().getServersForGateway(m_gateway.getGid())) {
                                    m_server = connectionManager.setServerStatus(server.getGid(), ServerStatus_t.unknown);
                                }
                            }
                            break;

                        // An invalid server id marks only the attached server as errored.
                        case WebServiceError.serverInvalid:
                            if(m_server != null) {
                                m_server = connectionManager.setServerStatus(m_server.getGid(), ServerStatus_t.error);
                            }
                            break;
                        // All NVR-side failures reset the server to unknown; the cases fall into
                        // default, which only breaks.
                        case WebServiceError.nvrInsufficientPrivileges:
                        case WebServiceError.nvrQueryingError:
                        case WebServiceError.nvrCommunicationFailure:
                        case WebServiceError.nvrIncompatible:
                        case WebServiceError.nvrNotFound:
                        case WebServiceError.nvrNotAuthenticated:
                        case WebServiceError.nvrDisconnected:
                            if (m_server != null)
                            {
                                m_server = connectionManager.setServerStatus(m_server.getGid(), ServerStatus_t.unknown);
                            }
                        default:
                            break;
                    }
                }
                else
                {
                    // A 401 without a parsable error body (including a ConnectionShutdownException
                    // mapped to 401 above) only resets the session; no reconnect is started here.
                    if (statusCode == HttpStatus.SC_UNAUTHORIZED)
                    {
                        // Bad Session -> Force new session

                        if(m_gateway != null){
                            connectionManager.resetSessionForGateway(m_gateway);
                        }
                    }
                }
            }

        }

        // Start of Candidate Custom Completion Handlers

        public void doSuccess(int statusCode, Header[] headers, byte[] responseContentBytes) {}

        /**
         * Override points for each request; the defaults ignore the response, which suits
         * fire-and-forget calls such as streamDestroy.
         */
        public void doFailure(int statusCode, Header[] headers, byte[] responseContentBytes, Throwable throwable) {}

        // End of Candidate Custom Completion Handlers

        // Private Logging
        private void logResponse(int statusCode, byte[] responseContentBytes) {
        }
    }

    // -------------------------------------------------------------------------
    //                                   Members
    // -------------------------------------------------------------------------
    private ArrayList<PendingRequest> m_pendingRequests;
    /**
     * When true, the guarded public entry points return without sending anything. Not every method
     * checks it: getSavedViewsForServer, the alarm calls and the push calls ignore it.
     */
    protected boolean m_bPaused;

    /**
     * Two UTC, US-locale parsers for gateway timestamps, with and without milliseconds;
     * dateFromString picks one by string length, and stringFromDate always writes the millisecond
     * form.
     */
    private SimpleDateFormat m_dateFormat;
    private SimpleDateFormat m_dateFormatNoMS;

    // -------------------------------------------------------------------------
    //                                Constructors
    // -------------------------------------------------------------------------
    public Network() {
        super();

        m_pendingRequests = new ArrayList<PendingRequest>();
        m_bPaused = false;

        m_dateFormat = null;
        m_dateFormatNoMS = null;

        m_dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        m_dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        m_dateFormatNoMS  = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        m_dateFormatNoMS.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    // -------------------------------------------------------------------------
    //                               Public Interface
    // -------------------------------------------------------------------------
    public void getCamerasForServer(Server server) {

        // Paused instances skip the camera list fetch.
        if (m_bPaused) {
            return;
        }
        camerasGet(server);
    }

    /**
     * Unlike getCamerasForServer, this is not blocked by m_bPaused.
     */
    public void getSavedViewsForServer(Server server) {
        savedViewsGet(server);
    }
    /**
     * Deleting the gateway's session is all removal does here; the handler carries no gateway, so
     * a failure runs no automatic state change and is reported only through gatewayErrorForResult.
     */
    public void removeGateway(Gateway gateway){
        closeSession(gateway);
    }

    public void getServersForGateway(Gateway gateway){
        serversGet(gateway);
    }

    /**
     * Starts one long-poll request and returns true only if it was sent. It needs a non-null
     * gateway with a session id and connected status; a null gateway or any other state returns
     * false.
     */
    public Boolean pollForUpdates(Gateway gateway, int timeoutMs, ArrayList<NotificationTypes_t> notificationsToInclude) {

        // The poll goes out only when a session exists and the gateway reports connected.
        if ((gateway != null) && (gateway.getSessionId() != null) && (gateway.getStatus() == GatewayStatus_t.connected))
        {
            notificationsGet(gateway, timeoutMs, notificationsToInclude);
            return true;
        }
        else if(gateway != null && gateway.getSessionId() == null)
        {
            Log.i(mk_networkTag, "Failed to long poll gateway " + gateway.getName() +" due to null session id. Must be logged into a site.");

        }
        return false;
    }

    /**
     * Registers for alarm pushes only. An invalid provider is logged and nothing is sent, so no
     * registration broadcast follows.
     */
    public void registerPushDevice(PushProvider provider, String regid){
        if(provider.isValid()) {
            ArrayList<PushNotificationTypes> types = new ArrayList<PushNotificationTypes>(Arrays.asList(new PushNotificationTypes[]{PushNotificationTypes.alarms}));
            PushClientToken registerToken = new PushClientToken(regid, types);
            registerPushClient(provider, registerToken);
        }
        else{
            Log.e(mk_networkTag, "Failed to register push device");
        }
    }

    /**
     * Unregistering mirrors registration: the token is built the same way and only its token
     * string goes into the DELETE path.
     */
    public void unRegisterPushDevice(PushProvider provider, String regid){

        if(provider.isValid()) {
            ArrayList<PushNotificationTypes> types = new ArrayList<PushNotificationTypes>(Arrays.asList(new PushNotificationTypes[]{PushNotificationTypes.alarms}));
            PushClientToken registerToken = new PushClientToken(regid, types);
            unregisterPushClient(provider,registerToken.getToken());
        }
        else{
            Log.e(mk_networkTag, "Failed to unregister push device");
        }
    }

    /**
     * Moves a stream one step towards its next frame, picking the request from the current
     * gateway, server and stream state. It creates the stream group or stream if missing, pushes
     * changed parameters, fetches the next image, or reconnects and reports an error. It is called
     * again after each step completes, so repeated calls walk the stream through setup.
     */
    public void requestImageForStream(CameraStream stream) {

        // Paused networking, a null stream or a stopped stream ends the request silently with no
        // result sent.
        if (m_bPaused ||
                (stream == null) ||
                stream.isStopped()) {
            return;
        }

        Camera camera = stream.getCamera();
        if (camera == null) {
            return;
        }
        Server server = camera.getServer();
        if (server == null) {
            return;
        }
        Gateway gateway = server.getGateway();
        if (gateway == null) {
            return;
        }

        // The stream group for the stream's mode must exist: the record group for playback, the
        // live group otherwise.
        if (server.getStatus() == ServerStatus_t.connected &&
                ((stream.getRecordMode() && gateway.getRecordStreamGroupId() != null) ||
                        (!stream.getRecordMode() && gateway.getStreamGroupId() != null))) {
            // Without a stream id for the current mode, the stream is created first;
            // streamCreate's own result starts the next step.
            if (((stream.getRecordMode()) && (stream.getRecordStreamId() == null)) ||
                    (!stream.getRecordMode() && stream.getStreamId() == null)) {
                streamCreate(stream);
            } else if (stream.getTargetSize().equals(stream.getPrevTargetSize()) &&
                    stream.getSourceRoi().equals(stream.getPrevSourceRoi()) &&
                    !stream.needsUpdate()) {
                // The next frame is fetched only when target size and source ROI equal the values
                // last confirmed by streamSetParams and no update is flagged; any difference sends
                // new params first.
                imageGetStream(stream);
            } else {
                streamSetParams(stream);
            }
        } else if (stream.getRecordMode() &&
                (server.getStatus() == ServerStatus_t.connected)
                && (gateway.getStatus() == GatewayStatus_t.connected)) {
            // Playback with no record group yet: an update at speed 0 and step 0 creates the
            // group, starting at the stream's playback time or, if none is set, now.
            double speed = 0.0;
            int step = 0;
            Date time = null;
            if (stream.getPlaybackTime() != null) {
                time = stream.getPlaybackTime();
            } else {
                time = MainController.getInstance().dateNow();
            }

            updateRecordData(stream, speed, step, time);
        } else if (server.getStatus() == ServerStatus_t.connected) {
            // Live mode with no stream group: a group is created unless one is already being
            // created for this gateway.
            if (!gateway.isStreamGroupPending()) {
                streamGroupCreate(gateway, stream);
            }
        } else if (server.getStatus() != ServerStatus_t.connecting) {
            // A disconnected server is asked to reconnect and the caller gets an nvrDisconnected
            // error for this frame.
            ArrayList<Server> serversToConnect = new ArrayList<Server>(1);
            serversToConnect.add(server);
            MainController.getConnectionManager().connectToServers(serversToConnect);
            streamImageResult(stream, new NetworkError(WebServiceError.nvrDisconnected, ""));
        } else {
            // The server is still connecting, so this frame fails with a generic error and the
            // caller can retry later.
            streamImageResult(stream, new NetworkError(WebServiceError.error, ""));
        }
    }

    /**
     * Thumbnails are fetched only from a connected server; otherwise nothing is sent and no result
     * arrives.
     */
    public void requestThumbnailForCamera(Camera camera, CGRect bounds) {

        if (m_bPaused) {
            return;
        }

        Server server = camera.getServer();
        if ((server != null) && (server.getStatus() == ServerStatus_t.connected))
        {
            imageGet(camera, bounds);
        }
    }

    /**
     * Deletes the live and record streams on the gateway and clears their ids at once, without
     * waiting for the DELETE replies. The next requestImageForStream will therefore create fresh
     * streams. Nothing happens without a full camera, server, gateway and session chain.
     */
    public void closeStreams(CameraStream stream) {

        if (m_bPaused ||
                (stream.getCamera() == null) ||
                (stream.getCamera().getServer() == null) ||
                (stream.getCamera().getServer().getGateway() == null) ||
                (stream.getCamera().getServer().getGateway().getSessionId() == null)) {
            return;
        }

        // Each stream id is destroyed with its own isRecord flag so streamDestroy builds the
        // matching stream/<id> path.
        if (stream.getStreamId() != null) {
            streamDestroy(stream, false);
            stream.setStreamId(null);
        }

        if (stream.getRecordStreamId() != null) {
            streamDestroy(stream, true);
            stream.setRecordStreamId(null);
        }
        // Leaves the stream idle and not stopped, so a later requestImageForStream is not blocked
        // by a stale pending flag.
        stream.setPendingImage(false);
        stream.setStopped(false);
    }

    // The direction code is an angle in degrees, mapped to the gateway's pan/tilt direction name.
    public void startPtzPanDirection(Camera camera, int directionCode) {

        Server server = camera.getServer();
        Gateway gateway = server.getGateway();

        // Every PTZ entry point requires the camera to have a server with a gateway (they are
        // dereferenced without checks), and sends only when both are connected and not paused.
        if (!m_bPaused && (server.getStatus() == ServerStatus_t.connected) && (gateway.getStatus() == GatewayStatus_t.connected)) {

            String directionString = null;
            // Only multiples of 45 from 0 to 315 are mapped, e.g. 90 gives "Right" and 225 gives
            // "DownLeft".
            switch (directionCode){
                case 0:
                    directionString = "Up";
                    break;
                case 45:
                    directionString = "UpRight";
                    break;

                case 90:
                    directionString = "Right";
                    break;

                case 135:
                    directionString = "DownRight";
                    break;

                case 180:
                    directionString = "Down";
                    break;

                case 225:
                    directionString = "DownLeft";
                    break;

                case 270:
                    directionString = "Left";
                    break;

                case 315:
                    directionString = "UpLeft";
                    break;
                // Any other code leaves the direction null, and the command is still sent with it.
                default:
                    break;
            }

            String commandType = "MovePanTilt";
            // The pan/tilt speed is always s_ptzVelocity (0.8), whatever the direction.
            PanTiltDirectionParams panTiltParams = new PanTiltDirectionParams(directionString , s_ptzVelocity);

            ptzCmdExec(camera, commandType, panTiltParams);
        }
    }

    /**
     * Stop commands carry no parameters.
     */
    public void stopPtzPan(Camera camera) {

        Server server = camera.getServer();
        Gateway gateway = server.getGateway();

        if (!m_bPaused && (server.getStatus() == ServerStatus_t.connected) && (gateway.getStatus() == GatewayStatus_t.connected)) {

            String commandType = "StopPanTilt";
            ptzCmdExec(camera, commandType, null);
        }
    }

    /**
     * Continuous zoom in or out until stopPtzZoom is called.
     */
    public void startPtzZoom(Camera camera, boolean zoomIn) {

        Server server = camera.getServer();
        Gateway gateway = server.getGateway();

        if (!m_bPaused && (server.getStatus() == ServerStatus_t.connected) && (gateway.getStatus() == GatewayStatus_t.connected)) {

            String commandType = "MoveZoom";

            ZoomParams zoomParams = new ZoomParams(zoomIn);

            ptzCmdExec(camera, commandType, zoomParams);
        }
    }

    public void stopPtzZoom(Camera camera) {

        Server server = camera.getServer();
        Gateway gateway = server.getGateway();

        if (!m_bPaused && (server.getStatus() == ServerStatus_t.connected) && (gateway.getStatus() == GatewayStatus_t.connected)) {

            String commandType = "StopZoom";

            ptzCmdExec(camera, commandType, null);
        }
    }

    /**
     * Cameras that support relative FOV pan/tilt get a fixed rectangle sent through
     * setPtzRelativeFov; other cameras start a continuous zoom-out that needs a later stopPtzZoom.
     */
    public void setPtzZoomOut(Camera camera){
        if(camera.hasPtzRelativeFovPanTilt()){
            CGRect rect;
            rect = new CGRect(-99.5f, -99.5f, 100.5f, 100.5f);
            setPtzRelativeFov(camera,rect);
        } else {
            startPtzZoom(camera,false);
        }
    }

    /**
     * Jumps to a stored preset identified by both its index and name.
     */
    public void setPtzPreset(Camera camera, PtzPreset preset) {

        Server server = camera.getServer();
        Gateway gateway = server.getGateway();

        if (!m_bPaused && (server.getStatus() == ServerStatus_t.connected) && (gateway.getStatus() == GatewayStatus_t.connected)) {

            String commandType = "GotoPreset";

            GotoPresetParams presetParams = new GotoPresetParams(preset.getIndex(), preset.getName());

            ptzCmdExec(camera, commandType, presetParams);
        }
    }

    /**
     * Sends the rectangle unchanged as a relative field-of-view move.
     */
    public void setPtzRelativeFov(Camera camera, CGRect rect) {

        Server server = camera.getServer();
        Gateway gateway = server.getGateway();

        if (!m_bPaused && (server.getStatus() == ServerStatus_t.connected) && (gateway.getStatus() == GatewayStatus_t.connected)) {

            String commandType = "RelativePtzFov";

            RelativeFovPtzParams fovParams = new RelativeFovPtzParams(rect);

            ptzCmdExec(camera, commandType, fovParams);
        }
    }

    /**
     * The context object is handed back untouched in the EventsResult so callers can match replies
     * to requests.
     */
    public void getEvents(Camera camera, Date startTime, Date endTime, int maxEventCount, Object context) {

        if (m_bPaused) {
            return;
        }

        eventRecGet(camera, startTime, endTime, maxEventCount, context);
    }

    /**
     * Posts an update for one alarm. Success is ignored; a failure goes through
     * serverErrorForResult, which also rewrites the server's status from the error. A null alarm
     * id sends nothing.
     */
    public void alarmUpdate(Server server, String alarmId,AlarmUpdate alarmUpdate){

        if (alarmId == null) {
            return;
        }


        Gateway gateway = server.getGateway();
        // Alarm paths are scoped by the server's base id, e.g. server/<serverId>/alarm/<alarmId>.
        String uri = "server/" + server.getGid().getBaseIdString() + "/alarm/"+alarmId;
        String queryString = null;
        boolean withSession = true;
        String fullPath = getUrl(gateway, uri, queryString, withSession);

        AlarmUpdateReq alarmUpdateReq = new AlarmUpdateReq(alarmUpdate);
        StringEntity entity = getEntity(alarmUpdateReq);

        AsyncHttpClient client = getClient(gateway);

        client.post(null, fullPath, mk_jsonContentHeaders, entity, new AccHttpResponseHandler(gateway, server)
        {
            @Override
            public void doSuccess(int statusCode, Header[] headers, byte[] responseContentBytes) {}

            @Override
            public void doFailure(int statusCode, Header[] headers, byte[] responseContentBytes, Throwable throwable) {
                // The failure updates server status and notifies observers with a ServerResult.
                serverErrorForResult(server,statusCode,responseContentBytes,null);
            }
        });
    }

    /**
     * Fetches one alarm and feeds it to the catalog as if it had arrived in a notification, then
     * sends the parsed AlarmInfo to observers. A null alarm id sends nothing.
     */
    public void alarmGet(Server server, String alarmId){

        if (alarmId == null) {
            return;
        }

        Gateway gateway = server.getGateway();
        String uri = "server/" + server.getGid().getBaseIdString() + "/alarm/"+alarmId;
        String queryString = null;
        boolean withSession = true;
        String fullPath = getUrl(gateway, uri, queryString, withSession);

        AsyncHttpClient client = getClient(gateway);

        client.get(null, fullPath, null,null, new AccHttpResponseHandler(gateway, server)
        {
			@Override
			public void doSuccess(int statusCode, Header[] headers, byte[] responseContentBytes) {
				if(HttpStatus.SC_OK == statusCode){
					
					JSONObject response = getJsonResponse(responseContentBytes);
					GatewayGid gatewayGid = gateway.getGid();
					// Builds the same shape as a notification payload,
					// {"alarms":[{"serverId":id,"added":[alarm]}]}, so processNotification treats
					// the single alarm like a pushed one.
					JSONObject alarmsResponse = new JSONObject();
					JSONObject serverAlarms = new JSONObject();
                    AlarmInfo  rsp = new AlarmInfo(response);
					try{
						serverAlarms.put("serverId", server.getGid().getBaseIdString());
						serverAlarms.put("added", new JSONArray().put(response));
                        JSONArray alarms = new JSONArray();
                        alarms.put(serverAlarms);
                        alarmsResponse.put("alarms", alarms);
                        // The catalog is updated before observers are told, so observers reading
                        // the catalog see the new alarm.
                        MainController.getSystemCatalog().processNotification(gatewayGid,alarmsResponse);
                        // The AlarmInfo is parsed from the raw response and is sent only when the
                        // JSON above was built without an exception.
                        sendResultToObservers(rsp);
						
					}catch(JSONException ex){
						ex.printStackTrace();
					}
				}
			}

			@Override
			public void doFailure(int statusCode, Header[] headers, byte[] responseContentBytes, Throwable throwable) {
				
				// Besides logging, the failure sets the server's status through
				// serverErrorForResult.
				Log.w(mk_streamTag, "Failed finding alarm with Id" + alarmId);
                serverErrorForResult(server,statusCode,responseContentBytes,null);
				
			}
        });
    }

    /**
     * Changes playback speed, step or time for a recorded stream. When connected it creates the
     * record stream group on first use, otherwise it updates the existing one. When not connected
     * it triggers a reconnect through requestImageForStream and parks the update for replay.
     */
    public void updateRecordData(CameraStream stream, double speed, int step, Date time) {

        if (m_bPaused) {
            return;

        }
        Gateway gateway = stream.getCamera().getServer().getGateway();
        Server server = stream.getCamera().getServer();

        // The stream must have a camera with server and gateway; they are dereferenced without
        // checks.
        if (server.getStatus() == ServerStatus_t.connected &&
                gateway.getStatus() == GatewayStatus_t.connected) {
            // The record group is created lazily; its creation reply sends the same update
            // afterwards.
            if (gateway.getRecordStreamGroupId() == null) {
                streamGroupRecordCreate(stream, speed, step, time);
            } else {
                streamGroupUpdate(stream, speed, step, time);
            }
        } else {
            // The parked update is replayed by the three-argument streamImageResult after the
            // stream's next successful image.
            requestImageForStream(stream);
            PendingRequest request = new PendingRequest(PendingRequest_t.streamGroupUpdate);
            request.setContext(stream);
            // Argument order is fixed: speed as Double at 0, step as Integer at 1, optional Date
            // at 2. The replay uses the list size (3) to tell whether a time was given.
            request.args.add(speed);
            request.args.add(step);
            if (time != null) {
                request.args.add(time);
            }
            // Added directly rather than through addRequestToPendingRequests, so repeated calls
            // while disconnected queue one entry each and each is replayed.
            m_pendingRequests.add(request);
        }
    }

    /**
     * Null data, camera or config is logged and dropped with no broadcast.
     */
    public void postAudioForCamera(AudioData data, Camera camera, AudioConfiguration audioConfig) {
        if (data == null || camera == null || audioConfig == null) {
            Log.e(mk_networkTag, "Failed to post audio due to null parameter.");
            return;
        }

        audioPost(data, camera, audioConfig);

    }

    // -------------------------------------------------------------------------
    //                                Private Methods
    // -------------------------------------------------------------------------
    protected long infoGet(Gateway gateway) {

        // First attempt over HTTPS with a fresh request id; the returned id comes back in the
        // GatewayResult observers receive for this connection attempt.
        return infoGet(gateway, true, 0);
    }

    /**
     * Two-stage probe of the gateway's info endpoint. The first attempt (useUnsecureIfFailed true)
     * uses HTTPS. On a non-401 failure, or a 200 with incomplete info, it retries once with the
     * fallback flag set so getUrl switches to http. The second call reuses requestIdCaptured so
     * both attempts report under the same id.
     */
    private long infoGet(Gateway gateway, boolean useUnsecureIfFailed, long requestIdCaptured) {


        // These flags drive getUrl's scheme: both false gives https, attemptingFallBack true gives
        // http.
        if (useUnsecureIfFailed) {
            // This should be first attempt thus setting both to false
            gateway.setDidFallbackToHttp(false);
            gateway.setAttemptingFallBack(false);
        }
        else {
            // We are now attempting to use info get with http
            gateway.setDidFallbackToHttp(false);
            gateway.setAttemptingFallBack(true);
        }

        long requestId = requestIdCaptured;

        // The counter is static and shared by every Network instance, hence the lock. Only first
        // attempts draw a new id; the fallback keeps the captured one.
        synchronized (ms_gatewayRequestIdLock)
        {
            if (useUnsecureIfFailed) {
                requestId = ms_gatewayRequestId;
                ms_gatewayRequestId++;

                // Wraps to 1 rather than 0 or negative, so 0 stays free for results not tied to an
                // infoGet call (serversGet, stream group and error paths pass 0).
                if (ms_gatewayRequestId == Long.MAX_VALUE) {
                    ms_gatewayRequestId = 1;
                }
            }
        }

        String uri = "info";
        String queryString = null;
        // Info is fetched before any session exists, so no s= parameter is added.
        boolean withSession = false;
        String fullUri = getUrl(gateway, uri, queryString, withSession);
        AsyncHttpClient client = getClient(gateway);

        Log.i(mk_networkTag, " info get for gateway " + gateway.getName() + " " + fullUri + " useUnsecureIfFailed is " + useUnsecureIfFailed);

        // Copied to a final local so the anonymous handler can pass it to the retry and to
        // gatewayConnectionResult.
        final long requestID = requestId;
        client.get(null, fullUri, null,null, new AccHttpResponseHandler(gateway)
        {
            @Override
            public void doSuccess(int statusCode, Header[] headers, byte[] responseContentBytes)
            {
                if (statusCode == HttpStatus.SC_OK)
                {
                    JSONObject jsonObj = getJsonResponse(responseContentBytes);
                    GatewayInfo gatewayInfo = new GatewayInfo(jsonObj);

                    // Empty name or version counts as a failed probe even with status 200.
                    if (gatewayInfo != null && gatewayInfo.name.length() != 0 && gatewayInfo.version.length() != 0)
                    {
                        gateway.setName(gatewayInfo.name);
                        gateway.setVersion(new ACCVersion(gatewayInfo.version));
                        // Gateways at 5.4 or later are keyed by the id from the info response;
                        // older or version-less ones use the gateway name, so a rename changes the
                        // gid.
                        if((gateway.getVersion() != null) && !gateway.getVersion().isLesserThan(mk_minNotificationSupport))
                        {
                            gateway.setGid(new GatewayGid(gatewayInfo.id));
                        }
                        else
                        {
                            gateway.setGid(new GatewayGid(gateway.getName()));
                        }

                        // Started before the fallback flags change; attemptingFallBack is still
                        // true on the http attempt, so the server list request built now also goes
                        // over http.
                        serversGet(gateway);

                        // Reaching here on the second attempt means HTTPS failed and HTTP worked;
                        // the warning is shown once and then disabled for this gateway.
                        if (useUnsecureIfFailed==false){
                            Log.w(mk_networkTag, gateway.getName() + " has fallen back to HTTP !!");
                            handleHttpFallbackWarning(gateway);

                            gateway.setDidFallbackToHttp(true);
                            gateway.setShouldShowHttpFallbackWarning(false);
                        }
                        // A success result goes out now; serversGet sends another gateway result
                        // with id 0 when the server list arrives.
                        gatewayConnectionResult(gateway, null, requestID);
                    }
                    else
                    {
                        // An incomplete 200 on HTTPS triggers the HTTP retry; on the HTTP attempt
                        // it becomes a connection failure with status 404.
                        if (useUnsecureIfFailed) {
                            Log.w(mk_networkTag, "Gateway " + gateway.getName() + "infoget failed. Status code was 200 but had an error. Attempting info get again since  useUnsecureIfFailed is " + useUnsecureIfFailed);
                            infoGet(gateway, false, requestID);
                        }
                        else{
                            NetworkError error = new NetworkError(HttpStatus.SC_NOT_FOUND, Utility.getResourceString(R.string.ConnectionFailure));
                            gatewayConnectionResult(gateway, error, requestID);
                        }
                    }
                }
            }
            @Override
            final public void doFailure(int statusCode, Header[] headers, byte[] responseContentBytes, Throwable throwable)
            {
                // A 401 is not retried over HTTP, since credentials and not the transport caused
                // it.
                if (useUnsecureIfFailed && statusCode != HttpStatus.SC_UNAUTHORIZED)
                {

                    gateway.setAttemptingFallBack(true);
                    gateway.setDidFallbackToHttp(false);
                    Log.w(mk_networkTag, "Gateway " + gateway.getName() + "failed infoget. Status code " + statusCode);

                    infoGet(gateway, false, requestID);

                }
                else
                {

                    // Either the HTTP attempt failed or HTTPS got a 401; the gateway gets an error
                    // result under the original request id.
                    gatewayErrorForResult(gateway,statusCode, responseContentBytes, requestID);
                }
            }
        });
        return requestId;
    }

    /**
     * Shows the non-secure connection warning as a separate Alert activity when the gateway still
     * wants it shown. The format string receives the gateway name and the port number twice.
     */
    private void handleHttpFallbackWarning(Gateway gateway) {
        if(gateway.getShouldShowHttpFallbackWarning()) {
            Context context = MainController.getInstance().getApplicationContext();
            String body = String.format(Utility.getResourceString(R.string.GatewayNonSecureConnectionWarningHint), gateway.getName(), gateway.getPortNumber(), gateway.getPortNumber());
            Intent popupIntent = new Intent(context, Alert.class);
            popupIntent.putExtra("Body", body);
            popupIntent.putExtra("Title", Utility.getResourceString(R.string.GatewayNonSecureConnectionWarningTitle));

            // NEW_TASK is needed because the activity is started from the application context, not
            // from an activity.
            context.startActivity(popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Fetches the gateway's server list and reconciles the catalog with it. Every listed server is
     * sent as added, and catalog servers for this gateway that are missing from the list are sent
     * as removed. Then the gateway is reported connected and observers get an empty ServerResult.
     */
    private void serversGet(final Gateway gateway) {

        String uri = "server";
        String queryString = null;
        // The server list is read without a session id, before sessionOpen has run.
        boolean withSession = false;
        String fullUri = getUrl(gateway, uri, queryString, withSession);
        AsyncHttpClient client = getClient(gateway);

        client.get(null, fullUri, null, null, new AccHttpResponseHandler(gateway)
        {
            @Override
            public void doSuccess(int statusCode, Header[] headers, byte[] responseContentBytes)
            {
                if (statusCode == HttpStatus.SC_OK)
                {
                    JSONObject jsonObj = getJsonResponse(responseContentBytes);
                    ServerInfoList result = new ServerInfoList(jsonObj);

                    // Collect the known servers of this gateway as removal candidates
                    HashSet<ServerGid> removeCandidates = new HashSet<ServerGid>();
                    for (Server server : MainController.getSystemCatalog().getServersForGateway(gateway.getGid())) {
                        removeCandidates.add(server.getGid());
                    }

                    try {
                        JSONObject newServerJson = new JSONObject();
                        JSONObject dataObject = new JSONObject();
                        JSONArray added = new JSONArray();
                        JSONArray removed = new JSONArray();
                        // Every listed server goes into added, not only new ones. E.g. catalog A,B
                        // and response B,C give added [B,C] and removed [A].
                        for (ServerInfo info : result.servers) {

                            ServerGid gid = new ServerGid(info.id, gateway.getGid());
                            added.put(info.archive());
                            removeCandidates.remove(gid);

                        }
                        // Removed servers are announced to MainController before the catalog
                        // processes the removal.
                        for (ServerGid gid : removeCandidates) {
                            removed.put(gid.getBaseIdString());
                            Server obsoleteServer = MainController.getSystemCatalog().getServer(gid);
                            if (obsoleteServer != null) {
                                MainController.getInstance().notifyNetworkObjectChange(obsoleteServer);
                            }
                        }

                        if (added.length() > 0) {
                            dataObject.put("added", added);
                        }
                        if (removed.length() > 0) {
                            dataObject.put("removed", removed);
                        }

                        // Unlike camerasGet, the servers payload is a single object
                        // {"servers":{"added":[...],"removed":[...]}} with no serverId, and it
                        // goes through the ConnectionManager rather than the catalog directly.
                        if ((added.length() > 0) || (removed.length() > 0)) {
                            newServerJson.put("servers",dataObject);

                            // Nothing is sent when the response lists no servers and the catalog
                            // had none.
                            MainController.getConnectionManager().processNotification(gateway.getGid(), newServerJson);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The gateway is marked connected again with request id 0, which also replays
                    // any sessionOpen requests parked for it.
                    gatewayConnectionResult(gateway, null, 0);

                    // An empty ServerResult tells observers the server list changed without naming
                    // a server.
                    ServerResult rsp = new ServerResult();
                    sendResultToObservers(rsp);
                }
                else
                {
                    gatewayErrorForResult(gateway,statusCode,responseContentBytes,0);
                }
            }

            @Override
            final public void doFailure(int statusCode, Header[] headers, byte[] responseContentBytes, Throwable throwable)
            {

                gatewayErrorForResult(gateway,statusCode,responseContentBytes,0);
            }
        });
    }

    /**
     * Opens a session (or adds servers to the current one) for a batch of servers that must all
     * belong to the first server's gateway. Servers accepted by the gateway go on to sessionAuth
     * with their nonce; rejected ones get a server error result. An empty list sends nothing.
     */
    protected void sessionOpen(final ArrayList<Server> servers) {

        if (servers.size() <= 0) {
            return;
        }

        // The first server's gateway is used for every server in the list.
        Gateway gateway = servers.get(0).getGateway();

        String uri = "session";
        String queryString = null;
        boolean withSession = true;
        String fullUri = null;
        // With an existing session id the request adds servers to that session; without one the
        // gateway opens a new session.
        if (gateway.getSessionId() != null) {
            fullUri = getUrl(gateway, uri, queryString, withSession);
        } else {
            withSession = false;
            fullUri = getUrl(gateway, uri, queryString, withSession);
        }

        // The request lists the servers and the application id.
        SessionOpenReq sessionOpenReq = new SessionOpenReq(servers, MainController.getApplicationId());
        StringEntity entity = getEntity(sessionOpenReq);

        AsyncHttpClient client = getClient(gateway);

        client.post(null, fullUri, mk_jsonContentHeaders, entity, new AccHttpResponseHandler(gateway) {

            @Override
            public void doSuccess(int statusCode, Header[] headers, byte[] responseContentBytes) {
                if (statusCode == HttpStatus.SC_OK) {
                    JSONObject jsonObj = getJsonResponse(responseContentBytes);
                    SessionOpenRsp rsp = new SessionOpenRsp(jsonObj);
                    // The session id from the reply replaces any previous one before the auth
                    // step, which puts it in its URL path.
                    gateway.setSessionId(rsp.sessionId);
                    ArrayList<Server> serversToAuth = new ArrayList<Server>();
                    for (ServerAddRsp addRsp : rsp.addRspList) {
                        ServerGid serverId = new ServerGid(addRsp.serverId, gateway.getGid());
                        Server server = MainController.getSystemCatalog().getServer(serverId);
                        // Servers the catalog no longer knows are skipped without a result.
                        if (server == null) {
                            continue;
                        } else if (addRsp.error.code == WebServiceError.success) {
                            // A copy of the server carrying the gateway's nonce and auth types;
                            // sessionAuth builds its credentials from these copies, while the
                            // catalog object is not changed.
                            serversToAuth.add(new Server(server.getGid(), server.getName(), server.getStatus(), server.getUsername(), server.getPassword(), server.getLastConnectTime(), addRsp.nonce, server.getError(), addRsp.authTypes));
                        } else {
                            serverErrorForResult(server, statusCode, null, addRsp.error);
                        }
                    }
                    // Called even when no server was accepted; sessionAuth returns at once on an
                    // empty list.
                    sessionAuth(serversToAuth);
                }
            }

            @Override
            final public void doFailure(int statusCode, Header[] headers, byte[] responseContentBytes, Throwable throwable) {
                NetworkError error = errorForResponse(statusCode, responseContentBytes, null);
                // An invalid session id is cleared and the whole batch is reopened as a new
                // session, repeating for as long as the gateway answers sessionInvalid.
                if ((error != null) && error.getCode() == WebServiceError.sessionInvalid) {
                    // Bad Session -> Force new session

                    servers.get(0).getGateway().setSessionId(null);
                    sessionOpen(servers);
                } else {
                    // Any other failure fails every server in the batch with the same status and
                    // body.
                    for (Server server : servers) {
                        serverErrorForResult(server, statusCode, responseContentBytes, null);
                    }
                }
            }
        });
    }

    /**
     * Sends credentials for the servers accepted by sessionOpen. Each server whose auth entry
     * succeeds then loads its cameras and saved views, and each of those fetches reports the
     * server connected when it completes. An empty list sends nothing.
     */
    private void sessionAuth(final ArrayList<Server> servers) {

        if (servers.size() <= 0) {

            return;
        }

        Gateway gateway = servers.get(0).getGateway();

        // The session id is part of the path here, so no s= query parameter is added.
        String uri = "session/" + gateway.getSessionId();
        String queryString = null;
        boolean withSession = false;
        String fullUri = getUrl(gateway, uri, queryString, withSession);

        SessionAuthReq sessionAuthReq = new SessionAuthReq(servers);
        StringEntity entity = getEntity(sessionAuthReq);
        AsyncHttpClient client = getClient(gateway);

        client.post(null, fullUri, mk_jsonContentHeaders, entity, new AccHttpResponseHandler(gateway) {

            @Override
            public void doSuccess(int statusCode, Header[] headers, byte[] responseContentBytes) {

                if (statusCode == HttpStatus.SC_OK) {
                    JSONObject jsonObj = getJsonResponse(responseContentBytes);
                    SessionAuthRsp rsp = new SessionAuthRsp(jsonObj);
                    for (ServerAuthRsp info : rsp.authRspList) {
                        Server server = null;
                        for (Server testServer : servers) {
                            // Reply entries are matched to the requested servers by base id
                            // string; an entry that matches none is only logged.
                            if (testServer.getGid().getBaseIdString().equals(info.serverId)) {
                                server = testServer;
                                break;
                            }
                        }
                        if(server == null) {
                            Log.e(mk_networkTag, "SessionAuth contains null server!");
                        }
                        else if (info.error.code == WebServiceError.success) {
                            // Both lists are fetched in parallel; each success calls
                            // serverConnectionResult, so a server is reported connected up to
                            // twice.
                            camerasGet(server);
                            savedViewsGet(server);
                        } else {
                            serverErrorForResult(server, statusCode, null, info.error);
                        }
                    }
                }

            }

            @Override
            final public void doFailure(int statusCode, Header[] headers, byte[] responseContentBytes, Throwable throwable) {
                NetworkError error = errorForResponse(statusCode, responseContentBytes, null);
                // A bad session sends the whole batch back through sessionOpen, which clears the
                // id and authenticates again.
                if ((error != null) && error.getCode() == WebServiceError.sessionInvalid) {
                    // Bad Session -> Force new session
                    servers.get(0).getGateway().setSessionId(null);
                    sessionOpen(servers);
                } else {
                    for (Server server : servers) {
                        serverErrorForResult(server, statusCode, responseContentBytes, null);
                    }
                }
            }
        });
    }

    /**
     * Registers the push token with the push provider's endpoint, which is addressed as a Gateway
     * built from the provider. The outcome is broadcast on k_gcmRegistrationCallbackIntent.
     */
    private void registerPushClient(final PushProvider provider, PushClientToken registerToken)
    {

        StringEntity entity = getEntity(new RegisterPushClientReq(registerToken));

        // The provider-backed Gateway supplies the address, session id and HTTP client; it is not
        // in the catalog.
        Gateway fakeGateway = new Gateway(provider);

        String fullUri = getUrl(fakeGateway, "session/" + fakeGateway.getSessionId() + "/push", null, false);

        AsyncHttpClient client = getClient(fakeGateway);

        Log.d(mk_networkTag, "Attempt To Register");
        client.post(null, fullUri, mk_jsonContentHeaders, entity, new AccHttpResponseHandler(fakeGateway)
        {
            @Override
            public void doFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
            {
                gcmRegistrationErrorForResult(provider, statusCode, responseBody);
            }

            @Override
            public void doSuccess(int statusCode, Header[] headers, byte[] responseBody)
            {
                // A 200 is broadcast with no error; other success codes send no broadcast.
                if(HttpStatus.SC_OK == statusCode)
                {
                    gcmRegistrationErrorForResult(provider, statusCode, responseBody);
                }
            }
        });

    }

    /**
     * Deletes the push registration for the token at session/<id>/push/<token>; the outcome is
     * broadcast with register=false.
     */
    private void unregisterPushClient(final PushProvider provider, String token)
    {

        Gateway fakeGateway = new Gateway(provider);
        // The token is appended to the path as given, without encoding.
        String fullUri = getUrl(fakeGateway, "session/" + fakeGateway.getSessionId() + "/push" + "/" + token, null, false);
        AsyncHttpClient client = getClient(fakeGateway);
        Log.d(mk_networkTag, "Attempt To Unregister");
        client.delete(null, fullUri, null,null, new AccHttpResponseHandler(fakeGateway)
        {
            @Override
            public void doFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
            {
                gcmUnRegistrationErrorForResult(provider, statusCode, responseBody);
            }

            @Override
            public void doSuccess(int statusCode, Header[] headers, byte[] responseBody)
            {
                if(HttpStatus.SC_OK == statusCode)
                {
                    gcmUnRegistrationErrorForResult(provider, statusCode, responseBody);
                }
            }
        });

    }

    /**
     * Fetches the server's camera list and reconciles the catalog with it, like serversGet does
     * for servers. On success the server is reported connected; failures go through
     * serverErrorForResult.
     */
    private void camerasGet(final Server server) {


        Gateway gateway = server.getGateway();

        String uri = "server/" + server.getGid().getBaseIdString() + "/cam";
        String queryString = null;
        boolean withSession = true;
        String fullUri = getUrl(gateway, uri, queryString, withSession);
        AsyncHttpClient client = getClient(gateway);

        client.get(null, fullUri, null, null, new AccHttpResponseHandler(gateway, server) {

            @Override
            public void doSuccess(int statusCode, Header[] headers, byte[] responseContentBytes) {
                if (statusCode == HttpStatus.SC_OK) {
                    JSONObject jsonObj = getJsonResponse(responseContentBytes);
                    CameraInfoList result = new CameraInfoList(jsonObj);


                    // Collect the known cameras of this server as removal candidates
                    HashSet<CameraGid> removeCandidates = new HashSet<CameraGid>();
                    for (Camera camera : MainController.getSystemCatalog().getCamerasForServer(server.getGid())) {
                        removeCandidates.add(camera.getGid());
                    }

                    try {
                        JSONObject newCameraJson = new JSONObject();
                        JSONObject dataObject = new JSONObject();
                        JSONArray added = new JSONArray();
                        JSONArray removed = new JSONArray();
                        // Every listed camera goes into added, and cameras still in
                        // removeCandidates afterwards are removed, e.g. catalog c1,c2 and response
                        // c2,c3 give added [c2,c3] and removed [c1].
                        for (CameraInfo info : result.cameras) {

                            CameraGid gid = new CameraGid(info.id, server.getGid());
                            added.put(info.archive());
                            removeCandidates.remove(gid);

                        }
                        for (CameraGid gid : removeCandidates) {
                            removed.put(gid.getBaseIdString());
                            Camera obsoleteCamera = MainController.getSystemCatalog().getCamera(gid);
                            if (obsoleteCamera != null) {
                                MainController.getInstance().notifyNetworkObjectChange(obsoleteCamera);
                            }
                        }

                        if (added.length() > 0) {
                            dataObject.put("added", added);
                        }
                        if (removed.length() > 0) {
                            dataObject.put("removed", removed);
                        }

                        // The cameras payload is an array of per-server objects,
                        // {"cameras":[{"serverId":id,"added":[...],"removed":[...]}]}, fed
                        // straight to the catalog.
                        if ((added.length() > 0) || (removed.length() > 0)) {
                            dataObject.put("serverId",server.getGid().getBaseIdString());
                            JSONArray dataArray = new JSONArray();
                            dataArray.put(dataObject);
                            newCameraJson.put("cameras",dataArray);

                            MainController.getSystemCatalog().processNotification(gateway.getGid(), newCameraJson);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Sent even when the list was unchanged, so a successful camera fetch always
                    // marks the server connected and replays its parked requests.
                    serverConnectionResult(server, null);
                }
            }

            @Override
            final public void doFailure(int statusCode, Header[] headers, byte[] responseContentBytes, Throwable throwable) {

                serverErrorForResult(server, statusCode, responseContentBytes, null);
            }
        });
    }

    /**
     * Same reconciliation as camerasGet for the server's saved views, under the "savedviews" key.
     * Unlike camerasGet, a non-200 success is reported as a server error too.
     */
    private void savedViewsGet(final Server server) {


        Gateway gateway = server.getGateway();

        // The path ends with a slash: server/<id>/savedview/.
        String uri = "server/" + server.getGid().getBaseIdString() + "/savedview" + '/';
        String queryString = null;
        boolean withSession = true;
        String fullUri = getUrl(gateway, uri, queryString, withSession);
        AsyncHttpClient client = getClient(gateway);

        client.get(null, fullUri, null, null, new AccHttpResponseHandler(gateway, server) {

            @Override
            public void doSuccess(int statusCode, Header[] headers, byte[] responseContentBytes) {
                if (statusCode == HttpStatus.SC_OK) {
                    JSONObject jsonObj = getJsonResponse(responseContentBytes);
                    SavedViewInfoList result = new SavedViewInfoList(jsonObj);


                    // Known saved views of this server are the removal candidates.
                    HashSet<SavedViewGid> removeCandidates = new HashSet<SavedViewGid>();
                    for (SavedViewInfo known : MainController.getSystemCatalog().getSavedViewsForServer(server.getGid())) removeCandidates.add(known.getGid());

                    try {
                        JSONObject newSavedViewJson = new JSONObject();
                        JSONObject dataObject = new JSONObject();
                        JSONArray added = new JSONArray();
                        JSONArray removed = new JSONArray();
                        for (SavedViewInfo savedView : result.getSavedViews()) {

                            // The parsed view's gid is rebuilt under this server so it equals the
                            // catalog's gid and can be struck from the removal candidates.
                            SavedViewGid gid = new SavedViewGid(savedView.getGid().getBaseIdString(), server.getGid());
                            savedView.setGid(gid);
                            added.put(savedView.archive());
                            removeCandidates.remove(gid);

                        }
                        for (SavedViewGid gid : removeCandidates) {
                            removed.put(gid.getBaseIdString());
                            SavedViewInfo obsoleteSavedView = MainController.getSystemCatalog().getSavedView(gid);
                            if (obsoleteSavedView != null) {
                                MainController.getInstance().notifyNetworkObjectChange(obsoleteSavedView);
                            }
                        }

                        if (added.length() > 0) {
                            dataObject.put("added", added);
                        }
                        if (removed.length() > 0) {
                            dataObject.put("removed", removed);
                        }

                        // serverId is added only when there is a change, matching the camera
                        // payload shape.
                        if ((added.length() > 0) || (removed.length() > 0)) {

                            dataObject.put("serverId",server.getGid().getBaseIdString());
                            JSONArray dataArray = new JSONArray();
                            dataArray.put(dataObject);
                            newSavedViewJson.put("savedviews",dataArray);


                            MainController.getSystemCatalog().processNotification(gateway.getGid(), newSavedViewJson);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Like camerasGet, success reports the server connected and replays its parked
                    // requests.
                    serverConnectionResult(server, null);
                }
                else{
                    // Non-200 responses delivered as success still count as a server failure here.
                    serverErrorForResult(server, statusCode, responseContentBytes, null);
                }
            }

            @Override
            final public void doFailure(int statusCode, Header[] headers, byte[] responseContentBytes, Throwable throwable) {

                serverErrorForResult(server, statusCode, responseContentBytes, null);
            }
        });
    }

    /**
     * Deletes the gateway session; success is ignored.
     */
    private void closeSession(final Gateway gateway){

        String fullUri = getUrl(gateway, "session/" + gateway.getSessionId(), null, false);
        AsyncHttpClient client = getClient(gateway);
        // Null gateway and server in the handler make processPossibleStateChange_ return at once,
        // so failures here trigger no reset or reconnect.
        client.delete(null, fullUri, null,null, new AccHttpResponseHandler(null,null)
        {
            @Override
            public void doSuccess(int statusCode, Header[] headers, byte[] responseBody) {}

            @Override
            public void doFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
            {
                // A failed close still goes through gatewayConnectionResult, which marks the
                // gateway networkError and its servers error.
                gatewayErrorForResult(gateway, statusCode, responseBody);
            }
        });
    }

    /**
     * Long-polls the gateway for notifications, with the server holding the request up to
     * timeoutMs. Each notification body is handed to the NotificationManager. The caller re-polls
     * through pollForUpdates.
     */
    private void notificationsGet(final Gateway gateway, int timeoutMs, ArrayList<NotificationTypes_t> notificationsToInclude) {


        String notificationFilter = "";
        // With no types given, no include parameter is sent.
        if((notificationsToInclude != null) && (notificationsToInclude.size() > 0))
        {
            notificationFilter = "";
            for(NotificationTypes_t type : notificationsToInclude)
            {
                // The comma goes only before the second and later names, e.g. [alarms, cameras]
                // becomes "alarms,cameras".
                notificationFilter += (notificationFilter==""?"":",") + type.name();
            }

            notificationFilter = "&include=" + notificationFilter;
        }

        String uri = "notifications";
        // E.g. timeout 30000 with that filter gives "to=30000&include=alarms,cameras"; getUrl puts
        // the session id in front.
        String queryString = "to=" + timeoutMs + notificationFilter;
        boolean withSession = true;
        String fullUri = getUrl(gateway, uri, queryString, withSession);
        AsyncHttpClient client = getClient(gateway);

        client.get(null, fullUri, null, null, new AccHttpResponseHandler(gateway)
        {
            @Override
            public void doSuccess(int statusCode, Header[] headers, byte[] responseContentBytes)
            {
                if (statusCode == HttpStatus.SC_OK)
                {
                    JSONObject jsonObj = getJsonResponse(responseContentBytes);
                    if (jsonObj != null)
                    {
                        // Only a 200 with a JSON object body is processed; other bodies are
                        // dropped quietly.
                        MainController.getNotificationManager().processNotification(gateway, jsonObj);
                    }
                }
            }

            @Override
            final public void doFailure(int statusCode, Header[] headers, byte[] responseContentBytes, Throwable throwable)
            {
                // The gateway is marked as failed first, then the NotificationManager decides how
                // to continue polling from the exception.
                gatewayErrorForResult(gateway, statusCode, responseContentBytes);
                MainController.getNotificationManager().handleGatewayConnectionError(gateway, throwable);
            }
        });
    }

    /**
     * Uploads one audio packet to a camera, with the RTP-style metadata in X-avg headers. The
     * outcome is broadcast rather than sent to observers. A camera without server or gateway is
     * logged and nothing is broadcast.
     */
    private void audioPost(final AudioData audioData,   final Camera camera, final AudioConfiguration audioConfig)
    {
        Server server = camera.getServer();
        if (server == null) {
            Log.e(mk_networkTag, "Failed to post audio. Couldn't find Server for camera: " + camera.getName());
            return;
        }
        Gateway gateway = server.getGateway();
        if (gateway == null) {
            Log.e(mk_networkTag, "Failed to post audio. Couldn't find Gateway for camera: " + camera.getName());
            return;
        }

        String uri = "server/" + server.getGid().getBaseIdString() + "/cam/" + camera.getGid().getBaseIdString() + "/audio";
        String fullUri = getUrl(gateway, uri, null, true);

        AsyncHttpClient client = getClient(gateway);

        // Empty body used when the AudioData has no payload, which turns the post into a support
        // probe.
        byte [] audioDataBytes = new byte[0];

        // Payload type, sequence number, timestamp and SSRC come from the config and packet; the
        // no-cache headers keep intermediaries from caching the POST.
        Header[] headers = {
                new BasicHeader("X-avg-payload-type", String.valueOf(audioConfig.getAudioFormat().toInt())),
                new BasicHeader("X-avg-media-sequence", String.valueOf(audioData.getSequenceNumber())),
                new BasicHeader("X-avg-media-timestamp", String.valueOf(audioData.getTimestamp())),
                new BasicHeader("X-avg-ssrc", audioConfig.getSsrcString()),
                new BasicHeader("Content-Type", audioConfig.getAudioFormatString()),
                new BasicHeader("Pragma", "no-cache"),
                new BasicHeader("Cache-Control", "no-cache, no-store, must-revalidate")
        };

        ByteArrayEntity audioPostEntity;
        // The packet's byte array is wrapped as the request body.
        if (audioData.getData() != null) {
            audioPostEntity = new ByteArrayEntity(audioData.getData());
        }
        else {
            audioPostEntity = new ByteArrayEntity(audioDataBytes);
        }

        client.post(null, fullUri, headers, audioPostEntity, new AccHttpResponseHandler(gateway, server) {

            @Override
            public void doSuccess(int statusCode, Header[] headers, byte[] responseContentBytes) {

                handleResult(statusCode, responseContentBytes);
            }

            @Override
            final public void doFailure(int statusCode, Header[] headers, byte[] responseContentBytes, Throwable throwable) {

                handleResult(statusCode, responseContentBytes);
            }

            private void handleResult(int statusCode, byte[] responseContentBytes)
            {
                // errorForResponse never returns null, so every broadcast carries a NetworkError,
                // even on success; e.g. a 200 with an empty body yields code 200 with the
                // connection-failure text. Receivers must judge by the code.
                NetworkError error = errorForResponse(statusCode, responseContentBytes, null);
                String intent;
                // The topic is chosen from the original request: no payload means the support
                // probe topic.
                if (audioData.getData() == null) {
                    intent = k_audioPostSupportIntentTopic;
                }
                else {
                    intent = k_audioPostResultIntentTopic;
                }

                broadcastNetworkError(intent, error);
            }
        });
    }

    /**
     * Fetches one JPEG still of the camera for a region and size given by bounds, and sends an
     * ImageThumbnailResult. A bad session reconnects the gateway's servers and parks the request
     * for replay.
     */
    private void imageGet(final Camera camera, CGRect bounds) {

        Server server = camera.getServer();
        Gateway gateway = server.getGateway();

        String uri = "server/" + server.getGid().getBaseIdString() + "/cam/" + camera.getGid().getBaseIdString() + "/image";
        // Region of interest
        String ROI = "x=" + (int)bounds.left + "&y=" + (int)bounds.top + "&w=" + (int)bounds.right + "&h=" + (int)bounds.bottom;
        // JPEG quality for the response image
        ROI += "&q=" + jpegQuality();
        // bounds left, top, right and bottom are truncated to int and sent as x, y, w and h, e.g.
        // (0,0,320,240) at quality 7 gives "x=0&y=0&w=320&h=240&q=7".
        String fullUri = getUrl(gateway, uri, ROI, true);
        AsyncHttpClient client = getClient(gateway);
        client.get(null, fullUri, null, null, new AccHttpResponseHandler(gateway, server) {
            @Override
            public void doSuccess(int statusCode, Header[] headers, byte[] responseContentBytes)
            {
                if (statusCode == HttpStatus.SC_OK)
                {
                    Bitmap image = null;
                    // The image stays null for an empty body or undecodable data, and the result
                    // is still sent.
                    if (responseContentBytes != null)
                    {
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inPurgeable = true;
                        image = BitmapFactory.decodeByteArray(responseContentBytes, 0, responseContentBytes.length, opts);
                    }

                    cameraThumbnailResult(camera, image, null);
                }
            }

            @Override
            public void doFailure(int statusCode, Header[] headers, byte[] responseContentBytes,
                                  Throwable throwable) {
                NetworkError error = errorForResponse(statusCode, responseContentBytes, null);

                // errorForResponse is never null, so getCode() is called directly.
                if (error.getCode() == WebServiceError.sessionInvalid) {
                    // Bad Session -> Force new session

                    if (gateway.getStatus() == GatewayStatus_t.connected) {
                        MainController.getConnectionManager().resetSessionForGateway(gateway);
                        MainController.getConnectionManager().connectToServers(MainController.getSystemCatalog().getServersForGateway(gateway.getGid()));
                    }

                    // The bounds are kept at args index 0, which serverConnectionResult reads when
                    // it replays the thumbnail request.
                    PendingRequest request = new PendingRequest(PendingRequest_t.imageGet);
                    request.setContext(camera);
                    request.args.add(bounds);
                    addRequestToPendingRequests(request);
                } else {
                    // Other failures deliver a thumbnail result with no image and the error.
                    cameraThumbnailResult(camera, null, error);
                }
            }
        });
    }

    /**
     * Builds (but does not fetch) a thumbnail URL for an alarm's device, including the session id.
     * E.g. width 160, height 120 and no time give
     * "server/<sid>/cam/<device>/image?s=<session>&x=0&y=0&w=160&h=120&q=<quality>".
     */
    public String alarmThumbnailUrl( String deviceId, String time,Server server, int imageWidth, int imageHeight){

        Gateway gateway = server.getGateway();

        String serverId  = server.getGid().getBaseIdString();
        String uri = "server/" + serverId + "/cam/" + deviceId + "/image";

        String ROI;
        // A time selects the recorded frame at that moment; without one the live image is fetched.
        if(time != null){
            ROI = "x=0" + "&y=0" + "&w=" + String.valueOf(imageWidth) + "&h=" + String.valueOf(imageHeight) + "&q=" + jpegQuality() + "&time=" + time;
        }
        else{
            ROI = "x=0" + "&y=0" + "&w=" + String.valueOf(imageWidth) + "&h=" + String.valueOf(imageHeight) + "&q=" + jpegQuality();
        }

        return getUrl(gateway, uri, ROI, true);
    }

    /**
     * Fetches a thumbnail from a prebuilt URL and tags the result with the device id. Failures and
     * non-200 replies send null bytes (non-200 success sends nothing). A null server sends
     * nothing.
     */
    public void liveAlarmThumbnailGet(final ImageView imageView, final String deviceId, String fullUri, Server server){

        if(server == null){
            return;
        }

        Gateway gateway = server.getGateway();
        AsyncHttpClient client = getClient(gateway);

        client.get(null, fullUri, null, null, new AccHttpResponseHandler(gateway, server) {
            @Override
            final public void doSuccess(int statusCode, Header[] headers, byte[] responseContentBytes) {
                if (statusCode == HttpStatus.SC_OK) {
                    // The device id is passed where alarmThumbnailGet passes the URL, so observers
                    // can match results from either call.
                    alarmThumbnailResult(imageView, responseContentBytes, deviceId);
                }
            }

            @Override
            final public void doFailure(int statusCode, Header[] headers, byte[] responseContentBytes, Throwable throwable) {
                alarmThumbnailResult(imageView, null, deviceId);
            }
        });
    }

    /**
     * Same as liveAlarmThumbnailGet, but the result is tagged with the URL itself.
     */
    public void alarmThumbnailGet(final ImageView imageView, final String fullUri, Server server){

        if(server == null){
            return;
        }

        Gateway gateway = server.getGateway();
        AsyncHttpClient client = getClient(gateway);

        client.get(null, fullUri, null, null, new AccHttpResponseHandler(gateway, server) {
            @Override
            final public void doSuccess(int statusCode, Header[] headers, byte[] responseContentBytes) {
                if (statusCode == HttpStatus.SC_OK) {
                    alarmThumbnailResult(imageView, responseContentBytes, fullUri);
                }
            }

            @Override
            final public void doFailure(int statusCode, Header[] headers, byte[] responseContentBytes, Throwable throwable) {
                alarmThumbnailResult(imageView, null, fullUri);
            }
        });


    }

    /**
     * Requests the next frame of an existing live or record stream and sends a StreamImageResult
     * with the image, its timestamp and its source rectangle. At most one image request is
     * outstanding per stream, guarded by the pending flag.
     */
    private void imageGetStream(final CameraStream stream) {

        // Skips when a frame is already on its way or the stream was stopped.
        if (stream.isPendingImage() || stream.isStopped()) {
            return;
        }

        // A missing id for the current mode is reported as streamInvalid at once, without a
        // request.
        if (((stream.getRecordMode()) && (stream.getRecordStreamId() == null)) ||
                (!stream.getRecordMode() && stream.getStreamId() == null)) {
            streamImageResult(stream, new NetworkError(WebServiceError.streamInvalid, ""));
            return;
        }

        // Set before sending so a second call cannot start a parallel request; both handler paths
        // clear it.
        stream.setPendingImage(true);
        Gateway gateway = stream.getCamera().getServer().getGateway();
        final Server requestServer = stream.getCamera().getServer();
        final boolean isRecord = stream.getRecordMode();

        String imageUri = "stream/" + (isRecord ? stream.getRecordStreamId() : stream.getStreamId()) + "/image";
        // sel=next asks for the next new frame, with to=30000 passed as the wait limit.
        String fullUri = getUrl(gateway, imageUri, "sel=next&to=30000", true);
        AsyncHttpClient client = getClient(gateway);

        client.get(null, fullUri, null, null, new AccHttpResponseHandler(gateway, requestServer) {

            @Override
            public void doSuccess(int statusCode, Header[] headers, byte[] responseContentBytes) {

                // Cleared before the stopped check so a restarted stream can request again.
                stream.setPendingImage(false);

                // A stream stopped while waiting discards the frame without notifying anyone.
                if (stream.isStopped()) {
                    return;
                }

                if (statusCode == HttpStatus.SC_OK) {
                    Date timestamp = new Date();
                    // Defaults describe the full source (0,0)-(1,1) and the local receive time,
                    // used when the gateway omits the X-Avg headers.
                    float left = 0, top = 0, right = 1, bottom = 1;
                    CGRect originalRect = new CGRect(0, 0, 1, 1);
                    Bitmap image = null;
                    if (responseContentBytes != null) {
                        try {
                            BitmapFactory.Options opts = new BitmapFactory.Options();
                            opts.inPurgeable = true;
                            opts.inInputShareable = true;
                            image = BitmapFactory.decodeByteArray(responseContentBytes, 0, responseContentBytes.length, opts);
                        } catch (OutOfMemoryError memWarningException) {
                            // On decode running out of memory, the controller is told to free
                            // memory and the frame fails with the no-memory message.
                            logString("Image get stream memory warning: " + responseContentBytes.length + " bytes");
                            MainController.getInstance().handleMemoryWarning();
                            streamImageResult(stream, new NetworkError(WebServiceError.error, Utility.getResourceString(R.string.ViewPortNoMem)));
                            return;
                        }

                        // Header names are compared case-insensitively; the timestamp is parsed
                        // with dateFromString, and the source edges are floats.
                        for (Header header : headers) {
                            String headerKey = header.getName();
                            String headerValue = header.getValue();
                            if (headerKey.equalsIgnoreCase("X-Avg-Timestamp")) {
                                timestamp = dateFromString(headerValue);
                            } else if (headerKey.equalsIgnoreCase("X-Avg-Src-L")) {
                                left = Float.valueOf(headerValue);
                            } else if (headerKey.equalsIgnoreCase("X-Avg-Src-T")) {
                                top = Float.valueOf(headerValue);
                            } else if (headerKey.equalsIgnoreCase("X-Avg-Src-R")) {
                                right = Float.valueOf(headerValue);
                            } else if (headerKey.equalsIgnoreCase("X-Avg-Src-B")) {
                                bottom = Float.valueOf(headerValue);
                            }
                        }
                        originalRect.set(left, top, right, bottom);
                    }

                    // This result goes through the three-argument streamImageResult, which also
                    // replays parked playback updates for the stream.
                    StreamImageResult result = new StreamImageResult(stream, image, timestamp, originalRect, isRecord, null);
                    streamImageResult(stream, result, null);

                }
            }

            @Override
            public void doFailure(int statusCode, Header[] headers, byte[] responseContentBytes, Throwable throwable) {
                stream.setPendingImage(false);
                Camera camera = stream.getCamera();

                // A 400, which includes most transport failures mapped by processStatusCodeError_,
                // is reported as a CameraResult only, without a StreamImageResult.
                if (statusCode == HttpStatus.SC_BAD_REQUEST) {
                    cameraErrorForResult(camera, statusCode, responseContentBytes);
                    return;
                }

                NetworkError error = errorForResponse(statusCode, responseContentBytes, null);
                // The gateway no longer knows the stream: if the request path holds one of the
                // stream's ids, the id for the current mode is cleared so the next
                // requestImageForStream recreates it.
                if (statusCode == HttpStatus.SC_NOT_FOUND && error != null && error.getCode() == WebServiceError.streamInvalid) {
                    // The server is unaware of the stream; drop its id so it gets recreated

                    int streamExists = findStreamType(stream, imageUri);
                    // findStreamType returns 0 when the path holds neither id, e.g. when the ids
                    // were replaced while the request was running; then nothing is cleared.
                    if (streamExists != 0) {
                        if (stream.getRecordMode()) {
                            stream.setRecordStreamId(null);
                        } else {
                            stream.setStreamId(null);
                        }
                    }

                    streamImageResult(stream, error);
                } else if (throwable != null && throwable instanceof ConnectTimeoutException) {
                    // A direct connect timeout is reported on the stream as a 400 error.
                    streamImageResult(stream, new NetworkError(HttpStatus.SC_BAD_REQUEST, ""));
                } else {
                    // Other failures may reset the session, the stream group or the server status
                    // before a CameraResult is sent.
                    handleImageGetErrorForResult(stream, statusCode, responseContentBytes);
                }
            }
        });
    }

    /**
     * Creates the gateway's live stream group. On success it stores the group id and max speed,
     * replays image requests parked for this gateway, and ends this frame with a generic error so
     * the caller's next request creates the stream.
     */
    private void streamGroupCreate(Gateway gateway, final CameraStream stream) {


        String uri = "streamGroup";
        String queryString = null;
        boolean withSession = true;
        String fullUri = getUrl(gateway, uri, queryString, withSession);

        // "live" groups hold live streams; streamGroupRecordCreate uses "play" for playback.
        StreamGroupCreate strmGroupCreate = new StreamGroupCreate("live");
        StringEntity entity = getEntity(strmGroupCreate);
        AsyncHttpClient client = getClient(gateway);

        client.post(null, fullUri, mk_jsonContentHeaders, entity, new AccHttpResponseHandler(gateway) {

            @Override
            public void doSuccess(int statusCode, Header[] headers, byte[] responseContentBytes) {
                if (statusCode == HttpStatus.SC_OK) {
                    JSONObject jsonObj = getJsonResponse(responseContentBytes);
                    StreamGroupInfo rsp = new StreamGroupInfo(jsonObj);
                    // Stored on the gateway, so all live streams of all cameras on this gateway
                    // share this group.
                    gateway.setStreamGroupId(rsp.id);
                    gateway.setMaxSpeed(rsp.maxSpeed);

                    // Clears the pending flag and replays parked imageGetStream requests for this
                    // gateway.
                    gatewayStreamGroupResult(gateway, null);

                    // The frame that triggered creation has no image; observers get a generic
                    // error.
                    streamImageResult(stream, new NetworkError(WebServiceError.error, ""));

                }
            }

            @Override
            public void doFailure(int statusCode, Header[] headers, byte[] responseContentBytes,
                                  Throwable throwable) {
                NetworkError error = errorForResponse(statusCode, responseContentBytes, null);
                // A bad session is reset here, but no reconnect is started.
                if (error.getCode() == WebServiceError.sessionInvalid) {
                    // Bad Session -> Force a new session
                    MainController.getConnectionManager().resetSessionForGateway(gateway);
                }

                // Any failure marks the gateway failed (networkError and its servers error, or
                // incompatible for those codes) with request id 0.
                gatewayConnectionResult(gateway, error, 0);
                streamImageResult(stream, new NetworkError(WebServiceError.error, ""));
            }
        });
    }

    /**
     * Creates the playback ("play") stream group on the stream's gateway, then sends the requested
     * speed, step and time to it.
     */
    private void streamGroupRecordCreate(final CameraStream stream, final double speed, final int step, final Date time) {


        Gateway gateway = stream.getCamera().getServer().getGateway();
        Server requestServer = stream.getCamera().getServer();

        String uri = "streamGroup";
        String queryString = null;
        boolean withSession = true;
        String fullUri = getUrl(gateway, uri, queryString, withSession);

        // One record group per gateway; the id is stored on the gateway and reused by later
        // updates.
        StreamGroupCreate strmGroupCreate = new StreamGroupCreate("play");
        StringEntity entity = getEntity(strmGroupCreate);
        AsyncHttpClient client = getClient(gateway);

        client.post(null, fullUri, mk_jsonContentHeaders, entity, new AccHttpResponseHandler(gateway, requestServer) {
            @Override
            public void doSuccess(int statusCode, Header[] headers, byte[] responseContentBytes) {
                if (statusCode == HttpStatus.SC_OK) {
                    JSONObject jsonObj = getJsonResponse(responseContentBytes);
                    StreamGroupInfo rsp = new StreamGroupInfo(jsonObj);

                    // Must be set before streamGroupUpdate, which puts this id in its path.
                    gateway.setRecordStreamGroupId(rsp.id);

                    // Continues with the parameters captured from the original updateRecordData
                    // call.
                    streamGroupUpdate(stream, speed, step, time);
                }
            }

            @Override
            public void doFailure(int statusCode, Header[] headers, byte[] responseContentBytes,
                                  Throwable throwable) {
                // Failures go through the same session, group and server handling as image
                // fetches.
                handleImageGetErrorForResult(stream, statusCode, responseContentBytes);
            }
        });
    }

    /**
     * Sets playback speed, step and time on the gateway's record stream group, then advances the
     * stream: a live stream requests a frame, a record stream without an id is created, and one
     * with an id fetches its next frame.
     */
    private void streamGroupUpdate(final CameraStream stream, double speed, int step, Date time) {


        Gateway gateway = stream.getCamera().getServer().getGateway();
        Server requestServer = stream.getCamera().getServer();

        // Requires the record group id; a null id would go into the path as is.
        String uri = "streamGroup/" + gateway.getRecordStreamGroupId();
        String queryString = null;
        boolean withSession = true;
        String fullUri = getUrl(gateway, uri, queryString, withSession);
        // A null time is sent as a fixed placeholder string without zone instead of a formatted
        // UTC date.
        String formattedTime = time != null ? stringFromDate(time) : "0001-01-01T00:00:00";

        StreamGroupUpdate groupUpdate = new StreamGroupUpdate(speed, step, formattedTime);
        StringEntity entity = getEntity(groupUpdate);
        AsyncHttpClient client = getClient(gateway);

        client.post(null, fullUri, mk_jsonContentHeaders, entity, new AccHttpResponseHandler(gateway, requestServer) {
            @Override
            public void doSuccess(int statusCode, Header[] headers, byte[] responseContentBytes) {
                if (statusCode == HttpStatus.SC_OK) {
                    // Only a 200 continues; other success codes end the chain with no result.
                    if (!stream.getRecordMode()) {
                        requestImageForStream(stream);
                    } else if (stream.getRecordStreamId() == null && gateway.getRecordStreamGroupId() != null) {
                        // The record stream is created in the group just updated; its creation
                        // result triggers the next step.
                        streamCreate(stream);
                    } else if (stream.getRecordStreamId() != null && gateway.getRecordStreamGroupId() != null) {
                        // An existing record stream fetches the frame at the new position.
                        imageGetStream(stream);
                    }
                }
            }

            @Override
            public void doFailure(int statusCode, Header[] headers, byte[] responseContentBytes,
                                  Throwable throwable) {
                handleImageGetErrorForResult(stream, statusCode, responseContentBytes);
            }
        });
    }

    /**
     * Creates a stream for the stream's camera with its current source ROI, target size and JPEG
     * quality, and stores the returned id as the live or record id. Only one creation per stream
     * runs at a time.
     */
    private void streamCreate(final CameraStream stream) {

        // A creation already in progress makes this a no-op, so rapid repeats do not create
        // duplicate streams.
        if (stream == null || stream.isPendingCreation()) {
            return;
        }

        // Both reply paths clear this flag.
        stream.setPendingCreation(true);

        Gateway gateway = stream.getCamera().getServer().getGateway();
        final Server requestServer = stream.getCamera().getServer();

        String uri = "stream";
        String queryString = null;
        boolean withSession = true;
        String fullUri = getUrl(gateway, uri, queryString, withSession);

        // The request is built from the stream itself, its ROI and size, and the quality chosen
        // for the current network.
        StreamCreate strmCreate = new StreamCreate(stream, stream.getSourceRoi(), stream.getTargetSize(), jpegQuality());
        StringEntity entity = getEntity(strmCreate);
        AsyncHttpClient client = getClient(gateway);

        client.post(null, fullUri, mk_jsonContentHeaders, entity, new AccHttpResponseHandler(gateway, requestServer) {

            @Override
            public void doSuccess(int statusCode, Header[] headers, byte[] responseContentBytes) {
                if (statusCode == HttpStatus.SC_OK) {
                    JSONObject jsonObj = getJsonResponse(responseContentBytes);
                    StreamInfo rsp = new StreamInfo(jsonObj);

                    // The slot is chosen by matching the reply's group id against the gateway's
                    // record and live group ids; if neither matches, no id is stored.
                    if (gateway.getRecordStreamGroupId() != null && gateway.getRecordStreamGroupId().equals(rsp.streamGroupId)) {
                        stream.setRecordStreamId(rsp.id);
                    } else if (gateway.getStreamGroupId() != null && gateway.getStreamGroupId().equals(rsp.streamGroupId)) {
                        stream.setStreamId(rsp.id);
                    }
                }
                // Cleared for every status, including non-200 success codes.
                stream.setPendingCreation(false);
                // A CameraResult built by errorForResponse is always sent after creation, on
                // success too.
                cameraErrorForResult(stream.getCamera(), statusCode, responseContentBytes);
            }

            @Override
            public void doFailure(int statusCode, Header[] headers, byte[] responseContentBytes, Throwable throwable) {
                // Failures go through the shared session, group and server handling.
                stream.setPendingCreation(false);
                handleImageGetErrorForResult(stream, statusCode, responseContentBytes);
            }
        });
    }

    /**
     * Sends the stream's current ROI, target size and quality to its existing live or record
     * stream, then records them as confirmed so requestImageForStream switches to fetching frames.
     */
    private void streamSetParams(final CameraStream stream) {

        Server requestServer = stream.getCamera().getServer();
        Gateway gateway = requestServer.getGateway();

        // Cleared before sending, so an update requested while this one is in flight sets it again
        // and triggers another params call.
        stream.setNeedsUpdate(false);

        boolean isRecord = stream.getRecordMode();
        // Final so the failure handler can check, with findStreamType, which stream id the request
        // addressed.
        final String uri = "stream/" + (isRecord ? stream.getRecordStreamId() : stream.getStreamId()) + "/params";
        String queryString = null;
        boolean withSession = true;
        String fullUri = getUrl(gateway, uri, queryString, withSession);

        StreamParams params = new StreamParams(stream.getSourceRoi(), stream.getTargetSize(), jpegQuality());
        StringEntity entity = getEntity(params);
        AsyncHttpClient client = getClient(gateway);

        client.post(null, fullUri, mk_jsonContentHeaders, entity, new AccHttpResponseHandler(gateway, requestServer) {

            @Override
            public void doSuccess(int statusCode, Header[] headers, byte[] responseContentBytes) {
                if (statusCode == HttpStatus.SC_OK) {
                    // Only a 200 stores the confirmed size and ROI; otherwise
                    // requestImageForStream keeps sending params.
                    stream.setPrevTargetSize(stream.getTargetSize());
                    stream.setPrevSourceRoi(stream.getSourceRoi());
                    cameraErrorForResult(stream.getCamera(), statusCode, responseContentBytes);
                }
            }

            @Override
            public void doFailure(int statusCode, Header[] headers, byte[] responseContentBytes, Throwable throwable) {

                NetworkError error = errorForResponse(statusCode, responseContentBytes, null);

                // The stream vanished on the gateway; its id for the current mode is cleared so it
                // is created again.
                if (statusCode == HttpStatus.SC_NOT_FOUND && error.getCode() == WebServiceError.streamInvalid) {

                    // May have been destroyed or reissued
                    int streamExists = findStreamType(stream, uri);
                    if (streamExists != 0) {
                        if (stream.getRecordMode()) {
                            stream.setRecordStreamId(null);
                        } else {
                            stream.setStreamId(null);
                        }
                    }
                }
                // Every failure also sends a CameraResult.
                cameraErrorForResult(stream.getCamera(), statusCode, responseContentBytes);
            }
        });
    }

    /**
     * Sends a DELETE for the live or record stream and ignores the reply. The handler still has
     * gateway and server, so a failure can reset the session or change the server's status.
     */
    private void streamDestroy(CameraStream stream, boolean isRecord) {


        Server requestServer = stream.getCamera().getServer();
        Gateway gateway = requestServer.getGateway();

        String uri = "stream/" + (isRecord ? stream.getRecordStreamId() : stream.getStreamId());
        String queryString = null;
        boolean withSession = true;
        String fullUri = getUrl(gateway, uri, queryString, withSession);

        AsyncHttpClient client = getClient(gateway);

        // The ids must still be set when called; closeStreams clears them only after this builds
        // the path.
        client.delete(null, fullUri, null,null, new AccHttpResponseHandler(gateway, requestServer) {});

    }

    /**
     * Replaces the camera's preset list with the gateway's. Any failure or non-200 reply leaves
     * the camera with no presets rather than a stale list.
     */
    public void ptzPresetsGet(final Camera camera) {


        Server server = camera.getServer();
        Gateway gateway = server.getGateway();

        String uri = "server/" + server.getGid().getBaseIdString() + "/cam/" + camera.getGid().getBaseIdString() + "/ptz/presets";
        String queryString = null;
        boolean withSession = true;
        String fullUri = getUrl(gateway, uri, queryString, withSession);

        AsyncHttpClient client = getClient(gateway);

        client.get(null, fullUri, null, null, new AccHttpResponseHandler(gateway, server) {
            @Override
            public void doSuccess(int statusCode, Header[] headers, byte[] responseContentBytes) {
                if (statusCode == HttpStatus.SC_OK) {
                    JSONObject jsonObj = getJsonResponse(responseContentBytes);
                    PtzPresetInfoList rsp = new PtzPresetInfoList(jsonObj);
                    // Cleared before adding, so a reply listing no presets also empties the list.
                    camera.resetPtzPresets();
                    for (PtzPresetInfo presetInfo : rsp.presets) {
                        PtzPreset preset = new PtzPreset(presetInfo.index, presetInfo.name);
                        camera.addPtzPreset(preset);
                    }

                } else {
                    // Non-200 success codes empty the list as well.
                    camera.resetPtzPresets();
                }
            }

            @Override
            public void doFailure(int statusCode, Header[] headers, byte[] responseContentBytes,
                                  Throwable throwable) {
                camera.resetPtzPresets();
            }
        });
    }

    /**
     * Posts one PTZ verb with optional parameters for a camera. Only failures produce a result: a
     * CameraResult with the error.
     */
    private void ptzCmdExec(final Camera camera, String ptzVerb, Request params) {


        Server server = camera.getServer();
        Gateway gateway = server.getGateway();

        String uri = "server/" + server.getGid().getBaseIdString() + "/cam/" + camera.getGid().getBaseIdString() + "/ptz/cmd";
        String queryString = null;
        boolean withSession = true;
        String fullUri = getUrl(gateway, uri, queryString, withSession);

        PtzCmd cmdObj = new PtzCmd(ptzVerb, params);
        StringEntity entity = getEntity(cmdObj);
        AsyncHttpClient client = getClient(gateway);

        client.post(null, fullUri, mk_jsonContentHeaders, entity, new AccHttpResponseHandler(gateway, server) {
            @Override
            public void doSuccess(int statusCode, Header[] headers, byte[] responseContentBytes) {
            }

            @Override
            public void doFailure(int statusCode, Header[] headers, byte[] responseContentBytes, Throwable throwable) {
                // Success sends nothing; only errors reach observers.
                cameraErrorForResult(camera, statusCode, responseContentBytes);
            }
        });
    }

    /**
     * Fetches up to maxEvents recorded events between two times for a camera and sends an
     * EventsResult carrying the caller's context. A bad session reconnects the gateway's servers
     * and parks the request for replay.
     */
    private void eventRecGet(final Camera camera, Date startTime, Date endTime, int maxEvents, final Object context) {


        Server server = camera.getServer();
        Gateway gateway = server.getGateway();

        String uri = "server/" + server.getGid().getBaseIdString() + "/cam/" + camera.getGid().getBaseIdString() + "/eventRec";
        // Both times are sent as UTC strings with milliseconds and a trailing Z, as written by
        // stringFromDate.
        String strStartTime = stringFromDate(startTime);
        String strEndTime = stringFromDate(endTime);

        // The formatted times go into the query unencoded.
        String queryString = "startTime=" + strStartTime + "&endTime=" + strEndTime + "&limit=" + maxEvents;
        boolean withSession = true;
        String fullUri = getUrl(gateway, uri, queryString, withSession);

        AsyncHttpClient client = getClient(gateway);

        client.get(null, fullUri, null, null, new AccHttpResponseHandler(gateway, server) {
            @Override
            public void doSuccess(int statusCode, Header[] headers, byte[] responseContentBytes) {
                if (statusCode == HttpStatus.SC_OK) {
                    JSONObject jsonObj = getJsonResponse(responseContentBytes);
                    EventResult rsp = new EventResult(jsonObj);

                    ArrayList<Event> events = new ArrayList<Event>(rsp.events.size());
                    for (WSEvent info : rsp.events) {
                        // Each event keeps both the parsed Date (null if parsing failed) and the
                        // raw timestamp string.
                        events.add(new Event(info.type, dateFromString(info.timestamp), info.timestamp));
                    }

                    EventsResult eventsResult = new EventsResult(camera, events, context);
                    sendResultToObservers(eventsResult);
                }
            }

            @Override
            public void doFailure(int statusCode, Header[] headers, byte[] responseContentBytes,
                                  Throwable throwable) {
                NetworkError error = errorForResponse(statusCode, responseContentBytes, null);
                // Servers are reconnected only if the gateway is connected or unknown; the request
                // is parked in any case.
                if (error != null && error.getCode() == WebServiceError.sessionInvalid) {
                    // Bad Session -> Force new session
                    if (gateway.getStatus() == GatewayStatus_t.connected || gateway.getStatus() == GatewayStatus_t.unknown) {
                        MainController.getConnectionManager().connectToServers(MainController.getSystemCatalog().getServersForGateway(gateway.getGid()));
                    }

                    // The context object must be the camera (used for matching and
                    // de-duplication), and the args keep start, end, max and caller context at
                    // indices 0 to 3.
                    PendingRequest request = new PendingRequest(PendingRequest_t.eventRecGet);
                    request.setContext(camera);
                    request.args.add(startTime);
                    request.args.add(endTime);
                    request.args.add(maxEvents);
                    request.args.add(context);
                    addRequestToPendingRequests(request);
                } else {
                    // Any other failure delivers an EventsResult with a null list so the caller
                    // can stop waiting.
                    EventsResult eventsResult = new EventsResult(camera, null, context);
                    sendResultToObservers(eventsResult);
                }
            }
        });
    }

    // Private Utility Methods

    private AsyncHttpClient getClient(final Gateway gateway) {

        // A null gateway yields a null client; callers dereference the client, so a gateway is
        // required in practice.
        if (gateway == null) {
            return null;
        }

        return gateway.getClient();
    }

    private String getUrl(final Gateway gateway, String uri, String queryString, boolean inclSession) {

        String scheme = "";
        String base = "";
        String fullUri = "";

        scheme = "https";
        // Either flag selects http: attemptingFallBack during the second infoGet attempt,
        // didFallbackToHttp afterwards.
        if(gateway.getDidFallbackToHttp() || gateway.getAttemptingFallBack()) {
            scheme = "http";
        }

        // The session id is inserted as is; a null id ends up as the text "null".
        if (inclSession) {
            if (queryString != null) {
                queryString = "?s=" + gateway.getSessionId() + "&" + queryString;
            } else {
                queryString = "?s=" + gateway.getSessionId();
            }
        } else {
            if (queryString != null) {
                queryString = "?" + queryString;
            } else {
                queryString = "";
            }
        }

        // The gateway address and port are joined without a trailing slash; the uri follows after
        // one.
        base = scheme + "://" + gateway.getIpAddress() + ":" + gateway.getPortNumber();

        fullUri = base + "/" + uri + queryString;

        // URLs for image requests, which are frequent, are not logged.
        if(!uri.contains("image"))
        {
            logString(fullUri);
        }

        return fullUri;
    }

    /**
     * Serialises the request's JSON as a UTF-8 body. If the encoding is rejected the entity stays
     * null and is sent as such.
     */
    private StringEntity getEntity(Request request) {


        StringEntity entity = null;
        try {
            // The body is the JSON text of the request model, sent with the json content header.
            entity = new StringEntity(request.json.toString(), "UTF-8");
            entity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
        } catch (UnsupportedEncodingException e) {
        }

        logString("\t" + request.json.toString());

        return entity;
    }

    /**
     * Parses gateway timestamps that may have no, three or more fraction digits. Strings of 23 or
     * more characters are cut to 23 and given a 'Z', so extra fraction digits and any zone are
     * dropped. Strings of 20 or fewer use the no-milliseconds format; 21 or 22 are parsed as is
     * with milliseconds. Unparsable input returns null.
     */
    private Date dateFromString(String strDate) {


        // Deal with the variation in date formats in the Gateway representation
        boolean msIncluded = true;
        // E.g. a string with seven fraction digits and Z (28 characters) becomes its first 23
        // characters plus 'Z', matching the millisecond pattern.
        if (strDate.length() >= s_dateTrim) {
            strDate = strDate.substring(0, s_dateTrim) + 'Z';
        } else if (strDate.length() <= s_dateNoMS) {
            // A 20-character value holds seconds plus 'Z' and no fraction.
            msIncluded = false;
        }

        Date gatewayDate = null;
        try {
            // Both formats expect UTC and a literal trailing 'Z'.
            gatewayDate = msIncluded ? m_dateFormat.parse(strDate) : m_dateFormatNoMS.parse(strDate);
        } catch (ParseException e) {

            e.printStackTrace();
        }
        return gatewayDate;
    }

    /**
     * Always writes UTC with milliseconds and a trailing Z; used for event queries and playback
     * times.
     */
    private String stringFromDate(Date date) {

        return m_dateFormat.format(date);

    }

    /**
     * Maps the display quality setting for the current network to the q value sent with image and
     * stream requests: 1 gives 5, 2 gives 7, 3 gives 10, any other value gives 3.
     */
    private int jpegQuality() {


        MainController controller = MainController.getInstance();
        ConnectivityManager connectivityManager = (ConnectivityManager) controller.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // The Wi-Fi setting is used when the Wi-Fi network info reports available, otherwise the
        // 3G setting.
        boolean isWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isAvailable();
        int displayQuality = isWifi ? MainController.getSettings().getWifiDisplayQuality() : MainController.getSettings().getThreeGDisplayQuality();
        int qualityFactor = 3;
        // E.g. a Wi-Fi quality setting of 2 sends q=7.
        switch (displayQuality) {
            case 1:
                qualityFactor = 5;
                break;
            case 2:
                qualityFactor = 7;
                break;
            case 3:
                qualityFactor = 10;
                break;
            default:
                break;
        }

        return qualityFactor;
    }

    /**
     * Tells which of the stream's ids appears in a request path: 1 for the live id, 2 for the
     * record id, 0 for neither. The live id is checked first.
     */
    private int findStreamType(CameraStream stream, String streamName) {
        if (stream.getStreamId() != null) {
            if (streamName.contains(stream.getStreamId())) {
                return 1;
            }
        }
        if (stream.getRecordStreamId() != null) {
            if (streamName.contains(stream.getRecordStreamId())) {
                return 2;
            }
        }
        return 0;
    }

    /**
     * Decodes a UTF-8 body to a JSON object; a null or undecodable body gives null.
     */
    private JSONObject getJsonResponse(byte[] responseContentBytes) {

        String strContent = null;
        try {
            strContent = new String(responseContentBytes, "UTF-8");
        } catch (Exception ex) {
        }

        JSONObject jsonObj = null;
        if (strContent != null) {
            jsonObj = getJsonResponse(strContent);
        }

        return jsonObj;
    }

    /**
     * Returns the top-level value only if it is a JSON object; arrays, scalars, malformed text and
     * null content all give null.
     */
    private JSONObject getJsonResponse(String content) {


        JSONObject jsonObj = null;
        try {
            Object fromJson = new JSONTokener(content).nextValue();
            // e.g. a body of "[]" parses fine but is not an object, so null is returned.
            if (fromJson instanceof JSONObject) {
                jsonObj = (JSONObject) fromJson;
            }
        } catch (JSONException ex) {
            logString("Network.getJsonResponse failed to parse JSON response: " + ex.getMessage());
        }
        catch (NullPointerException ex) {
            logString("Network.GetJsonResponse failed to parse JSON due to Null Reference Exception: " + ex.getMessage());
        }
        return jsonObj;
    }

    /**
     * Turns a failed response into a NetworkError with a user-facing message. A WebServiceError
     * (given, or parsed from a JSON body) supplies the code; otherwise the HTTP status does. The
     * result is never null.
     */
    private NetworkError errorForResponse(int statusCode, byte[] responseContentBytes, WebServiceError error) {

        NetworkError networkError = null;
        String errorMessage = null;

        // A supplied error (e.g. per-server entries from session replies) skips body parsing.
        if (error == null)
        {
            String strContent = null;
            try {
                strContent = new String(responseContentBytes, "UTF-8");
            } catch (Exception ex) {
            }

            JSONObject jsonObj = getJsonResponse(strContent);
            if (jsonObj != null) {
                error = new WebServiceError(jsonObj);
            }
        }

        // The code of a parsed web service error always wins over the HTTP status.
        if (error != null) {
            switch (error.code) {
                case WebServiceError.devicePtzLocked:
                    errorMessage = Utility.getResourceString(R.string.PtzLocked);
                    break;
                case WebServiceError.cameraNotActive:
                    errorMessage = Utility.getResourceString(R.string.CameraNotActive);
                    break;
                case WebServiceError.gatewayIncompatible:
                    errorMessage = Utility.getResourceString(R.string.GatewayIncompatible);
                    break;
                case WebServiceError.authenticationFailure:

                case WebServiceError.authenticationFailureNoOsCreds:

                case WebServiceError.authenticationFailureNoUser:

                case WebServiceError.authenticationFailureInvalidAddr:

                case WebServiceError.authenticationFailureUserDisabled:

                case WebServiceError.authenticationFailureSamePassword:

                case WebServiceError.authenticationFailurePasswordExpired:

                case WebServiceError.authenticationFailureBadPassword:
                    // Authentication variants share one message formatted with the error code.
                    errorMessage = String.format(Utility.getResourceString(R.string.AuthenticationError), error.code);
                    break;
                case WebServiceError.authenticationFailureMaxClients:
                    errorMessage = Utility.getResourceString(R.string.ServerStatusLicense);
                    break;
                case WebServiceError.cameraInvalid:
                    errorMessage = Utility.getResourceString(R.string.CameraInvalid);
                    break;
                case WebServiceError.serverInvalid:
                    errorMessage = Utility.getResourceString(R.string.ServerInvalid);
                    break;
                case WebServiceError.parameterInvalid:
                case WebServiceError.streamInvalid:
                case WebServiceError.streamGroupInvalid:
                case WebServiceError.sessionInvalid:
                    errorMessage = String.format(Utility.getResourceString(R.string.WebServiceProtocolError), error.code);
                    break;

                case WebServiceError.nvrInsufficientPrivileges:
                case WebServiceError.nvrQueryingError:
                case WebServiceError.nvrCommunicationFailure:
                case WebServiceError.nvrIncompatible:
                case WebServiceError.nvrNotFound:

                case WebServiceError.nvrNotAuthenticated:
                case WebServiceError.nvrDisconnected:
                    errorMessage = String.format(Utility.getResourceString(R.string.NvrError), error.code);
                    break;
                case WebServiceError.outstandingImage:
                case WebServiceError.imageRequestBusy:
                    errorMessage = String.format(Utility.getResourceString(R.string.ImageRequestError), error.code);
                    break;
                // A success code yields a NetworkError with that code and a null message.
                case WebServiceError.success:
                    break;
                default:
                    errorMessage = String.format(Utility.getResourceString(R.string.WebServiceGenericError), error.code);
                    break;
            }

            networkError = new NetworkError(error.code, errorMessage);
        } else {

            // Without a decodable error body the HTTP status decides: 401 is an authentication
            // error, 408 a timeout, anything else a connection failure.
            switch (statusCode) {
                case HttpStatus.SC_UNAUTHORIZED:
                    errorMessage = String.format(Utility.getResourceString(R.string.AuthenticationError), statusCode);
                    break;
                case HttpStatus.SC_REQUEST_TIMEOUT:
                    errorMessage = Utility.getResourceString(R.string.RequestTimeOutError);
                    break;
                default:
                    errorMessage = Utility.getResourceString(R.string.ConnectionFailure);

                    // A 0 status (no response at all) is reported as -1.
                    if (statusCode == 0) {
                        statusCode = -1;
                    }

                    break;
            }

            if (errorMessage != null) {
                networkError = new NetworkError(statusCode, errorMessage);
            }
        }
        // Guarantees a non-null result, so callers call getCode() without a null check.
        if(networkError == null)
        {
            networkError = new NetworkError(HttpStatus.SC_NOT_FOUND, "Unknown");
        }
        return networkError;
    }

    /**
     * Shared failure handling for stream requests: the error code decides what to forget so the
     * next requestImageForStream rebuilds it. A CameraResult is always sent at the end.
     */
    private void handleImageGetErrorForResult(CameraStream stream, int statusCode, byte[] responseContentBytes) {

        NetworkError error = errorForResponse(statusCode, responseContentBytes, null);

        Server server = stream.getCamera().getServer();
        Gateway gateway = server.getGateway();

        // A bad session resets the gateway session and drops both stream ids, since streams do not
        // survive a new session.
        if (error.getCode() == WebServiceError.sessionInvalid) {
            // Bad Session -> Force new session
            MainController.getConnectionManager().resetSessionForGateway(gateway);
            stream.setStreamId(null);
            stream.setRecordStreamId(null);

        } else if (error.getCode() == WebServiceError.streamGroupInvalid) {
            // Deleted Stream -> Force new stream

            gateway.setRecordStreamGroupId(null);
            // A vanished group drops both group ids of the gateway and both stream ids, so groups
            // and streams are created again.
            gateway.setStreamGroupId(null);
            stream.setStreamId(null);
            stream.setRecordStreamId(null);
        } else if (error.getCode() == WebServiceError.nvrNotAuthenticated) {
            // An NVR authentication loss resets the server to unknown and drops both stream ids.
            MainController.getConnectionManager().setServerStatus(server.getGid(), ServerStatus_t.unknown);
            stream.setStreamId(null);
            stream.setRecordStreamId(null);
        }

        // The body is decoded again here to build the CameraResult.
        cameraErrorForResult(stream.getCamera(), statusCode, responseContentBytes);
    }

    /**
     * Broadcasts the outcome of push registration as a GCMRegistrationResult with register=true. A
     * 200 carries a null error.
     */
    private void gcmRegistrationErrorForResult(final PushProvider provider, int statusCode, byte[] responseContentBytes)
    {
        NetworkError error = null;
        // Only non-200 codes are turned into an error.
        if(HttpStatus.SC_OK != statusCode)
        {
            error = errorForResponse(statusCode, responseContentBytes, null);
        }

        Boolean register = true;
        GCMRegistrationResult result = new GCMRegistrationResult(provider,register,error);

        Intent pushResultIntent = new Intent(k_gcmRegistrationCallbackIntent);
        pushResultIntent.putExtra(k_GCMRegistrationParcelableKey,result);
        // Delivered in-process through LocalBroadcastManager; receivers filter on
        // k_gcmRegistrationCallbackIntent.
        MainController.getInstance().getLocalBroadcastManager().sendBroadcast(pushResultIntent);
    }

    /**
     * Same as registration but with register=false, so receivers can tell the two apart.
     */
    private void gcmUnRegistrationErrorForResult(final PushProvider provider, int statusCode, byte[] responseContentBytes)
    {
        NetworkError error = null;
        if(HttpStatus.SC_OK != statusCode)
        {
            error = errorForResponse(statusCode, responseContentBytes, null);
        }

        Boolean register = false;
        GCMRegistrationResult result = new GCMRegistrationResult(provider,register,error);

        Intent pushResultIntent = new Intent(k_gcmRegistrationCallbackIntent);
        pushResultIntent.putExtra(k_GCMRegistrationParcelableKey,result);
        MainController.getInstance().getLocalBroadcastManager().sendBroadcast(pushResultIntent);
    }

    /**
     * Gateway failures not tied to an infoGet call are reported with request id 0.
     */
    private void gatewayErrorForResult(Gateway gateway, int statusCode, byte[] responseContentBytes) {

        gatewayErrorForResult(gateway, statusCode, responseContentBytes, 0);
    }

    /**
     * Decodes the error and hands it to gatewayConnectionResult, which sets gateway and server
     * status and notifies observers.
     */
    private void gatewayErrorForResult(Gateway gateway, int statusCode, byte[] responseContentBytes, long requestId) {


        NetworkError error = errorForResponse(statusCode, responseContentBytes, null);
        gatewayConnectionResult(gateway, error, requestId);
    }

    /**
     * An error already decoded (e.g. from a session reply) is used directly; otherwise the body is
     * decoded.
     */
    private void serverErrorForResult(Server server, int statusCode, byte[] responseContentBytes, WebServiceError error) {
        NetworkError networkError = errorForResponse(statusCode, responseContentBytes, error);

        serverConnectionResult(server, networkError);
    }

    /**
     * Sends the decoded error as a CameraResult.
     */
    private void cameraErrorForResult(Camera camera, int statusCode, byte[] responseContentBytes) {

        NetworkError error = errorForResponse(statusCode, responseContentBytes, null);
        cameraImageResult(camera, error);
    }

    /**
     * Next infoGet request id, shared by all instances and guarded by ms_gatewayRequestIdLock.
     */
    static private long ms_gatewayRequestId = 1;
    static private Object ms_gatewayRequestIdLock = new Object();

    /**
     * Parks a request unless one with the same type and the same context object is already
     * waiting. A null request is ignored.
     */
    protected void addRequestToPendingRequests(PendingRequest request) {
        if (request == null) {
            return;
        }

        // Avoid placing a pending request for the same object if one already exists with type and context.
        boolean bFound = false;
        for (PendingRequest existingRequest : m_pendingRequests) {
            // Context is compared by reference, so two distinct Camera objects for the same camera
            // count as different.
            if (existingRequest.type == request.type && existingRequest.context == request.context) {
                bFound = true;
                break;
            }
        }

        if (!bFound) {
            // More than 99 entries is only logged; the list has no upper bound.
            if (m_pendingRequests.size() > 99)
            {
                int count = m_pendingRequests.size();
                logString("Pending requests count is High! count=" + count);
            }
            m_pendingRequests.add(request);
        }
    }

    /**
     * Applies a gateway connection outcome. On error the gateway goes to incompatible
     * (incompatible or max-client codes) or to networkError with all its servers errored; without
     * one it goes to connected. Then observers get a GatewayResult, and parked sessionOpen
     * requests for this gateway are replayed or failed.
     */
    private void gatewayConnectionResult(Gateway gateway, NetworkError error, long requestId) {


        if (error != null) {
            // Max clients counts as incompatible here, unlike the license status it gets in the
            // server handling.
            if (error.getCode() == WebServiceError.gatewayIncompatible || error.getCode() == WebServiceError.authenticationFailureMaxClients) {
                MainController.getConnectionManager().setGatewayStatus(gateway, GatewayStatus_t.incompatible);
            } else {
                // Every catalog server of the gateway is marked errored along with it.
                MainController.getConnectionManager().setGatewayStatus(gateway, GatewayStatus_t.networkError);
                java.util.Collection<Server> brokenServers = MainController.getSystemCatalog().getServersForGateway(gateway.getGid());
                for (Server connectionFailedServer : brokenServers) {
                    MainController.getConnectionManager().setServerStatus(connectionFailedServer.getGid(), ServerStatus_t.error);
                }
            }
        } else {
            MainController.getConnectionManager().setGatewayStatus(gateway, GatewayStatus_t.connected);
        }

        // Observers are told before parked requests run, so they see the new status first.
        sendResultToObservers(new GatewayResult(gateway, error, requestId));


        // Process pending requests last
        ArrayList<PendingRequest> removeRequests = new ArrayList<PendingRequest>();
        for (PendingRequest request : m_pendingRequests) {
            // Only sessionOpen entries are considered; their context must be the Server to
            // connect.
            if (request.type == PendingRequest_t.sessionOpen) {
                Server server = (Server) request.context;
                if (server.getGateway() != gateway) {
                    continue;
                }
                removeRequests.add(request);
            }
        }

        // Entries are removed before replay so replays that park new requests never change the
        // list while it is being read.
        for (PendingRequest request : removeRequests) {
            m_pendingRequests.remove(request);
        }

        // Replay happens only when the gateway ended up connected; on error each parked server
        // gets a ServerResult with this error instead.
        if (gateway.getStatus() == GatewayStatus_t.connected && removeRequests.size() > 0) {
            ArrayList<Server> servers = new ArrayList<Server>();
            for (PendingRequest request : removeRequests) {
                servers.add((Server) request.context);
            }

            MainController.getConnectionManager().connectToServers(servers);

        } else {
            // On failure the parked servers get the gateway's error, which sets each server's
            // status from its code.
            if (removeRequests.size() > 0) {
                for (PendingRequest request : removeRequests) {
                    serverConnectionResult((Server) request.context, error);
                }
            }
        }
    }

    /**
     * Finishes live stream group creation for a gateway: clears the pending flag and replays
     * parked imageGetStream requests for its streams. With an error they are dropped without a
     * result.
     */
    private void gatewayStreamGroupResult(Gateway gateway, NetworkError optError) {

        // Cleared first so the replayed requestImageForStream calls are not held back by it.
        gateway.setStreamGroupPending(false);

        // Process pending requests last
        ArrayList<PendingRequest> removeRequests = new ArrayList<PendingRequest>();
        for (PendingRequest request : m_pendingRequests) {
            if (request.type == PendingRequest_t.imageGetStream) {
                CameraStream stream = (CameraStream) request.context;
                if (stream.getCamera().getServer().getGateway() != gateway) {
                    continue;
                }
                removeRequests.add(request);
            }
        }

        for (PendingRequest request : removeRequests) {
            m_pendingRequests.remove(request);
        }

        // Replayed requests re-enter requestImageForStream, which now finds the live group.
        if (optError == null) {
            for (PendingRequest request : removeRequests)
            {
                requestImageForStream((CameraStream) request.context);
            }
        }
    }

    /**
     * Applies a server outcome: status from the error code, or connected; a ServerResult to
     * observers; then parked image, thumbnail and event requests for this server are replayed if
     * connected, or failed with the error.
     */
    private void serverConnectionResult(Server server, NetworkError optError) {


        if (optError != null) {
            switch (optError.getCode()) {
                case WebServiceError.authenticationFailure:

                case WebServiceError.authenticationFailureNoOsCreds:

                case WebServiceError.authenticationFailureNoUser:

                case WebServiceError.authenticationFailureInvalidAddr:

                case WebServiceError.authenticationFailureUserDisabled:

                case WebServiceError.authenticationFailureSamePassword:

                case WebServiceError.authenticationFailurePasswordExpired:

                // Authentication variants map to invalid credentials, max clients to a license
                // issue, and every other error to the generic error status.
                case WebServiceError.authenticationFailureBadPassword:
                    MainController.getConnectionManager().setServerStatus(server.getGid(), ServerStatus_t.invalidCredentials);
                    break;
                case WebServiceError.authenticationFailureMaxClients:
                    MainController.getConnectionManager().setServerStatus(server.getGid(), ServerStatus_t.licenseIssue);
                    break;

                default:
                    MainController.getConnectionManager().setServerStatus(server.getGid(), ServerStatus_t.error);
                    break;
            }
        } else {
            MainController.getConnectionManager().setServerStatus(server.getGid(), ServerStatus_t.connected);
        }

        // Observers hear about the status change before any parked request is replayed.
        sendResultToObservers(new ServerResult(server, optError));

        // Process pending requests last
        ArrayList<PendingRequest> removeRequests = new ArrayList<PendingRequest>();
        for (PendingRequest request : m_pendingRequests) {
            Server requestServer = null;
            // The owning server is found through the context: a CameraStream for stream images, a
            // Camera for thumbnails and events. Other types leave requestServer null and are
            // skipped.
            if (request.type == PendingRequest_t.imageGetStream) {
                CameraStream stream = (CameraStream) request.context;
                requestServer = stream.getCamera().getServer();
            } else if (request.type == PendingRequest_t.imageGet ||
                    request.type == PendingRequest_t.eventRecGet) {
                Camera camera = (Camera) request.context;
                requestServer = camera.getServer();
            }

            // Servers are compared by reference, so the entry must hold the same Server object the
            // catalog returns.
            if (requestServer != server)
            {
                continue;
            }

            removeRequests.add(request);
        }

        // Removed first so replays that park requests again do not change the list while it is
        // being read.
        for (PendingRequest request : removeRequests) {
            m_pendingRequests.remove(request);
        }

        // The status just set is read back, so a connected result replays the requests.
        if (server.getStatus() == ServerStatus_t.connected && removeRequests.size() > 0) {
            for (PendingRequest request : removeRequests) {
                if (request.type == PendingRequest_t.imageGetStream) {
                    requestImageForStream((CameraStream) request.context);
                } else if (request.type == PendingRequest_t.imageGet) {
                    // Thumbnail replays read their bounds from args index 0, where imageGet stored
                    // them.
                    CGRect bounds = (CGRect) request.args.get(0);
                    requestThumbnailForCamera((Camera) request.context, bounds);
                } else if (request.type == PendingRequest_t.eventRecGet) {
                    Date startTime = (Date) request.args.get(0);
                    Date endTime = (Date) request.args.get(1);
                    // Event replays read start, end, max and context from the fixed positions
                    // written by eventRecGet.
                    int maxEvents = (Integer) request.args.get(2);
                    Object context = request.args.get(3);
                    eventRecGet((Camera) request.context, startTime, endTime, maxEvents, context);
                }
            }
        } else {
            // Without a connection each parked request gets a result carrying the error: a
            // CameraResult, an empty thumbnail or an EventsResult with a null list.
            if (removeRequests.size() > 0) {
                for (PendingRequest request : removeRequests) {
                    if (request.type == PendingRequest_t.imageGetStream) {
                        CameraStream stream = (CameraStream) request.context;
                        cameraImageResult(stream.getCamera(), optError);
                    } else if (request.type == PendingRequest_t.imageGet) {
                        cameraThumbnailResult((Camera) request.context, null, optError);
                    } else if (request.type == PendingRequest_t.eventRecGet) {
                        Object context = request.args.get(3);
                        EventsResult eventsResult = new EventsResult((Camera) request.context, null, context);
                        sendResultToObservers(eventsResult);
                    }
                }
            }
        }
    }

    /**
     * All camera-level errors, and stream creation results, reach observers as a CameraResult.
     */
    private void cameraImageResult(Camera camera, NetworkError optError) {

        sendResultToObservers(new CameraResult(camera, optError));
    }

    /**
     * Image may be null, for a failed decode or an error.
     */
    private void cameraThumbnailResult(Camera camera, Bitmap image, NetworkError optError) {

        sendResultToObservers(new ImageThumbnailResult(camera, image, optError));
    }
    /**
     * Bytes stay undecoded; the ImageView and tag travel with them so observers can fill the right
     * view.
     */
    private void alarmThumbnailResult(ImageView imageView, byte[] responseContentBytes, String url) {

        sendResultToObservers(new AlarmThumbnailResult(imageView, responseContentBytes, url));
    }

    /**
     * Completes a stream frame. Parked playback updates and PTZ commands for this stream are taken
     * off the list. Without an error the image goes to observers and the playback updates are
     * replayed; with an error only a CameraResult is sent and the parked entries are dropped.
     */
    private void streamImageResult(final CameraStream stream, final StreamImageResult imageResult, final NetworkError optError) {

        ArrayList<PendingRequest> removeRequests = new ArrayList<PendingRequest>();
        for (PendingRequest request : m_pendingRequests) {
            // Matches on the stream object itself, so only entries queued for this exact
            // CameraStream are taken.
            if ((request.type == PendingRequest_t.streamGroupUpdate ||
                    request.type == PendingRequest_t.ptzCmdExec) &&
                    request.context == stream) {
                removeRequests.add(request);
            }
        }

        for (PendingRequest request : removeRequests) {
            m_pendingRequests.remove(request);
        }

        // The image is sent before playback updates run, so the new speed or time applies to later
        // frames.
        if (optError == null) {
            sendResultToObservers(imageResult);

            for (PendingRequest request : removeRequests) {
                if (request.type == PendingRequest_t.streamGroupUpdate) {
                    // Speed and step were boxed as Double and Integer by updateRecordData; other
                    // box types would fail the cast.
                    double speed = (Double) request.args.get(0);
                    int step = (Integer) request.args.get(1);
                    Date time = null;
                    // Three arguments mean a playback time was given; otherwise the update runs
                    // with a null time.
                    if (request.args.size() == 3) {
                        time = (Date) request.args.get(2);
                    }

                    updateRecordData(stream, speed, step, time);
                } else if (request.type == PendingRequest_t.ptzCmdExec) {
                }
            }
        } else {
            // On error the parked entries are already removed, so they are dropped without replay.
            cameraImageResult(stream.getCamera(), optError);
        }
    }

    /**
     * Reports a frame with no image, timestamp or rectangle, only the mode and error. The parked
     * request list is not touched.
     */
    private void streamImageResult(CameraStream stream, NetworkError optError) {

        sendResultToObservers(new StreamImageResult(stream, null, null, null, stream.getRecordMode(), optError));
    }


    // Send the result to the observers of this object
    private void sendResultToObservers(Object data) {

        // setChanged is required because Observable.notifyObservers does nothing unless the
        // changed flag is set; notifying clears it again.
        setChanged();
        notifyObservers(data);
    }

    /**
     * Wraps the NetworkError under k_networkErrorExtraKey on the given topic and sends it through
     * LocalBroadcastManager.
     */
    private void broadcastNetworkError(String intentTopic, NetworkError error)
    {
        Intent intent = new Intent(intentTopic);
        intent.putExtra(k_networkErrorExtraKey, error);
        broadcastIntent(intent);
    }

    /**
     * A null intent, or a missing LocalBroadcastManager, drops the broadcast silently.
     */
    private void broadcastIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        LocalBroadcastManager localBroadcastManager = MainController.getInstance().getLocalBroadcastManager();

        // Local broadcasts reach only receivers registered in this process.
        if (localBroadcastManager != null)
        {
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void logString(String msg) {
    }


}
