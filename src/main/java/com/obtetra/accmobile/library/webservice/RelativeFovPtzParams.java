package com.obtetra.accmobile.library.webservice;

import com.obtetra.accmobile.library.CGRect;

import org.json.JSONException;

class RelativeFovPtzParams extends Request {
    /**
     * Same edges as Rect, but under the full names left, top, right and bottom.
     */
    RelativeFovPtzParams(CGRect roi) {
        try {
            json.put("left", roi.left);
            json.put("top", roi.top);
            json.put("right", roi.right);
            json.put("bottom", roi.bottom);
        } catch (JSONException ignored) {}
    }
}
