/*
 * Builds a goto-preset body holding the preset index and name, and any JSONException is ignored.
 */
package com.obtetra.accmobile.library.webservice;

import org.json.JSONException;

class GotoPresetParams extends Request {
    GotoPresetParams(int index, String name) {
        try {
            json.put("index", index);
            json.put("name", name);
        } catch (JSONException ignored) {}
    }
}
