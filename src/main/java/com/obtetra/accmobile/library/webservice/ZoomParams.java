/*
 * Sets the "ZoomIn" flag in the inherited json request body to the given direction.
 */
package com.obtetra.accmobile.library.webservice;

import org.json.JSONException;

class ZoomParams extends Request {
    ZoomParams(boolean isZoomIn) {
        try {
            this.json.put("ZoomIn", isZoomIn);
        } catch (JSONException e) { }
    }
}
