/*
 * Builds a pan/tilt body from a direction string and a velocity. A NaN or infinite velocity makes
 * put throw, and the ignored exception leaves that key out.
 */
package com.obtetra.accmobile.library.webservice;

import org.json.JSONException;

class PanTiltDirectionParams extends Request
{
    PanTiltDirectionParams (String panTiltDirection, double velocity) {
        try {
            json.put("panTiltDirection", panTiltDirection);
            json.put("velocity", velocity);
        } catch (JSONException ignored) {}
    }
}
