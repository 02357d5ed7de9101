/*
 * Fills the inherited json request body with a source rectangle, target size and JPEG quality.
 */
package com.obtetra.accmobile.library.webservice;

import com.obtetra.accmobile.library.CGRect;
import com.obtetra.accmobile.library.CGSize;

import org.json.JSONException;

class StreamParams extends Request {
    StreamParams(CGRect captureArea, CGSize videoSize, int jpegQuality) {
        try {
            Rect rect = new Rect(captureArea);
            this.json.put("sourceRect", rect.json);
            // Casting to int truncates fractions, so a width of 639.9 is sent as 639.
            this.json.put("targetWidth", (int) videoSize.width);
            this.json.put("targetHeight", (int) videoSize.height);
            this.json.put("jpegQuality", jpegQuality);
        } catch (JSONException e) { }
    }
}
