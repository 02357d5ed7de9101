/*
 * Builds stream parameters: the source rectangle as an l/t/r/b object, then the target size and
 * the JPEG quality.
 */
package com.obtetra.accmobile.library.webservice.jsonModels;

import com.obtetra.accmobile.library.CGRect;
import com.obtetra.accmobile.library.CGSize;

import org.json.JSONException;

public class StreamParams extends Request {
	public StreamParams(CGRect a_sourceRect, CGSize a_size, int a_jpegQuality) {
		try {
			Rect rect = new Rect(a_sourceRect);
			json.put("sourceRect", rect.json);
			// The cast drops any fraction, so a width of 639.8 is sent as 639.
			json.put("targetWidth", (int)a_size.width);
			json.put("targetHeight", (int)a_size.height);
			json.put("jpegQuality", a_jpegQuality);
		}
		catch(JSONException exc) {	
		}
	}
}
