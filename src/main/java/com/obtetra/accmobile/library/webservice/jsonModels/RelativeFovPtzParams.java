/*
 * Builds a relative field-of-view PTZ body from a region of interest, writing its edges under the
 * full-word keys left, top, right and bottom. Any JSONException is ignored.
 */
package com.obtetra.accmobile.library.webservice.jsonModels;

import com.obtetra.accmobile.library.CGRect;

import org.json.JSONException;

public class RelativeFovPtzParams extends Request {
    public RelativeFovPtzParams(CGRect roi) {
        try {
            json.put("left", roi.left);
            json.put("top", roi.top);
            json.put("right", roi.right);
            json.put("bottom", roi.bottom);
        } catch (JSONException ignored) {}
    }
}
