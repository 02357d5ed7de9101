/*
 * Lets code read the gateway of any gid that has one without knowing its class.
 */
package com.obtetra.accmobile.library.data.gids;

public interface IGidWithGateway
{
    GatewayGid getGatewayGid();

}
