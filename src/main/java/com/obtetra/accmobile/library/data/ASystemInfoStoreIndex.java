package com.obtetra.accmobile.library.data;

import com.obtetra.accmobile.library.data.gids.GatewayGid;
import com.obtetra.accmobile.library.data.gids.Gid;
import com.obtetra.accmobile.library.data.gids.ObjectWithGid;

import java.util.Collection;

/**
 *
 * A generic type for the SystemInfoStoreIndices.
 *
 */
abstract class ASystemInfoStoreIndex<TObj extends ObjectWithGid> {

    /**
     * Not assigned in this class; getId returns null until it is set within the package.
     */
    String m_indexId;

    String getId(){
        return m_indexId;
    }

    /********
     * Abstract methods
     ********/

    /**
     * Processes a collection of added items and a collection of removed gids.
     */
    abstract void processUpdate(Collection<TObj> added, Collection<Gid> removed);

    abstract boolean addUpdateObject(TObj object);

    abstract Collection<TObj> getItemsForParent(Gid parentGid);

    /**
     * Removes every indexed item that belongs to the given gateway.
     */
    abstract void removeGatewayItems(GatewayGid gatewayGid);
}
