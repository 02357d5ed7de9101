/*
 * Turns a CGRect into a JSON object with keys l, t, r and b for its left, top, right and bottom
 * edges.
 */
package com.obtetra.accmobile.library.webservice.jsonModels;

import com.obtetra.accmobile.library.CGRect;

import org.json.JSONException;

public class Rect extends Request { 
	Rect(CGRect a_rect) {
		try {
			json.put("l", a_rect.left);
			json.put("t", a_rect.top);
			json.put("r", a_rect.right);
			json.put("b", a_rect.bottom);
		}
		catch(JSONException exc) {
				
		}	
	}
}
