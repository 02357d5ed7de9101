package com.obtetra.accmobile.library;

import android.app.NotificationChannel;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.obtetra.accmobile.library.alarm.AlarmStateNotifier;
import com.obtetra.accmobile.library.audio.AudioInput;
import com.obtetra.accmobile.library.common.GCMRegistrationService;
import com.obtetra.accmobile.library.common.Utility;
import com.obtetra.accmobile.library.data.SystemCatalog;
import com.obtetra.accmobile.library.settings.Settings;
import com.obtetra.accmobile.library.video.Layout1x1VideoParams;
import com.obtetra.accmobile.library.video.LiveVideoActivity;
import com.obtetra.accmobile.library.video.Viewport;
import com.obtetra.accmobile.library.webservice.Camera;
import com.obtetra.accmobile.library.webservice.Gateway;
import com.obtetra.accmobile.library.webservice.Network;
import com.obtetra.accmobile.library.webservice.NotificationManager;
import com.obtetra.accmobile.library.webservice.Server;
import com.obtetra.accmobile.library.webservice.connection.ConnectionManager;
import com.obtetra.accmobile.library.webservice.connection.NetworkCreator;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Observable;
import java.util.UUID;

/**
 * Main controller for the application.
 */
public class MainController extends Observable
{
    /** Number of seconds "now" is set back from the current time. **/
    private static final int mk_secondsBeforeCurrentDateTime = 30;

    /** TAG for logging purposes. **/
    private static final String mk_logTag = "MainController";

    /** Used to synchronize the singleton reference generation. **/
    private static Object s_refLock = new Object();

    /** The singleton reference of this class. **/
    private static MainController s_ref = null;

    /** Handles the settings for the library. **/
    private Settings m_settings;

    /** Object that handles the networking and the communication portion of the library. **/
    private Network m_network;

    /** Object that manages the communicaiton and storage of the network services. **/
    private ConnectionManager m_connectionManager;

    /** Object that handles the registration to the server for push notifications. **/
    private GCMRegistrationService m_GCMRegistrationService;

    /** Application context used for this session. **/
    private Context m_applicationContext;

    /** Manager that handles all the notification in the app. **/
    private NotificationManager m_notificationManager;

    /** Handles the alarm state notification. **/
    private AlarmStateNotifier m_alarmStateNotifier;

    /** Manages the catalog of objects in the system for the app. **/
    private SystemCatalog m_systemCatalog;

    /** Handles the audio input of the device. **/
    private AudioInput m_audioInput;

    /**
     * The application id. This will be an id that is persisted on the device.
     */
    private static String mk_applicationId;

    /**
     * Archive tile used to persist the application id.
     */
    private static final String mk_applicationIdArchive = "appid.dat";

    /** Holds the 1x1 layout selected video for the player. **/
    private Layout1x1VideoParams m_selected1x1VideoParams = null;

    /** Holds the selected gateway for the settings activities. **/
    private Gateway m_settingsGateway = null;
    /** Holds the selected server for the settings activities. **/
    private Server m_settingsServer = null;

    /** Holds the selected viewport. **/
    private Viewport m_selectedViewport = null;

    /** Holds a reference to the last video class launched. **/
    private Class<?> m_lastVideoClass = null;

    /** Holds the flag for if the settings activity was launched by this application. **/
    private boolean m_bLaunchedSettings = false;

    //////////////////////////////////////////////////////////////////////////////
    // Public Static Methods

    /**
     * Returns the single instance of the control for the application.
     *
     * @return The single instance of the control for the application.
     */
    public static MainController getInstance()
    {
        // Locks on every call so that only one instance is ever built; the constructor runs inside
        // the lock.
        synchronized (s_refLock)
        {
            if(s_ref == null)
            {
                s_ref = new MainController();
            }
        }

        return s_ref;
    }

    /**
     * Returns the application id to identify this device.
     *
     * @return The application id to identify this device.
     */
    public static String  getApplicationId()
    {
        // Null until startup has run loadApplicationId.
        return mk_applicationId;
    }

    /**
     * Returns the settings object from the library.
     *
     * @return The settings object from the library.
     */
    public static Settings getSettings()
    {
        // These static getters create the singleton on first use, before startup if called early.
        return MainController.getInstance().m_settings;
    }

    /**
     * Returns the network instance object to use.
     *
     * @return The network instance object to use.
     */
    public static Network getNetwork()
    {
        return MainController.getInstance().m_network;
    }

