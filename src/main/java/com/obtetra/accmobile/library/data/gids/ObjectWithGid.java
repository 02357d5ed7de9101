/*
 * Implemented by data objects that carry a gid of a given kind, which can be read and replaced.
 */
package com.obtetra.accmobile.library.data.gids;

public interface ObjectWithGid<T extends Gid>
{
    T getGid();

    void setGid(T gid);
}
