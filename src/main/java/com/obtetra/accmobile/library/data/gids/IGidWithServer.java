/*
 * Lets code such as the server lookup read a gid's server without knowing its class.
 */
package com.obtetra.accmobile.library.data.gids;

public interface IGidWithServer
{
    ServerGid getServerGid();
}