    /**
     * Get the notification manager.
     *
     * @return The notification manager.
     */
    public static NotificationManager getNotificationManager()
    {
        return MainController.getInstance().m_notificationManager;
    }

    /**
     * Returns the connection manager.
     *
     * @return The connection manager.
     */
    public static ConnectionManager getConnectionManager()
    {
        return MainController.getInstance().m_connectionManager;
    }

    /**
     * Returns the catalog objects for the systems connected to the app.
     *
     * @return The catalog of systems/cameras/events/etc.. connected to the app.
     */
    public static SystemCatalog getSystemCatalog()
    {
        return MainController.getInstance().m_systemCatalog;
    }

    /**
     * Returns the alarm state notifier object for this app.
     *
     * @return The alarm state notifier object for this app.
     */
    public static AlarmStateNotifier getAlarmStateNotifier()
    {
        // Null until runtimeInitialization has run.
        return MainController.getInstance().m_alarmStateNotifier;
    }

    /**
     * Returns the audio input object for this app.
     *
     * @return The audio input object for this app.
     */
    public static AudioInput getAudioInput()
    {
        return MainController.getInstance().m_audioInput;
    }

    /**
     * Returns the GCM registration service object for this app.
     *
     * @return The GCM registration service object for this app.
     */
    public static GCMRegistrationService getGCMRegistrationService()
    {
        return MainController.getInstance().m_GCMRegistrationService;
    }

    /**
     * Forces the archiving of all the static resources registered with the library.
     */
    public static void activityStop()
    {
        // Persists everything loaded in startup, whose load order is the reverse of this save
        // order.
        Settings.saveSettings();
        SystemCatalog.saveResources();
        GCMRegistrationService.saveResources();
    }

    /**
     * Checks if a string is null or contains only whitespace.
     *
     * @param strToCheck The string to check.
     * @return True if the string is null or blank.
     */
    public static boolean isStringEmpty(String strToCheck)
    {
        // trim strips all characters up to and including space, so "\t\n" counts as empty.
        return strToCheck == null || (strToCheck.trim().length() == 0);
    }

    //////////////////////////////////////////////////////////////////////////////
    // Public Instance Methods

    /**
     * Sets the application context for this session.
     *
     * @param context The context for the application.
     */
    public void setApplicationContext(Context context)
    {
        this.m_applicationContext = context;
    }

    /**
     * Returns the application context for this session.
     *
     * @return The application context for this session.
     */
    public Context getApplicationContext()
    {
        return m_applicationContext;
    }

    /**
     * Returns the broadcast manager for the application.
     *
     * @return The broadcast manager for the application.
     */
    public LocalBroadcastManager getLocalBroadcastManager()
    {
        // Null before startup stores a context.
        if (m_applicationContext == null)
        {
            return null;
        }

        return LocalBroadcastManager.getInstance(m_applicationContext);
    }

    /**
     * This method sets up the app on startup of the library.
     *
     * @param context Setup the basic resources for the app.
     */
    public void startup(Context context)
    {
        //////////////////////
        // Verify if the app has already been started
        if (getApplicationContext() != null)
        {
            // The stored context doubles as the started flag, so repeated calls, even with a
            // different context, do nothing.
            return;
        }

        // Runs before the context is stored, so it works from the passed context, and a null
        // context yields a temporary id.
        loadApplicationId(context);
        // Must be set before runtimeInitialization, because channel creation uses
        // m_applicationContext.
        setApplicationContext(context);

        // Creates the alarm notifier and audio input, which stay null until this point.
        runtimeInitialization();

        // The service starts before any archived resources are loaded.
        m_GCMRegistrationService.startServiceTask(context);

        SystemCatalog.loadResources();
        Settings.loadSettings();
        GCMRegistrationService.loadResources();
    }

