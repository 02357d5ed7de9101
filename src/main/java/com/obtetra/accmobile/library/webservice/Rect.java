/*
 * Turns a CGRect into a request body by copying its left, top, right and bottom into keys l, t, r
 * and b. Any JSONException is ignored.
 */
package com.obtetra.accmobile.library.webservice;

import com.obtetra.accmobile.library.CGRect;

import org.json.JSONException;

class Rect extends Request {
    Rect(CGRect cgRect) {
        try {
            json.put("l", cgRect.left);
            json.put("t", cgRect.top);
            json.put("r", cgRect.right);
            json.put("b", cgRect.bottom);
        } catch (JSONException ignored) {}
    }
}
