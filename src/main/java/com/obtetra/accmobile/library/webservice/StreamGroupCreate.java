/*
 * Builds the body that creates a stream group, carrying only the given mode string.
 */
package com.obtetra.accmobile.library.webservice;

import org.json.JSONException;

class StreamGroupCreate extends Request {

    StreamGroupCreate(String mode) {
        try {
            json.put("mode", mode);
        } catch (JSONException e) {
        }
    }
}
