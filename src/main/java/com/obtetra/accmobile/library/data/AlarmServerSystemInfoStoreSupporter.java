/*
 * Maps an alarm identifier, or an NVR notification, to the server identifier above it, serving as
 * the server-level ISystemInfoStoreSupporter.
 */
package com.obtetra.accmobile.library.Data;

import com.obtetra.accmobile.library.Data.Gids.AlarmGid;
import com.obtetra.accmobile.library.Data.Gids.Gid;
import com.obtetra.accmobile.library.Data.Gids.ObjectWithGid;
import com.obtetra.accmobile.library.Data.Gids.ServerGid;

class AlarmServerSystemInfoStoreSupporter<TObj extends ObjectWithGid> implements ISystemInfoStoreSupporter<TObj>
{
	AlarmServerSystemInfoStoreSupporter()
	{
	}
	
	@Override
	public Gid getAncestorGid(Gid gid)
	{
		ServerGid ancestorGid = null;
		// A null gid or one that is not an AlarmGid returns null rather than throwing.
		if (gid != null && gid instanceof AlarmGid)
		{
			AlarmGid alarmGid = (AlarmGid) gid;
			ancestorGid = alarmGid.getServerGid();
		}
		return ancestorGid;
	}
	
	@Override
	public Gid getAncestorGid(NvrNotification<TObj> notification)
	{
		// The new ServerGid takes both the server id and the gateway id from the notification,
		// unlike the gateway supporter, which uses the gateway id alone.
		return new ServerGid(notification.getServerId(), notification.getGatewayId());
	}	
}
