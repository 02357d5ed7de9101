/*
 * Holds the app's in-memory catalog of servers, cameras, alarms and saved views, each kept in a
 * SystemInfoStore keyed by its gid type, with a gateway index and, except for servers, a server
 * index. Data enters three ways: JSON archives kept in the default SharedPreferences (a legacy
 * nested gateway/server/camera form and the current flat form), gateway notification payloads, and
 * server update calls. Callers read the data back through the getters. Loading, notifications and
 * updates all take one shared lock, and the static save and load helpers reach the shared catalog
 * through MainController. Only servers and cameras are archived, so alarms and saved views exist
 * only in memory.
 */
package com.obtetra.accmobile.library.data;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obtetra.accmobile.library.JsonArchive;
import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.data.gids.AlarmGid;
import com.obtetra.accmobile.library.data.gids.CameraGid;
import com.obtetra.accmobile.library.data.gids.GatewayGid;
import com.obtetra.accmobile.library.data.gids.SavedViewGid;
import com.obtetra.accmobile.library.data.gids.ServerGid;
import com.obtetra.accmobile.library.webservice.AlarmInfo;
import com.obtetra.accmobile.library.webservice.Camera;
import com.obtetra.accmobile.library.webservice.Gateway;
import com.obtetra.accmobile.library.webservice.SavedViewInfo;
import com.obtetra.accmobile.library.webservice.Server;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemCatalog implements JsonArchive {

    public static final String k_intentInfoListAddedKey     = "ItemsAdded";
    public static final String k_intentInfoListRemovedKey   = "ItemsRemoved";
    public static final String k_intentInfoChangedKey       = "ItemChanged";

    /**
     * Each pair of action names, one for a single-item change and one for a list change, is handed
     * to its store in the matching create method below.
     */
    public static final String k_intentServerInfoListChanged = "SystemCatalog.ServerInfoListChanged";
    public static final String k_intentServerInfoChanged = "SystemCatalog.ServerInfoChanged";

    public static final String k_intentCameraInfoListChanged = "SystemCatalog.CameraInfoListChanged";
    public static final String k_intentCameraInfoChanged    = "SystemCatalog.CameraInfoChanged";

    public static final String k_intentAlarmInfoListChanged  = "SystemCatalog.AlarmInfoListChanged";
    public static final String k_intentAlarmInfoChanged     = "SystemCatalog.AlarmInfoChanged";

    public static final String k_intentSavedViewInfoListChanged  = "SystemCatalog.SavedViewInfoListChanged";
    public static final String k_intentSavedViewInfoChanged  = "SystemCatalog.SavedViewInfoChanged";

    /**
     * Each index id is used twice: once when the index is attached in a create method, and again
     * when a getter looks items up by parent. Both uses must name the same string.
     */
    final String k_alarmStoreId = "Alarms";
    final String k_gatewayAlarmsIndexId = "Gateway-Alarms";
    final String k_serverAlarmsIndexId = "Server-Alarms";

    final String k_cameraStoreId = "Cameras";
    final String k_gatewayCamerasIndexId = "Gateway-Cameras";
    final String k_serverCamerasIndexId = "Server-Cameras";

    final String k_serverStoreId = "Servers";
    final String k_gatewayServerIndexId = "Gateway-Server";

    final String k_savedViewStoreId = "SavedViews";
    final String k_gatewaySavedViewsIndexId = "Gateway-SavedViews";
    final String k_serverSavedViewsIndexId = "Server-SavedViews";

    /**
     * These are created in the constructor, and every other method dereferences them without a
     * null check.
     */
    SystemInfoStore<AlarmGid, AlarmInfo>            m_alarmInfoStore;
    SystemInfoStore<CameraGid, Camera>              m_cameraInfoStore;
    SystemInfoStore<ServerGid, Server>              m_serverInfoStore;
    SystemInfoStore<SavedViewGid, SavedViewInfo>    m_savedViewInfoStore;

    /**
     * Legacy and current keys hold the same text. 'cameras_key' is read inside each server object
     * by loadLegacyArchive and at the top level by load, and 'servers_key' is read inside each
     * gateway object and at the top level in the same way.
     */
    private static final String mk_legacyCameraKey = "cameras_key";
    private static final String mk_camerasKey = "cameras_key";
    private static final String mk_legacyServerKey = "servers_key";
    private static final String mk_serversKey = "servers_key";
    private static final String mk_legacyGatewayKey = "gateways_key";

    private static String mk_logTag = "SystemCatalog";

    /**
     * The four create calls must run before load, loadLegacyArchive or any getter, because all of
     * those use the store fields directly.
     */
    public SystemCatalog() {
        super();
        createServerCatalog();
        createCameraCatalog();
        createAlarmCatalog();
        createSavedViewCatalog();
    }

    //Serializes loading, notifications and updates of the stores.
    private final Object m_synchronizer = new Object();

    @Override
    public void load(JSONObject input) {
        // Servers are loaded before cameras. A missing key just skips that list, which matches
        // archive() leaving out empty lists. A key whose value is not an array makes getJSONArray
        // throw, so a non-array 'servers_key' also leaves the cameras unloaded.
        try {
            synchronized (m_synchronizer) {
                if (input.has(mk_serversKey)) {
                    loadJSONServers(input.getJSONArray(mk_serversKey));
                }

                if (input.has(mk_camerasKey)) {
                    loadJSONCameras(input.getJSONArray(mk_camerasKey));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void loadLegacyArchive(JSONObject input) {
        if (input == null)
            return;

        synchronized (m_synchronizer) {
            try {
                // Unlike in load, the gateway list is required here: if it is absent, getJSONArray
                // throws and nothing is imported. Items read before any later failure stay in the
                // stores, because each one is added as soon as it is read.
                JSONArray gatewayList = input.getJSONArray(mk_legacyGatewayKey);
                for (int g = 0; g < gatewayList.length(); g++) {
                    // optJSONObject gives null for an entry that is not an object, so such
                    // gateways are skipped. getJSONObject for servers and cameras throws instead,
                    // which ends the whole import.
                    JSONObject input_gateway = gatewayList.optJSONObject(g);
                    if (input_gateway == null)
                        continue;

                    // The Gateway is built only to supply the parent gid and is not put into any
                    // store.
                    Gateway gateway = new Gateway(input_gateway);
                    if (input_gateway.has(mk_legacyServerKey)) {
                        JSONArray serverList = input_gateway.getJSONArray(mk_legacyServerKey);

                        for (int s = 0; s < serverList.length(); s++) {
                            JSONObject input_server = serverList.getJSONObject(s);

                            Server server = new Server(input_server);
                            // The stored server gid is rebuilt with the enclosing gateway's gid as
                            // its parent, so the gateway indexes can find it. getId() must return
                            // a String, or a ClassCastException is thrown that is not caught here.
                            ServerGid serverGid = new ServerGid(server.getGid().getId(), gateway.getGid());
                            server.setGid(serverGid);
                            m_serverInfoStore.addUpdateObject(serverGid, server);
                            Log.d(mk_logTag, "Loading in legacy archive server: " + server.getName() + " id:" + server.getGid().getId());

                            if (input_server.has(mk_legacyCameraKey)) {
                                JSONArray cameraList = input_server.getJSONArray(mk_legacyCameraKey);

                                for (int c = 0; c < cameraList.length(); c++) {
                                    JSONObject input_camera = cameraList.getJSONObject(c);

                                    Camera camera = new Camera(input_camera);
                                    // The camera's parent is the server gid as read back after
                                    // setGid, not any parent carried in the camera's own JSON.
                                    CameraGid cameraGid = new CameraGid(camera.getGid().getId(), server.getGid());
                                    camera.setGid(cameraGid);
                                    m_cameraInfoStore.addUpdateObject(cameraGid, camera);
                                    Log.d(mk_logTag, "Loading in legacy archive camera" + camera.getName() + " id:" + camera.getGid().getId());
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This is the key under which saveResources writes, and loadResources reads, the
     * current-format catalog.
     */
    private static String mk_SystemCatalogPrefName = "system_catalog_pref";

    //region JSONArchive
    private void loadJSONServers(JSONArray input) {
        // Unlike in the legacy path, each server keeps the gid built from its own JSON. A
        // JSONException on one entry stops the loop, but earlier entries are already stored; a bad
        // third entry, for example, leaves two servers loaded.
        if (input == null) {
            return;
        }

        try {
            for (int s = 0; s < input.length(); s++) {
                JSONObject json = input.getJSONObject(s);

                Server server = new Server(json);
                m_serverInfoStore.addUpdateObject(server.getGid(), server);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadJSONCameras(JSONArray input) {

        // The same rules apply as in loadJSONServers: cameras keep their own gids, and a failing
        // entry ends the loop after the earlier ones were added.
        if (input == null)
            return;

        try {
            for (int c = 0; c < input.length(); c++) {
                JSONObject json = input.getJSONObject(c);

                Camera camera = new Camera(json);
                m_cameraInfoStore.addUpdateObject(camera.getGid(), camera);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject archive() {
        // Builds {servers_key: [...], cameras_key: [...]} from every stored server and camera. A
        // key whose list is empty is left out, so with zero cameras the result has no
        // 'cameras_key' and load then skips cameras.
        JSONObject jsoncatalog = new JSONObject();

        try {
            JSONArray json_servers = new JSONArray();
            for (Server s : getServers()) {
                json_servers.put(s.archive());
            }
            if (json_servers.length() > 0) {
                jsoncatalog.put(mk_serversKey, json_servers);
            }

            JSONArray json_cameras = new JSONArray();
            for (Camera c : getCameras()) {
                json_cameras.put(c.archive());
            }

            if (json_cameras.length() > 0) {
                jsoncatalog.put(mk_camerasKey, json_cameras);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsoncatalog;
    }

    private void createServerCatalog() {

        // Each store gets its id, its single-item action, its list action and a notification
        // supporter, and its indexes reuse the store's list action. Servers get only a gateway
        // index, so getServersForGateway is the only parent lookup for them.
        m_serverInfoStore = new SystemInfoStore<ServerGid, Server>(k_serverStoreId, k_intentServerInfoChanged, k_intentServerInfoListChanged, new ServerNotificationSupporter());

        ISystemInfoStoreSupporter indexSupporter = new GatewaySystemInfoStoreIndexSupporter<>();
        SystemInfoStoreIndex<GatewayGid, Server> gatewayServerindex = new SystemInfoStoreIndex<GatewayGid, Server>(indexSupporter, k_intentServerInfoListChanged, k_gatewayServerIndexId);
        m_serverInfoStore.addIndex(gatewayServerindex);
    }

    private void createCameraCatalog() {

        // Cameras are indexed twice, by gateway and by server, which backs getCamerasForGateway
        // and getCamerasForServer.
        m_cameraInfoStore = new SystemInfoStore<CameraGid, Camera>(k_cameraStoreId, k_intentCameraInfoChanged, k_intentCameraInfoListChanged, new CameraNotificationSupporter());

        ISystemInfoStoreSupporter gatewayCameraSupporter = new GatewaySystemInfoStoreIndexSupporter<>();
        SystemInfoStoreIndex<GatewayGid, Camera> gatewayCamerasIndex = new SystemInfoStoreIndex<GatewayGid, Camera>(gatewayCameraSupporter, k_intentCameraInfoListChanged, k_gatewayCamerasIndexId);
        m_cameraInfoStore.addIndex(gatewayCamerasIndex);

        ISystemInfoStoreSupporter serverCameraSupporter = new ServerSystemInfoStoreIndexSupporter<>();
        SystemInfoStoreIndex<ServerGid, Camera> serverCamerasIndex = new SystemInfoStoreIndex<ServerGid, Camera>(serverCameraSupporter, k_intentCameraInfoListChanged, k_serverCamerasIndexId);
        m_cameraInfoStore.addIndex(serverCamerasIndex);
    }

    private void createAlarmCatalog() {

        m_alarmInfoStore = new SystemInfoStore<AlarmGid, AlarmInfo>(k_alarmStoreId, k_intentAlarmInfoChanged, k_intentAlarmInfoListChanged, new AlarmNotificationSupporter());

        ISystemInfoStoreSupporter gatewayAlarmSupporter = new GatewaySystemInfoStoreIndexSupporter<>();
        SystemInfoStoreIndex<GatewayGid, AlarmInfo> gatewayAlarmsIndex = new SystemInfoStoreIndex<GatewayGid, AlarmInfo>(gatewayAlarmSupporter, k_intentAlarmInfoListChanged, k_gatewayAlarmsIndexId);
        m_alarmInfoStore.addIndex(gatewayAlarmsIndex);

        ISystemInfoStoreSupporter serverAlarmSupporter = new ServerSystemInfoStoreIndexSupporter<>();
        SystemInfoStoreIndex<ServerGid, AlarmInfo> serverAlarmsIndex = new SystemInfoStoreIndex<ServerGid, AlarmInfo>(serverAlarmSupporter, k_intentAlarmInfoListChanged, k_serverAlarmsIndexId);
        m_alarmInfoStore.addIndex(serverAlarmsIndex);
    }

    private void createSavedViewCatalog() {
        // Saved views also get gateway and server indexes. Like alarms, they arrive only through
        // processNotification and are not archived.
        m_savedViewInfoStore = new SystemInfoStore<SavedViewGid, SavedViewInfo>(k_savedViewStoreId, k_intentSavedViewInfoChanged, k_intentSavedViewInfoListChanged, new SavedViewNotificationSupporter());

        ISystemInfoStoreSupporter gatewaySavedViewSupporter = new GatewaySystemInfoStoreIndexSupporter<>();
        SystemInfoStoreIndex<GatewayGid, SavedViewInfo> gatewaySavedViewIndex = new SystemInfoStoreIndex<GatewayGid, SavedViewInfo>(gatewaySavedViewSupporter, k_intentSavedViewInfoListChanged, k_gatewaySavedViewsIndexId);
        m_savedViewInfoStore.addIndex(gatewaySavedViewIndex);

        ISystemInfoStoreSupporter  serverSavedViewSupporter = new ServerSystemInfoStoreIndexSupporter<>();
        SystemInfoStoreIndex<ServerGid, SavedViewInfo>  serverSavedViewIndex = new SystemInfoStoreIndex<ServerGid, SavedViewInfo>(serverSavedViewSupporter, k_intentSavedViewInfoListChanged, k_serverSavedViewsIndexId);
        m_savedViewInfoStore.addIndex(serverSavedViewIndex);
    }

    //endregion

    //region Notifications and updates
    public void processNotification(GatewayGid gatewayGid, JSONObject jsonObject) {
        // Each payload array is optional, since optJSONArray gives null for a missing or non-array
        // key. A payload such as {"cameras": [...]} therefore updates only the camera store.
        // Servers are not read from this payload; they come through processServerUpdate and
        // processServersUpdate. Holding the lock across all three stores keeps a load or a gateway
        // removal from running between them.
        synchronized (m_synchronizer) {
            JSONArray alarmsArray = jsonObject.optJSONArray("alarms");
            if (alarmsArray != null) {
                Log.d(mk_logTag, "Alarm notification received");
                m_alarmInfoStore.processNotification(gatewayGid, alarmsArray);
            }

            JSONArray camerasArray = jsonObject.optJSONArray("cameras");
            if (camerasArray != null) {
                Log.d(mk_logTag, "Camera notification received");
                m_cameraInfoStore.processNotification(gatewayGid, camerasArray);
            }

            JSONArray savedViewsArray = jsonObject.optJSONArray("savedviews");
            if (savedViewsArray != null) {
                Log.d(mk_logTag, "SavedView notification received");
                m_savedViewInfoStore.processNotification(gatewayGid, savedViewsArray);
            }
        }
    }

    public void processServerUpdate(Server server) {
        synchronized (m_synchronizer) {
            Log.d(mk_logTag, "Server Notification received -> " + server.getName());
            // A single server is added or updated under its own gid, and nothing is removed.
            m_serverInfoStore.addUpdateObject(server.getGid(), server);
        }
    }

    public void processServersUpdate(GatewayGid gatewayGid, Collection<Server> serverCollection, Collection<ServerGid> removedGids) {
        synchronized (m_synchronizer) {
            Log.d(mk_logTag, "Server Notification received");
            // In this batch form the store receives the gateway, its current servers and the gids
            // reported as removed, and applies them all within one hold of the lock.
            m_serverInfoStore.processUpdate(gatewayGid, serverCollection, removedGids);
        }
    }


    public void removeGatewayItems(GatewayGid gatewayGid) {
        synchronized (m_synchronizer) {
            // All four stores drop the gateway's items within one hold of the lock, so a
            // notification, which takes the same lock, cannot refill one store while the others
            // are being cleared.
            m_alarmInfoStore.removeGatewayItems(gatewayGid);
            m_serverInfoStore.removeGatewayItems(gatewayGid);
            m_cameraInfoStore.removeGatewayItems(gatewayGid);
            m_savedViewInfoStore.removeGatewayItems(gatewayGid);
        }
    }


    //region Get Collections
    public Collection<AlarmInfo> getAlarms() {
        // The getters do not take m_synchronizer; they return whatever the stores give back.
        return m_alarmInfoStore.getAllItems();
    }

    public Collection<AlarmInfo> getAlarmsForServer(ServerGid serverGid) {
        // The alarm parent lookups return null for a null gid, while the camera, server and
        // saved-view lookups return a new empty list, so callers of these two alarm getters must
        // check for null.
        if (serverGid == null) {
            return null;
        }

        return m_alarmInfoStore.getAllItemsForParent(serverGid, k_serverAlarmsIndexId);
    }

    public Collection<AlarmInfo> getAlarmsForGateway(GatewayGid gatewayGid) {
        if (gatewayGid == null) {
            return null;
        }

        return m_alarmInfoStore.getAllItemsForParent(gatewayGid, k_gatewayAlarmsIndexId);
    }

    public AlarmInfo getAlarm(AlarmGid alarmGid) {
        // There is no null check here or in getServer, unlike getCamera and getSavedView, so a
        // null gid is passed straight to the store.
        return m_alarmInfoStore.getItemWithGid(alarmGid);
    }

    public AlarmInfo getAlarmFromAlarmIdString(String alarmIdString) {
        // Looks an alarm up by a plain id string instead of a typed gid.
        return m_alarmInfoStore.getItemFromBaseStringId(alarmIdString);
    }

    public Camera getCamera(CameraGid cameraGid) {

        if (cameraGid == null)
            return null;

        return m_cameraInfoStore.getItemWithGid(cameraGid);
    }

    public Collection<Camera> getCameras() {
        return m_cameraInfoStore.getAllItems();
    }

    public Collection<Camera> getCamerasForGateway(GatewayGid gatewayGid) {
        if (gatewayGid == null) {
            // The empty list is newly built on each call and is not tied to the store.
            return new ArrayList<Camera>();
        }

        return m_cameraInfoStore.getAllItemsForParent(gatewayGid, k_gatewayCamerasIndexId);
    }

    public Collection<Camera> getCamerasForServer(ServerGid serverGid) {
        if (serverGid == null) {
            return new ArrayList<Camera>();
        }

        return m_cameraInfoStore.getAllItemsForParent(serverGid, k_serverCamerasIndexId);
    }

    public Collection<Server> getServers() {
        return m_serverInfoStore.getAllItems();
    }

    public Collection<Server> getServersForGateway(GatewayGid gatewayGid) {
        if (gatewayGid == null) {
            return new ArrayList<Server>();
        }

        return m_serverInfoStore.getAllItemsForParent(gatewayGid, k_gatewayServerIndexId);
    }

    public Server getServer(ServerGid serverGid) {
        return m_serverInfoStore.getItemWithGid(serverGid);
    }

    public SavedViewInfo getSavedView(SavedViewGid savedviewGid) {
        if (savedviewGid == null) {
            return null;
        }

        return m_savedViewInfoStore.getItemWithGid(savedviewGid);
    }

    public Collection<SavedViewInfo> getSavedViews() {
        return m_savedViewInfoStore.getAllItems();
    }

    public Collection<SavedViewInfo> getSavedViewsForGateway(GatewayGid gatewayGid) {
        if (gatewayGid == null) {
            return new ArrayList<SavedViewInfo>();
        }

        return m_savedViewInfoStore.getAllItemsForParent(gatewayGid, k_gatewaySavedViewsIndexId);
    }

    public Collection<SavedViewInfo> getSavedViewsForServer(ServerGid serverGid) {
        if (serverGid == null) {
            return new ArrayList<SavedViewInfo>();
        }

        return m_savedViewInfoStore.getAllItemsForParent(serverGid, k_serverSavedViewsIndexId);
    }



    //endregion


    //endregion

    public static void saveResources() {

        // Reads the shared catalog through MainController, so that catalog must already exist.
        // commit writes synchronously and replaces any earlier value under the same key.
        JSONObject jsonCatalog = MainController.getSystemCatalog().archive();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainController.getInstance().getApplicationContext());
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(mk_SystemCatalogPrefName, jsonCatalog.toString());
        prefsEditor.commit();
    }

    public static void loadResources() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainController.getInstance().getApplicationContext());

        // The legacy archive in 'settings_pref' is read first and is not removed, so it is
        // imported again on every call.
        String settings = prefs.getString("settings_pref", null); // default is used when no value is found
        if (settings != null) {
            try {
                JSONObject jsonSettings = new JSONObject(settings);
                MainController.getSystemCatalog().loadLegacyArchive(jsonSettings);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The current catalog is applied after the legacy one, so where both hold the same gid the
        // later addUpdateObject call is the last one applied. A JSONException while parsing either
        // string skips only that source.
        String savedCatalog = prefs.getString(mk_SystemCatalogPrefName, null);
        if (savedCatalog != null) {
            try {
                JSONObject jsonSettings = new JSONObject(savedCatalog);
                MainController.getSystemCatalog().load(jsonSettings);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
