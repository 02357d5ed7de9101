/*
 * Holds one camera's gid, descriptive text, capability flags and default image size, built either
 * from a CameraInfo web-service model or from a JSON archive. The CameraInfo constructor copies
 * every field and, for PTZ-capable cameras, passes this instance to the network layer's preset
 * request. Only the gid, name and default size go through archive and load; the other fields come
 * back at their Java defaults. getUniqueId and getServer resolve through MainController's catalog
 * using the gid, and the last network error and thumbnail result are kept here for callers.
 */
package com.obtetra.accmobile.library.webservice;

import com.obtetra.accmobile.library.JsonArchive;
import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.data.gids.CameraGid;
import com.obtetra.accmobile.library.data.gids.ObjectWithGid;
import com.obtetra.accmobile.library.webservice.jsonModels.CameraInfo;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serialised through the JsonArchive load/archive pair and addressed by its CameraGid.
 */
public class Camera implements JsonArchive, ObjectWithGid<CameraGid>
{
    /**
     * Key into the system catalog: getServer and getUniqueId both read it, and archive needs it
     * non-null.
     */
    private CameraGid           m_gid;
    /**
     * Empty until getUniqueId first builds and caches it.
     */
    private String              m_uniqueId = "";
    private String              m_location;
    private String              m_name;
    private String              m_model;
    private String              m_serial;
    private String              m_manufacturer;
    private boolean             m_bRecordedData;
    private boolean             m_bConnected;
    private boolean             m_bActive;
    private boolean             m_bPtzAvailable;
    private boolean             m_bPtzZoomControl;
    private boolean             m_bPtzZoomDiscrete;
    private boolean             m_bPtzPanTilt;
    private boolean             m_bPtzSimPanTilt;
    private boolean             m_bPtzPresetsAvailable;
    private boolean             m_bPtzContinuousPanTilt;
    private boolean             m_bPtzContinuousZoom;
    private boolean             m_bPtzRelativePanTilt;
    private boolean             m_bPtzRelativeZoom;
    private boolean             m_bPtzRelativeFovPanTilt;
    private boolean             m_bPtzRelativeFovZoom;
    private boolean             m_bPtzAbsolutePanTilt;
    private boolean             m_bPtzAbsoluteZoom;
    private int                 m_defaultWidth;
    private int                 m_defaultHeight;
    /**
     * Created at the start of both constructors so it exists before anything can add presets.
     */
    private ArrayList<PtzPreset> m_ptzPresets;

    /**
     * Error and thumbnail result are set by outside code; update does not copy them and archive
     * does not save them.
     */
    private NetworkError m_error;
    private ImageThumbnailResult m_thumbnailResult;

    /**
     * Read only by load; archive writes gid_key instead, so this key is just a fallback for
     * archives without a nested gid.
     */
    private static final String mk_idKey                 = "id_key";
    private static final String mk_gidKey                = "gid_key";
    private static final String mk_nameKey               = "name_key";
    private static final String mk_defaultWidthKey       = "default_width_key";
    private static final String mk_defaultHeightKey      = "default_height_key";