    /**
     * This method is specifically for the settings that require the context to be set first in the
     * app.
     */
    public void startupSettings()
    {
        try
        {
            // Throws NullPointerException if startup has not stored a context.
            PackageInfo packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
            if (packageInfo != null)
            {
                // versionName can be null, and it is passed on unchanged.
                getSettings().setSettingsVersion(packageInfo.versionName);
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // On failure the settings version is left as it was.
            e.printStackTrace();
        }
    }

    /**
     * Checks to verify there are no sessions that currently exist for any of the gateways in the library.
     *
     * @return True if there are any sessions waiting to be logged out of.
     */
    public boolean doesHaveAnyOpenSessions()
    {
        // Check all the gateways for a session.
        for (Gateway gateway : MainController.getSettings().getGateways())
        {
            // Any non-null session id counts as open, whatever its content.
            if (gateway.getSessionId() != null)
            {
                return true;
            }
        }

        return false;
    }

    /***********************************
     * @return the m_selected1x1VideoParams
     */
    public Layout1x1VideoParams getSelected1x1VideoParams()
    {
        return m_selected1x1VideoParams;
    }

    /**********************************
     * @param selected1x1VideoParams the m_selectedVideoParams to set
     */
    public void setSelected1x1VideoParams(Layout1x1VideoParams selected1x1VideoParams)
    {
        this.m_selected1x1VideoParams = selected1x1VideoParams;
    }

    /**
     * Sets the selected Gateway.
     *
     * @param gateway The gateway to set as selected.
     */
    public void setSettingsGateway(Gateway gateway)
    {
        this.m_settingsGateway = gateway;
    }

    /**
     * Returns the selected Gateway.
     *
     * @return The selected gateway.
     */
    public Gateway getSettingsGateway()
    {
        return m_settingsGateway;
    }

    /**
     * Sets the selected Server.
     *
     * @param server The server to set as selected.
     */
    public void setSettingsServer(Server server)
    {
        this.m_settingsServer = server;
    }

    /**
     * Returns the selected Server.
     *
     * @return The selected server.
     */
    public Server getSettingsServer()
    {
        return m_settingsServer;
    }

    /**
     * Sets the class for the last launched video activity.
     *
     * @param lastVideoClass The new class for the last video that was launched.
     */
    public void setLastVideoClass(Class<?> lastVideoClass)
    {
        this.m_lastVideoClass = lastVideoClass;
    }

    /**
     * Returns the class of the last video activity that was launched.
     *
     * @return The class of the last video activity that was launched.
     */
    public Class<?> getLastVideoClass()
    {
        return m_lastVideoClass;
    }

    /**
     * Sets the flag for if this application launched the settings activity.
     *
     * @param     bLaunchedSettings   Has this application launched the settings activity.
     */
    public void setLaunchedSettings(boolean bLaunchedSettings)
    {
        this.m_bLaunchedSettings = bLaunchedSettings;
    }

    /**
     * Returns the flag for if this application launched the settings activity.
     *
     * @return  Has this application launched the settings activity.
     */
    public boolean getLaunchedSettings()
    {
        return m_bLaunchedSettings;
    }

    /**
     * Sets the selected viewport.
     *
     * @param     viewport    The viewport to set as the selected one.
     */
    public void setSelectedViewport(Viewport viewport)
    {
        this.m_selectedViewport = viewport;
    }

    /**
     * Returns the selected viewport for the video.
     *
     * @return  The selected viewport.
     */
    public Viewport getSelectedViewport()
    {
        return m_selectedViewport;
    }

    /**
     * Returns the current date/time the ACC should use to define now.
     *
     * @return The current date/time the ACC should use to define now.
     */
    public Date dateNow()
    {
        // Shifts "now" back 30 seconds; for example 1,000,000 ms becomes 970,000 ms. 30 * 1000
        // fits easily in an int.
        return new Date((System.currentTimeMillis() - (mk_secondsBeforeCurrentDateTime * 1000)));
    }

    /**
     * Use to notify the UI that a change happened to the network objects.
     *
     * @param   networkObject   The Network object that changed.
     */
    public void notifyNetworkObjectChange(Object networkObject)
    {
        // Without setChanged, notifyObservers does nothing; Observable clears the flag again after
        // notifying.
        setChanged();
        notifyObservers(networkObject);
    }

    /**
     * This method cleans up all the objects across the app to clean up on memory warning.
     */
    public void handleMemoryWarning()
    {
        // Clears cached thumbnails only; m_systemCatalog is created in the constructor, so it is
        // never null here.
        for (Camera camera : m_systemCatalog.getCameras())
        {
            camera.setThumbnailResult(null);
        }

        // The static activity reference is null when no live video screen exists.
        if (LiveVideoActivity.activity != null)
        {
            LiveVideoActivity.activity.handleMemoryWarning();
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    // Internal Methods

    /**
     * Hidden constructor.
     */
    private MainController()
    {
        this.m_settings = new Settings();
        this.m_network = NetworkCreator.getNetworkInstance();
        this.m_connectionManager = new ConnectionManager();
        this.m_GCMRegistrationService = new GCMRegistrationService();
        this.m_notificationManager = new NotificationManager();
        this.m_systemCatalog = new SystemCatalog();
        // Both are created later by runtimeInitialization, once a context is available.
        this.m_alarmStateNotifier = null;
        this.m_audioInput = null;
    }

    /**
     * Hidden clone method.
     *
     * @throws CloneNotSupportedException     Thrown in all cases as cloning methods are not supported.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Cloning always throws, so no second instance can come from clone().
        throw new CloneNotSupportedException();
    }

    /**
     * Load/create the application id as it would be stored on
     * disk.
     */
    private static String loadApplicationId(Context context)
    {
        boolean bDidufind = false;
        String idToRet = "";

        if (null != context)
        {
            // Attempt to use the stored application id. The stream is closed also when reading
            // fails.
            // openFileInput throws FileNotFoundException when the file is absent, so the first
            // launch goes through the catch below and logs an error.
            try (FileInputStream input = context.openFileInput(mk_applicationIdArchive))
            {
                if (null != input)
                {
                    InputStreamReader inputStreamReader = new InputStreamReader(input);
                    BufferedReader reader = new BufferedReader(inputStreamReader);
                    StringBuilder data = new StringBuilder();
                    // Lines are joined without separators, so line breaks in the file are dropped
                    // from the id.
                    for (String line = null; null != (line = reader.readLine());)
                    {
                        data.append(line);
                    }

                    idToRet = data.toString();
                    bDidufind = true;
                }
            }
            catch (Exception e)
            {
                Log.e(mk_logTag, "Failed to read application id archive. Err: " + e.toString());
            }

            // Attempt to write the application id out
            if (false == bDidufind)
            {
                // A new id is created whenever reading failed for any reason, replacing whatever
                // the file held.
                idToRet = UUID.randomUUID().toString();

                try
                {
                    // MODE_PRIVATE truncates and overwrites any existing file. If writing fails,
                    // the id lasts only for this launch.
                    FileOutputStream output = context.openFileOutput(mk_applicationIdArchive, Context.MODE_PRIVATE);
                    OutputStreamWriter outputWriter = new OutputStreamWriter(output);
                    outputWriter.write(idToRet);
                    outputWriter.close();
                }
                catch (IOException e)
                {
                    Log.e(mk_logTag, "Failed to write application id archive. Err: " + e.toString());
                }
            }
        }
        else
        {
            // using a temp generated UUID for this launch of the app
            idToRet = UUID.randomUUID().toString();
            // Nothing is written, so the next launch with a context generates a different id.
            Log.e(mk_logTag, "Failed to generate persistent application id due to null context. temp id=" + idToRet);
        }
        Log.i(mk_logTag, "Application is using appid=" + idToRet);

        // Stored on every call, so a later call replaces the id returned by getApplicationId.
        mk_applicationId = idToRet;

        return idToRet;
    }

    /**
     * Creates the runtime objects of the library and the notification channels.
     */
    public void runtimeInitialization()
    {
        // Public and not guarded, so calling it again replaces both objects. The replaced ones are
        // released here: their registered receivers keep them reachable, so they are never
        // finalized.
        if (null != this.m_alarmStateNotifier)
        {
            this.m_alarmStateNotifier.close();
        }
        if (null != this.m_audioInput)
        {
            this.m_audioInput.finalize();
        }
        this.m_alarmStateNotifier = new AlarmStateNotifier();
        this.m_audioInput = new AudioInput();

        // Create the notification channels
        this.createNotificationChannel();
    }

    /**
     * Create the notification channel.
     */
    private void createNotificationChannel()
    {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Channel name to show the user.
            String channelName = Utility.getResourceString(R.string.Alarms);
            // Add a description for what the channel does.
            String description = Utility.getResourceString(R.string.Alarms);
            // Set the importance for the notifications to default.
            int importance = android.app.NotificationManager.IMPORTANCE_DEFAULT;
            // Create the channel.
            NotificationChannel channel = new NotificationChannel("ChannelIdAlarm", channelName, importance);
            // Set the description of the channel.
            channel.setDescription(description);
            // Avoid this app showing a badge on the launcher icon.
            channel.setShowBadge(false);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            android.app.NotificationManager notificationManager = m_applicationContext.getSystemService(android.app.NotificationManager.class);
            // Needs m_applicationContext set. Creating a channel whose id already exists only
            // updates its name and description. "ChannelIdAlarm" must match the id used when
            // posting notifications.
            notificationManager.createNotificationChannel(channel);
        }
    }
    //////////////////////////////////////////////////////////////////////////////
}
