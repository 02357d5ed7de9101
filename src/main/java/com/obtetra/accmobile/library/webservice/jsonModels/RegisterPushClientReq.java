/*
 * Builds the push-registration request from a client token: the token, the client type and an
 * array of notification types.
 */
package com.obtetra.accmobile.library.webservice.jsonModels;

import com.obtetra.accmobile.library.data.PushClientToken;
import com.obtetra.accmobile.library.data.PushNotificationTypes;

import org.json.JSONArray;
import org.json.JSONException;

public class RegisterPushClientReq extends Request {	
	public RegisterPushClientReq(PushClientToken ai_push) {
		try {
			json.put("token", ai_push.getToken());
			json.put("clientType", ai_push.getClientType());
			
			JSONArray arr = new JSONArray();
			for(PushNotificationTypes type : ai_push.getNotificationType()) {
				// Each type is sent by its enum constant name, in the order the token returns
				// them.
				arr.put(type.name());
			}
			
			json.put("notificationTypes", arr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