    // Instantiation
    // -------------------------------------------------------------------------------------------
    public Camera(CameraInfo c, CameraGid g)
    {
        // Created first because ptzPresetsGet below receives this instance before the constructor
        // returns.
        m_ptzPresets = new ArrayList<PtzPreset>();

        m_gid = g;
        m_name = c.name;
        m_location = c.location;
        m_model = c.model;
        m_serial = c.serial;
        m_manufacturer = c.manufacturer;
        m_bRecordedData = c.recordedData;
        m_bConnected = c.connected;
        m_bActive = c.active;
        m_bPtzAvailable = c.ptzAvailable;
        m_bPtzZoomControl = c.ptzZoomControl;
        m_bPtzZoomDiscrete = c.ptzZoomDiscrete;
        m_bPtzPanTilt = c.ptzPanTilt;
        m_bPtzSimPanTilt = c.ptzSimPanTilt;
        m_bPtzPresetsAvailable = c.ptzPresetsAvailable;
        m_bPtzContinuousPanTilt = c.ptzContinuousPanTilt;
        m_bPtzContinuousZoom = c.ptzContinuousZoom;
        m_bPtzRelativePanTilt = c.ptzRelativePanTilt;
        m_bPtzRelativeZoom = c.ptzRelativeZoom;
        m_bPtzRelativeFovPanTilt = c.ptzRelativeFovPanTilt;
        m_bPtzRelativeFovZoom = c.ptzRelativeFovZoom;
        m_bPtzAbsolutePanTilt = c.ptzAbsolutePanTilt;
        m_bPtzAbsoluteZoom = c.ptzAbsoluteZoom;
        m_defaultWidth = c.defaultWidth;
        m_defaultHeight = c.defaultHeight;

        if (c.ptzAvailable)
        {
            MainController.getNetwork().ptzPresetsGet(this);
        }
    }

    public Camera(JSONObject archive)
    {
        m_ptzPresets = new ArrayList<PtzPreset>();
        // Fields that load does not read stay at false, null or 0.
        load(archive);
    }

    /**
     * Copies every field the CameraInfo constructor sets but leaves m_uniqueId, presets, error and
     * thumbnail unchanged, so a cached unique id still reflects the earlier gid and server.
     */
    public void update(Camera c)
    {
        m_gid = c.m_gid;
        m_name = c.m_name;
        m_location = c.m_location;
        m_model = c.m_model;
        m_serial = c.m_serial;
        m_manufacturer = c.m_manufacturer;
        m_bRecordedData = c.m_bRecordedData;
        m_bConnected = c.m_bConnected;
        m_bActive = c.m_bActive;
        m_bPtzAvailable = c.m_bPtzAvailable;
        m_bPtzZoomControl = c.m_bPtzZoomControl;
        m_bPtzZoomDiscrete = c.m_bPtzZoomDiscrete;
        m_bPtzPanTilt = c.m_bPtzPanTilt;
        m_bPtzSimPanTilt = c.m_bPtzSimPanTilt;
        m_bPtzPresetsAvailable = c.m_bPtzPresetsAvailable;
        m_bPtzContinuousPanTilt = c.m_bPtzContinuousPanTilt;
        m_bPtzContinuousZoom = c.m_bPtzContinuousZoom;
        m_bPtzRelativePanTilt = c.m_bPtzRelativePanTilt;
        m_bPtzRelativeZoom = c.m_bPtzRelativeZoom;
        m_bPtzRelativeFovPanTilt = c.m_bPtzRelativeFovPanTilt;
        m_bPtzRelativeFovZoom = c.m_bPtzRelativeFovZoom;
        m_bPtzAbsolutePanTilt = c.m_bPtzAbsolutePanTilt;
        m_bPtzAbsoluteZoom = c.m_bPtzAbsoluteZoom;
        m_defaultWidth = c.m_defaultWidth;
        m_defaultHeight = c.m_defaultHeight;
    }

