/*
 * Builds the body for a continuous PTZ move: the movement names as a JSON array, plus the pan,
 * tilt and zoom values.
 */
package com.obtetra.accmobile.library.webservice;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

class ContinuousPtzParams extends Request {
    ContinuousPtzParams(ArrayList<String> movements, float pan, float tilt, float zoom) {
        JSONArray mvmnts = new JSONArray();
        for (String mvmnt: movements) {
            mvmnts.put(mvmnt);
        }
        // A NaN or infinite value makes put throw, and the swallowed exception leaves out that key
        // and every key after it.
        try {
            json.put("movements", mvmnts);
            json.put("pan", pan);
            json.put("tilt", tilt);
            json.put("zoom", zoom);
        } catch (JSONException ignored) {}
    }
}
