/*
 * Maps an alarm identifier, or an NVR notification, to the gateway identifier above it, serving as
 * the gateway-level ISystemInfoStoreSupporter.
 */
package com.obtetra.accmobile.library.Data;

import com.obtetra.accmobile.library.Data.Gids.AlarmGid;
import com.obtetra.accmobile.library.Data.Gids.GatewayGid;
import com.obtetra.accmobile.library.Data.Gids.Gid;
import com.obtetra.accmobile.library.Data.Gids.ObjectWithGid;

class AlarmGatewaySystemInfoStoreSupporter<TObj extends ObjectWithGid> implements ISystemInfoStoreSupporter<TObj>
{
	AlarmGatewaySystemInfoStoreSupporter()
	{
	}
	
	@Override
	public Gid getAncestorGid(Gid gid)
	{
		GatewayGid ancestorGid = null;
		// Any gid that is not an AlarmGid yields a null ancestor, and so does a null gid, since
		// instanceof is false for null.
		if (gid instanceof AlarmGid)
		{
			AlarmGid alarmGid = (AlarmGid) gid;
			ancestorGid = alarmGid.getGatewayGid();
		}
		return ancestorGid;
	}
	
	@Override
	public Gid getAncestorGid(NvrNotification<TObj> notification)
	{
		// Builds a new GatewayGid from the notification's gateway id on every call.
		return new GatewayGid(notification.getGatewayId());
	}	
}
