/*
 * Builds continuous-PTZ start parameters: the movement names as a JSON array, plus pan, tilt and
 * zoom values. The constructor is package-private, so only classes in this package create it.
 */
package com.obtetra.accmobile.library.webservice.jsonModels;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ContinuousPtzParams extends Request {	
	ContinuousPtzParams(ArrayList<String> a_movements, float a_pan, float a_tilt, float a_zoom) {
		JSONArray movements = new JSONArray();
		
		for(String str : a_movements) {
			movements.put(str);
		}
		
		try {
			json.put("movements", movements);
			json.put("pan", a_pan);
			json.put("tilt", a_tilt);
			json.put("zoom", a_zoom);
		}
		catch (JSONException exc) {
		}
	}
}
