/*
 * Finds the server object a gid belongs to by asking the main controller's system catalog for the
 * matching server gid.
 */
package com.obtetra.accmobile.library.data.gids;

import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.webservice.Server;

public final class GidUtilities
{
    private GidUtilities()
    {
    }

    public static Server getServerFromGid( Gid gid )
    {
        // A server gid stands for itself and a gid with a server supplies its stored server gid. A
        // null gid, any other kind, or a null server gid yields null.
        if( gid != null && ( ( gid instanceof GidWithServer ) || ( gid instanceof ServerGid ) ) )
        {
            ServerGid serverGid = null;
            
            if( gid instanceof ServerGid )
            {
                serverGid = (ServerGid)gid;
            }
            else if( gid instanceof IGidWithServer )
            {
                IGidWithServer gidWithServer = (IGidWithServer)gid;
                serverGid = gidWithServer.getServerGid();
            }

            if( serverGid != null )
            {
                return MainController.getSystemCatalog().getServer( serverGid );
            }
        }
        
        return null;
    }
}
