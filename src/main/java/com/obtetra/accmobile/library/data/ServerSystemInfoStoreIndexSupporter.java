/*
 * Gives the server gid as the ancestor of any gid that carries one.
 */
package com.obtetra.accmobile.library.data;

import com.obtetra.accmobile.library.data.gids.Gid;
import com.obtetra.accmobile.library.data.gids.IGidWithServer;
import com.obtetra.accmobile.library.data.gids.ObjectWithGid;

class ServerSystemInfoStoreIndexSupporter<TGid extends IGidWithServer, TObj extends ObjectWithGid> implements ISystemInfoStoreSupporter {

    public Gid getAncestorGid( Gid gid )
    {
        // Null and gids without a server both give null.
        if( gid == null){
            return null;
        }

        if( !(gid instanceof IGidWithServer)){
            return null;
        }

        return ((IGidWithServer)gid).getServerGid();
    }
}
