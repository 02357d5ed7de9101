/*
 * Holds app-wide settings (gateways, video groups, the current layout page, a display quality for
 * each network type, a hint flag and a recorded-video time) and converts them to and from one JSON
 * object. saveSettings archives the instance returned by MainController.getSettings and stores its
 * text under k_settingsPrefName in the default shared preferences; loadSettings parses that text
 * back through load. The gateway list is guarded by m_gatewaysLock. When addGateway or
 * removeGateway changes the list, they send a local count broadcast and, for a non-null gid, an
 * added or removed broadcast carrying the gid.
 */
package com.obtetra.accmobile.library.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obtetra.accmobile.library.JsonArchive;
import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.common.PushProvider;
import com.obtetra.accmobile.library.data.gids.GatewayGid;
import com.obtetra.accmobile.library.video.VideoGroup;
import com.obtetra.accmobile.library.webservice.Gateway;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Settings implements JsonArchive
{
    /**
     * Used only as the initial capacity of m_videoGroups; nothing here limits the list to this
     * size.
     */
    public static final int k_maxNumPages = 8;
    
    /**
     * Extra key under which the added or removed gateway's gid travels in the added and removed
     * broadcasts.
     */
    public static final String k_gatewayAddRemoveGid = "Settings.GatewayGid";
    public static final String k_gatewayAddedIntent = "Settings.GatewayAdded";
    public static final String k_gatewayRemovedIntent = "Settings.GatewayRemoved";
    /**
     * Action sent with no extras whenever addGateway or removeGateway changes the list size.
     */
    public static final String k_gatewayCountIntent = "Settings.GatewayCountChanged";
    
    public static final String k_settingsPrefName = "settings_pref";
    public static final String k_gatewaysKey = "gateways_key";
    /**
     * JSON keys shared by load and archive; renaming one stops previously saved settings from
     * being read under it.
     */
    private static final String mk_settingsVersionKey = "settings_key";
    private static final String mk_videoGroupsKey = "video_groups_key";
    private static final String mk_layoutsKey = "layouts_key";
    private static final String mk_currentLayout = "current_layout";
    private static final String mk_wifiDisplayQualityKey = "wifi_display_quality_key";
    private static final String mk_threeGDisplayQualityKey = "threeg_display_quality_key";
    private static final String mk_recordedDateTime = "recorded_date_time";
    private static final String mk_displayedGesturePtzHintKey = "displayed_gesture_ptz_hint";
    
    /**
     * Empty until set or loaded; archive writes it as is.
     */
    private String m_settingsVersion = "";
    /**
     * Lock used only for m_gateways; m_videoGroups and the scalar fields are read and written
     * without it.
     */
    private Object m_gatewaysLock = new Object();
    private ArrayList<Gateway> m_gateways = new ArrayList<Gateway>();
    private ArrayList<VideoGroup> m_videoGroups;
    private int m_currentLayout;
    private int m_wifiDisplayQuality;
    private int m_threeGDisplayQuality;
    private boolean m_bDisplayedGesturePtzHint;
    private Date m_recordedVideoDateTime;

    /**
     * Integer levels stored in the two display-quality fields; the setters accept any int without
     * checking the range.
     */
    @SuppressWarnings("unused")
    public class DisplayQuality_t
    {
        public static final int low = 0;
        public static final int medium = 1;
        public static final int high = 2;
        public static final int maximum = 3; 
    } 
    
    /**
     * Defaults: layout page 0, Wi-Fi quality high (2), 3G quality medium (1). The recorded time
     * stays null until load or archive sets it.
     */
    public Settings()
    {
        m_currentLayout = 0;
        m_videoGroups = new ArrayList<VideoGroup>(k_maxNumPages);
        m_wifiDisplayQuality = DisplayQuality_t.high;
        m_threeGDisplayQuality = DisplayQuality_t.medium;
        m_bDisplayedGesturePtzHint = false;
    }
    
    public String getSettingsVersion()
    {
        return m_settingsVersion;
    }

    public void setSettingsVersion(String settingsVersion)
    {
        // A null argument keeps the current value, so the field stays a non-null string.
        if (settingsVersion != null)
        {
            m_settingsVersion = settingsVersion;
        }
    }
    
    // Returns a new ArrayList object but copies in m_gateways 
    public ArrayList<Gateway> getGateways()
    {
        // The copy lets callers iterate without holding the lock; the Gateway objects themselves
        // are shared, not copied.
        synchronized (m_gatewaysLock)
        {
            return new ArrayList<Gateway>(m_gateways);
        }
    }
    
    public int getGatewayCount()
    {
        synchronized (m_gatewaysLock)
        {
            return m_gateways.size();
        }        
    }
    
    /**
     * Linear search returning the first gateway whose gid equals the argument, or null when none
     * matches.
     */
    public Gateway getGateway(GatewayGid gid)
    {
        synchronized (m_gatewaysLock)
        {
            for (Gateway gateway : m_gateways)
            {
                if (gateway.getGid().equals(gid))
                {
                    return gateway;
                }
            }
            return null;
        }
    }
    
    public boolean hasGateways()
    {
        synchronized (m_gatewaysLock)
        {
            return m_gateways.size() > 0;
        }    
    }

    /**
     * Returns the live list, so a caller's changes affect what archive saves.
     */
    public ArrayList<VideoGroup> getVideoGroups()
    {
        return m_videoGroups;
    }
    
    public void setVideoGroups(ArrayList<VideoGroup> groups)
    {
        m_videoGroups = groups;
    }
    
    public int getCurrentLayout()
    {
        return m_currentLayout;
    }

    public void setCurrentLayout(int currentLayout)
    {
        m_currentLayout = currentLayout;
    }
    
    public int getWifiDisplayQuality()
    {
        return m_wifiDisplayQuality;
    }

    public void setWifiDisplayQuality(int wifiDisplayQuality)
    {
        this.m_wifiDisplayQuality = wifiDisplayQuality;
    }

    public int getThreeGDisplayQuality()
    {
        return m_threeGDisplayQuality;
    }

    public void setThreeGDisplayQuality(int threeGDisplayQuality)
    {
        this.m_threeGDisplayQuality = threeGDisplayQuality;
    }
    
    public boolean getDisplayedGesturePtzHint()
    {
        return m_bDisplayedGesturePtzHint;
    }
    
    public void setDisplayedGesturePtzHint(boolean bDisplayedGesturePtzHint)
    {
        m_bDisplayedGesturePtzHint = bDisplayedGesturePtzHint;
    }
    
    public Date getRecordedVideoDateTime()
    {
        return m_recordedVideoDateTime;
    }

    public void setRecordedVideoDateTime(Date date)
    {
        m_recordedVideoDateTime = date;
    }
    
    /**
     * Ignores null and any gateway whose gid matches one already listed; adding a second object
     * with the same gid leaves the count unchanged and sends no broadcast. Broadcasts are sent
     * while the lock is held.
     */
    public void addGateway(Gateway gateway)
    {
        if (gateway == null)
        {
            return;
        }
        
        synchronized(m_gatewaysLock)
        {
            for (Gateway currGateway : m_gateways)
            {
                if (currGateway.getGid().equals(gateway.getGid()))
                {
                    return;
                }
            }
            m_gateways.add(gateway);

            sendGatewayCountBroadcast();
            
            // With a null gid only the count broadcast goes out.
            if (gateway.getGid() != null)
            {
                Intent intent = new Intent(k_gatewayAddedIntent);
                intent.putExtra(k_gatewayAddRemoveGid, gateway.getGid());
                MainController.getInstance().getLocalBroadcastManager().sendBroadcast(intent);
            }
        }
    }
    
    /**
     * Removes the gateway's push registration, catalog items, session and settings-gateway
     * reference before taking it out of the list.
     */
    public void removeGateway(Gateway gateway)
    {
        if (gateway == null)
        {
            return;
        }
        
        GatewayGid gatewayGid = gateway.getGid();
        // The push provider is unregistered only when the gateway is in the list; catalog and
        // session cleanup below run either way.
        if (getGateways().contains(gateway))
        {
            PushProvider pushProvider = new PushProvider(gateway);
            MainController.getGCMRegistrationService().unRegisterProvider(pushProvider);
        }
        MainController.getSystemCatalog().removeGatewayItems(gateway.getGid());
        MainController.getConnectionManager().resetSessionForGateway(gateway);
        
        Gateway settingsGateway = MainController.getInstance().getSettingsGateway();

        if (settingsGateway != null) {
            if (settingsGateway.getGid().equals(gateway.getGid())) {
                MainController.getInstance().setSettingsGateway(null);
            }
        }

        // Removal happens under the lock and the broadcasts outside it; the gateway is closed
        // whether or not it was listed.
        boolean removed;
        synchronized (m_gatewaysLock) {
            removed = m_gateways.remove(gateway);
        }
        gateway.close();
        
        if (removed)
        {                
            sendGatewayCountBroadcast();
            
            // The gid is read before close, so the check uses the value the gateway had before it
            // was closed.
            if (gatewayGid != null) 
            {
                Intent intent = new Intent(k_gatewayRemovedIntent);
                intent.putExtra(k_gatewayAddRemoveGid, gateway.getGid());
                MainController.getInstance().getLocalBroadcastManager().sendBroadcast(intent);
            }
        }
    }
    
    private void sendGatewayCountBroadcast()
    {
        Intent intent = new Intent(k_gatewayCountIntent);
        MainController.getInstance().getLocalBroadcastManager().sendBroadcast(intent);
    }

    /**
     * Appends loaded gateways and video groups to the current lists rather than replacing them.
     */
    @Override
    public void load(JSONObject json)
    {
        try 
        {
            // Load version
            m_settingsVersion = json.optString(mk_settingsVersionKey);
            if(m_settingsVersion != null)
            {
                // optInt gives 0, the low level, when a quality key is missing.
                m_wifiDisplayQuality = json.optInt(mk_wifiDisplayQualityKey);
                m_threeGDisplayQuality = json.optInt(mk_threeGDisplayQualityKey);
                
                // Load gateways
                JSONArray gatewaysJsonArray = json.getJSONArray(k_gatewaysKey);
                
                // If the gateways key is missing, getJSONArray has already thrown and control
                // jumps to the catch, so video groups, layout, hint flag and date stay unloaded.
                synchronized (m_gatewaysLock) 
                {
                    for(int i = 0; i < gatewaysJsonArray.length(); i++)
                    {
                        // Entries that are not JSON objects are skipped.
                        JSONObject gatewayJson = gatewaysJsonArray.optJSONObject(i);
                        if(gatewayJson != null)
                        {
                            Gateway gateway = new Gateway(gatewayJson);
                            m_gateways.add(gateway);
                        }
                    }
                }
                
                // Load video groups
                JSONArray groupsList = json.optJSONArray(mk_videoGroupsKey);
                // When the video-groups array is present, each entry builds a VideoGroup directly;
                // otherwise the older layouts array is converted entry by entry through
                // loadFromDeprecatedLayoutJson.
                if (groupsList != null) 
                {              
                    for(int i = 0; i < groupsList.length(); i++)
                    {
                        VideoGroup group = new VideoGroup(groupsList.getJSONObject(i));
                        m_videoGroups.add(group);
                    }
                }
                else // Handle legacy layouts format
                {
                    JSONArray layoutsList = json.optJSONArray(mk_layoutsKey);
                    
                    for(int i = 0; i < layoutsList.length(); i++)
                    {
                        JSONObject jsonLayout = layoutsList.getJSONObject(i);
                        VideoGroup group = new VideoGroup();
                        group.loadFromDeprecatedLayoutJson(jsonLayout);
                        
                        m_videoGroups.add(group);
                    }
                }
                
                // The last page in use
                m_currentLayout = json.optInt(mk_currentLayout);
                // A missing hint key reads as false.
                m_bDisplayedGesturePtzHint = json.optBoolean(mk_displayedGesturePtzHintKey);
                
                // Recorded Date/Time
                long dateMSec = json.optLong(mk_recordedDateTime);
                // optLong gives 0 for a missing key, so a missing or non-positive time falls back
                // to the current time.
                if (dateMSec > 0)
                {
                    m_recordedVideoDateTime = new Date(dateMSec);
                }
                else 
                {
                    // there was no time so default to current time
                    m_recordedVideoDateTime = MainController.getInstance().dateNow();
                }
            }
        } 
        catch (JSONException e) 
        {
            e.printStackTrace();
        }
    }

    /**
     * Always writes the video-groups key, so a later load takes that path rather than the legacy
     * layouts one. Fills a null recorded time with the current time as a side effect.
     */
    @Override
    public JSONObject archive()
    {
        JSONObject json = new JSONObject();
        try 
        {
            // Save version
            json.put(mk_settingsVersionKey, m_settingsVersion);
            json.put(mk_wifiDisplayQualityKey, m_wifiDisplayQuality);
            json.put(mk_threeGDisplayQualityKey, m_threeGDisplayQuality);

            // Save gateways
            JSONArray gatewaysJsonArray = new JSONArray();
            synchronized (m_gatewaysLock)
            {
                for (Gateway item : m_gateways) 
                {
                    gatewaysJsonArray.put(item.archive());
                }
            }
            json.put(k_gatewaysKey, gatewaysJsonArray);

            // Save video groups
            JSONArray groupsJsonArray = new JSONArray();
            // Video groups are iterated without a lock.
            for (VideoGroup group : m_videoGroups) 
            {
                groupsJsonArray.put(group.archive());
            }        
            json.put(mk_videoGroupsKey, groupsJsonArray);
            
            // Save current layout
            json.put(mk_currentLayout, m_currentLayout);
            json.put(mk_displayedGesturePtzHintKey, m_bDisplayedGesturePtzHint);
            
            // Save Recorded video date/time
            if (m_recordedVideoDateTime == null)
            {
                // default to now
                m_recordedVideoDateTime = MainController.getInstance().dateNow();
            }
            json.put(mk_recordedDateTime, m_recordedVideoDateTime.getTime());
            
        } 
        catch (JSONException e) 
        {
            e.printStackTrace();
        }
        // On a JSONException the partly filled object is still returned.
        return json;
    }
    
    /**
     * Static, so it saves the instance held by MainController, not any other Settings object;
     * commit writes synchronously.
     */
    public static void saveSettings()
    {
        JSONObject json = MainController.getSettings().archive();   
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainController.getInstance().getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(k_settingsPrefName, json.toString());
        editor.commit();
    }

    /**
     * With no stored string the settings keep their current values; a parse failure is printed and
     * nothing is loaded.
     */
    public static void loadSettings()
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainController.getInstance().getApplicationContext());
        String jsonString = settings.getString(k_settingsPrefName, null);
        if (jsonString != null)
        {
            try
            {
                JSONObject json = new JSONObject(jsonString);
                MainController.getSettings().load(json);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }           
        }       
    }   
}
