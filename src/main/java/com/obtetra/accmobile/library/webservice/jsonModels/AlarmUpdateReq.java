/*
 * Turns an alarm update into a request by replacing the empty body with its archived JSON.
 */
package com.obtetra.accmobile.library.webservice.jsonModels;

import com.obtetra.accmobile.library.webservice.AlarmUpdate;

public class AlarmUpdateReq extends Request {
	public AlarmUpdateReq(AlarmUpdate a_update) {
		json = a_update.archive();
	}
}
