/*
 * Gives the gateway gid as the ancestor of any gid that carries one.
 */
package com.obtetra.accmobile.library.data;

import com.obtetra.accmobile.library.data.gids.Gid;
import com.obtetra.accmobile.library.data.gids.IGidWithGateway;
import com.obtetra.accmobile.library.data.gids.ObjectWithGid;

class GatewaySystemInfoStoreIndexSupporter<TGid extends IGidWithGateway, TObj extends ObjectWithGid> implements ISystemInfoStoreSupporter{

    public Gid getAncestorGid( Gid gid )
    {
        // A gid without a gateway yields null, and so does null itself, since instanceof is false
        // for null.
        if( !(gid instanceof IGidWithGateway)){
            return null;
        }

        return ((IGidWithGateway)gid).getGatewayGid();
    }
}