    @Override
    public void load(JSONObject archive)
    {
        try
        {
            // A nested gid object wins; if neither key is present, m_gid keeps its current value,
            // which is null for a fresh camera.
            if (archive.has(mk_gidKey))
            {
                m_gid = new CameraGid();
                m_gid.load(archive.getJSONObject(mk_gidKey));
            }
            else if (archive.has(mk_idKey))
            {
                m_gid = new CameraGid(archive.getString(mk_idKey));
            }

            // getString throws when the name is missing, and the catch then skips the width and
            // height reads below, leaving them unchanged.
            m_name = archive.getString(mk_nameKey);
            // optInt gives 0 when the key is absent.
            m_defaultWidth = archive.optInt(mk_defaultWidthKey);
            m_defaultHeight = archive.optInt(mk_defaultHeightKey);
        }
        catch (JSONException e)
        {
            // Errors are logged and swallowed, so a partly loaded camera results.
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject archive()
    {
        JSONObject ret = new JSONObject();
        try
        {
            // A null gid throws NullPointerException here, which this catch does not handle.
            ret.put(mk_gidKey, m_gid.archive());
            ret.put(mk_nameKey, m_name);
            ret.put(mk_defaultWidthKey, m_defaultWidth);
            ret.put(mk_defaultHeightKey, m_defaultHeight);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return ret;
    }

    // Access
    // -------------------------------------------------------------------------------------------
    public String getUniqueId()
    {
        // Built once and cached; the first call needs getServer to find a server with a gateway.
        if (MainController.isStringEmpty(m_uniqueId))
        {
            Server server = this.getServer();
            Gateway gateway = server.getGateway();

            m_uniqueId = m_gid.getBaseIdString() + "_" + server.getGid().getBaseIdString() + "_" + gateway.getIpAddress();
        }

        return m_uniqueId;
    }

    public CameraGid getGid()
    {
        return m_gid;
    }
    /**
     * Does not clear m_uniqueId.
     */
    public void setGid(CameraGid gid) {m_gid = gid;}

    public String getLocation()
    {
        return m_location;
    }
    public String getName()
    {
        return m_name;
    }
    public String getModel()
    {
        return m_model;
    }
    public String getSerial() {return m_serial;}
    public String getManufacturer() {return m_manufacturer;}

    public boolean hasRecordedData() {return m_bRecordedData;}
    public boolean isConnected() {return m_bConnected;}
    public boolean isActive() {return m_bActive;}
    public boolean isPtzAvailable() {return m_bPtzAvailable;}
    public boolean hasPtzZoomControl() {return m_bPtzZoomControl;}
    public boolean hasPtzZoomDiscrete() {return m_bPtzZoomDiscrete;}
    public boolean hasPtzPanTilt() {return m_bPtzPanTilt;}
    public boolean hasPtzSimPanTilt() {return m_bPtzSimPanTilt;}
    public boolean arePtzPresetsAvailable(){return m_bPtzPresetsAvailable;}
    public boolean hasPtzContinuousPanTilt() {return m_bPtzContinuousPanTilt;}
    public boolean hasPtzContinuousZoom() {return m_bPtzContinuousZoom;}
    public boolean hasPtzRelativePanTilt() {return m_bPtzRelativePanTilt;}
    public boolean hasPtzRelativeZoom() {return m_bPtzRelativeZoom;}
    public boolean hasPtzRelativeFovPanTilt() {return m_bPtzRelativeFovPanTilt;}
    public boolean hasPtzRelativeFovZoom() {return m_bPtzRelativeFovZoom;}
    public boolean hasPtzAbsolutePanTilt() {return m_bPtzAbsolutePanTilt;}
    public boolean hasPtzAbsoluteZoom() {return m_bPtzAbsoluteZoom;}
    public int getDefaultWidth() {return m_defaultWidth;}
    public int getDefaultHeight() {return m_defaultHeight;}

    /**
     * Returns the list itself, so changes made through addPtzPreset or resetPtzPresets are seen by
     * every holder.
     */
    public ArrayList<PtzPreset> getPtzPresets() {return m_ptzPresets;}

    public Server getServer()
    {
        // Looks up the server from the gid's server gid on each call; nothing is cached.
        return MainController.getSystemCatalog().getServer(m_gid.getServerGid());
    }

    void addPtzPreset(PtzPreset p)
    {
        m_ptzPresets.add(p);
    }
    void resetPtzPresets()
    {
        m_ptzPresets.clear();
    }

    public NetworkError getError()
    {
        return m_error;
    }
    public void setError(NetworkError error)
    {
        m_error = error;
    }

    public ImageThumbnailResult getThumbnailResult()
    {
        return m_thumbnailResult;
    }
    public void setThumbnailResult(ImageThumbnailResult result)
    {
        m_thumbnailResult = result;
    }
}
