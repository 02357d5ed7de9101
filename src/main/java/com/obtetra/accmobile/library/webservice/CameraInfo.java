/*
 * Reads one camera description from a JSON object into package-visible fields, and absent keys
 * fall back to the org.json defaults of empty string, false or 0. The optional ptzInfo object is
 * parsed through PtzInfo, and each of its capability strings is folded into its own boolean flag.
 * An optional error object becomes a WebServiceError.
 */
package com.obtetra.accmobile.library.webservice;

import org.json.JSONObject;

class CameraInfo {
    String id;
    String name;
    String location;
    String model;
    String serial;
    String manufacturer;
    boolean recordedData;
    boolean connected;
    boolean active;
    int defaultWidth;
    int defaultHeight;
    /**
     * Set when the capabilities list has at least one entry, even an entry that matches none of
     * the flags below.
     */
    boolean ptzAvailable;
    boolean ptzZoomControl;
    boolean ptzZoomDiscrete;
    boolean ptzPanTilt;
    boolean ptzSimPanTilt;
    boolean ptzPresetsAvailable;
    boolean ptzContinuousPanTilt;
    boolean ptzContinuousZoom;
    boolean ptzRelativePanTilt;
    boolean ptzRelativeZoom;
    boolean ptzRelativeFovPanTilt;
    boolean ptzRelativeFovZoom;
    boolean ptzAbsolutePanTilt;
    boolean ptzAbsoluteZoom;
    WebServiceError error;

    CameraInfo(JSONObject json) {
        // A null argument is treated as an empty object, so every field takes its default instead
        // of throwing.
        if (json == null) json = new JSONObject();
        id = json.optString("id");
        name = json.optString("name");
        location = json.optString("location");
        model = json.optString("model");
        serial = json.optString("serial");
        manufacturer = json.optString("manufacturer");
        recordedData = json.optBoolean("recordedData");
        connected = json.optBoolean("connected");
        active = json.optBoolean("active");
        defaultWidth = json.optInt("defaultWidth");
        defaultHeight = json.optInt("defaultHeight");
        JSONObject ptz = json.optJSONObject("ptzInfo");
        if (ptz != null) {
            PtzInfo ptzInfo = new PtzInfo(ptz);
            // Example: capabilities ["PanTilt", "Presets"] set ptzAvailable, ptzPanTilt and
            // ptzPresetsAvailable, while an unknown name such as "Foo" sets only ptzAvailable.
            // Matching is exact and case-sensitive, and a duplicate just sets the same flag again.
            for (String capability: ptzInfo.capabilities) {
                ptzAvailable = true;
                if (capability.equals("ZoomControl")) ptzZoomControl = true;
                else if (capability.equals("ZoomDiscrete")) ptzZoomDiscrete = true;
                else if (capability.equals("PanTilt")) ptzPanTilt = true;
                else if (capability.equals("SimPanTilt")) ptzSimPanTilt = true;
                else if (capability.equals("Presets")) ptzPresetsAvailable = true;
                else if (capability.equals("ContinuousPanTilt")) ptzContinuousPanTilt = true;
                else if (capability.equals("ContinuousZoom")) ptzContinuousZoom = true;
                else if (capability.equals("RelativePanTilt")) ptzRelativePanTilt = true;
                else if (capability.equals("RelativeZoom")) ptzRelativeZoom = true;
                else if (capability.equals("RelativeFovPanTilt")) ptzRelativeFovPanTilt = true;
                else if (capability.equals("RelativeFovZoom")) ptzRelativeFovZoom = true;
                else if (capability.equals("AbsolutePanTilt")) ptzAbsolutePanTilt = true;
                else if (capability.equals("AbsoluteZoom")) ptzAbsoluteZoom = true;
            }
        }
        // error stays null when the JSON has no error object.
        JSONObject err = json.optJSONObject("error");
        if (err != null) {
            error = new WebServiceError(err);
        }
    }
}
