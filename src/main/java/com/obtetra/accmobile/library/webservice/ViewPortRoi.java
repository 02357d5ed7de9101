/*
 * Holds a viewport position and zoom as floats and converts them to and from a JSON object with x,
 * y and zoom keys.
 */
package com.obtetra.accmobile.library.webservice;

import com.obtetra.accmobile.library.JsonArchive;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewPortRoi implements JsonArchive {
    private static final String mk_xJsonKey = "x";
    private static final String mk_yJsonKey = "y";
    private static final String mk_zoomJsonKey = "zoom";

    private float                   m_x;
    private float                   m_y;
    private float                   m_zoom;

    public ViewPortRoi(float x, float y, float zoom) {
        m_x = x;
        m_y = y;
        m_zoom = zoom;
    }

    public ViewPortRoi(JSONObject jsonObject) {
        load(jsonObject);
    }

    public void load(JSONObject jsonObject) {
        // A null object leaves the values as they were, which is 0 for a region built from null
        // JSON.
        if(jsonObject==null) return;
        try{
            // Values are read as doubles and narrowed to float. A missing key stops reading there,
            // so the fields read before it keep their new values and the rest keep their old ones.
            m_x = (float)jsonObject.getDouble(mk_xJsonKey);
            m_y = (float)jsonObject.getDouble(mk_yJsonKey);
            m_zoom = (float)jsonObject.getDouble(mk_zoomJsonKey);
        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    public JSONObject archive(){
        JSONObject jsonObject = new JSONObject();
        try {
            // The float widens to double on the way in, so a value such as 0.1f is stored as the
            // double nearest that float rather than as exactly 0.1.
            jsonObject.put(mk_xJsonKey, m_x);
            jsonObject.put(mk_yJsonKey, m_y);
            jsonObject.put(mk_zoomJsonKey, m_zoom);
        }
        catch(JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public float getX() {
        return m_x;
    }

    public float getY() {
        return m_y;
    }

    public float getZoom() {
        return m_zoom;
    }
}
