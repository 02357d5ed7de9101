/*
 * Wraps a PTZ command name and nests the parameter object's JSON under a key chosen by that
 * object's runtime class.
 */
package com.obtetra.accmobile.library.webservice.jsonModels;

import org.json.JSONException;

public class PtzCmd extends Request {
	public PtzCmd(String a_cmd, Request a_params) {
		try {
			json.put("cmd", a_cmd);
			
			// A null parameter object, or one of any other Request subclass, adds nothing, so the
			// request carries only "cmd".
			if(a_params instanceof PanTiltDirectionParams) {
				json.put("movePanTiltParams", a_params.json);
			}
			else if(a_params instanceof ZoomParams) {
				json.put("moveZoomParams", a_params.json);
			}
			else if(a_params instanceof GotoPresetParams) {
				json.put("gotoPresetParams", a_params.json);
			}
			else if(a_params instanceof ContinuousPtzParams) {
				json.put("continuousPtzStartParams", a_params.json);
			}
			else if(a_params instanceof RelativeFovPtzParams) {
				json.put("relativeFovPtzParams", a_params.json);
			}
		}
		catch (JSONException exc) {
		}
	}
}
