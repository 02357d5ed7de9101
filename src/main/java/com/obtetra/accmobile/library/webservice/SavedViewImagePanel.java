/*
 * Extends the basic saved-view panel with a stream mode, a viewport region of interest and a
 * device id, and converts all of them to and from JSON. Loading runs the parent load first and
 * then reads mode, roi and deviceId in that order. A JSONException stops reading at the failing
 * key and is only printed, so any field after it keeps its earlier value.
 */
package com.obtetra.accmobile.library.webservice;

import org.json.JSONException;
import org.json.JSONObject;

public class SavedViewImagePanel extends SavedViewSavedPanel {

    String          m_deviceId;
    StreamType      m_mode;
    ViewPortRoi     m_roi;

    public SavedViewImagePanel(String id, String description, int position) {
        super(id, description, position);
        // Replaces the Empty type that the parent constructor sets, so archive writes Image and a
        // reload builds this class again.
        m_panelType = SavedViewPanelType.Image;
    }

    /**
     * The implicit no-argument parent constructor runs here, so every field, panel type included,
     * comes only from the JSON.
     */
    public SavedViewImagePanel(JSONObject jsonObject) {
        load(jsonObject);
    }

    public void load(JSONObject jsonObject) {
        try {
            super.load(jsonObject);
            // valueOf throws IllegalArgumentException for any name other than live or play; that
            // exception is not a JSONException, so this catch does not stop it.
            m_mode = StreamType.valueOf(jsonObject.getString("mode"));
            JSONObject roiJson = jsonObject.getJSONObject("roi");
            m_roi = new ViewPortRoi(roiJson);
            m_deviceId = jsonObject.getString("deviceId");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the parent's four keys itself instead of calling the parent archive, so these key
     * names must stay in step with SavedViewSavedPanel.load.
     */
    public JSONObject archive() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", m_id);
            jsonObject.put("description", m_description);
            jsonObject.put("panelType", m_panelType.name());
            jsonObject.put("position", m_position);
            jsonObject.put("mode", m_mode.name());
            jsonObject.put("roi", m_roi.archive());
            jsonObject.put("deviceId", m_deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public void setMode(StreamType mode) {
        m_mode = mode;
    }

    public void setRoi(ViewPortRoi roi) {
        m_roi = roi;
    }

    public void setDeviceId(String deviceId) {
        m_deviceId = deviceId;
    }

    public StreamType getMode() {
        return m_mode;
    }

    public ViewPortRoi getRoi() {
        return m_roi;
    }

    public String getDeviceId() {
        return m_deviceId;
    }
}
