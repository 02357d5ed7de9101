package com.obtetra.accmobile.library.data;

import com.obtetra.accmobile.library.data.gids.Gid;

/**
 * Implementations return null when the gid carries no ancestor of the expected kind.
 */
interface ISystemInfoStoreSupporter{

    /**
     * Returns the ancestor Gid of an object.  For instance, a Camera's ancestor is its server.
     */
    public Gid getAncestorGid(Gid gid);

}
