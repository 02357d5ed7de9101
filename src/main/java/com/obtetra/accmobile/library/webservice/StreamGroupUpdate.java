/*
 * Fills the inherited json request body with the given speed, step and time under keys of the same
 * names.
 */
package com.obtetra.accmobile.library.webservice;

import org.json.JSONException;

class StreamGroupUpdate extends Request {
    StreamGroupUpdate(double speed, int step, String time) {
        try {
            this.json.put("speed", speed);
            this.json.put("step", step);
            this.json.put("time", time);
        } catch (JSONException e) { }
    }
}
