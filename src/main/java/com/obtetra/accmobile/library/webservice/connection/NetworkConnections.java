package com.obtetra.accmobile.library.webservice.connection;

import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.webservice.Gateway;
import com.obtetra.accmobile.library.webservice.Network;
import com.obtetra.accmobile.library.webservice.Server;

import java.util.ArrayList;
import java.util.Iterator;

/**
* Helper class for making network connections
*
*/
public class NetworkConnections extends Network
{
    /**
     * Package-private, so instances come from NetworkCreator.
     */
    NetworkConnections()
    {
        
    }
    
    /**
     * Returns 0 when paused or already connected. Otherwise credentials are refreshed before the
     * info request and the infoGet result is returned.
     */
    long connectToGateway(Gateway gateway)
    {
        if(m_bPaused)
        {
            return 0L;
        }
        
        if(gateway.getStatus() == Gateway.GatewayStatus_t.connected)
        {
            return 0L;
        }
        
        // Call gateway update credentials
        gateway.updateCredentials();
        
        // Check the status of the gateway
        return infoGet(gateway);
    }
    
    void connectToServers(ArrayList<Server> serverList)
    {
        if(m_bPaused)
        {
            return;
        }
        
        if(serverList.size() <= 0)
        {
            return;
        }
        
        //Each request has its own array of servers, mapped by Gateway.
        //Get the first servers Gateway;
        Server firstServer = serverList.get(0);
        // Only servers whose Gateway is the same object as the first entry's are used in this
        // call.
        Gateway gateway = MainController.getSettings().getGateway(firstServer.getGid().getGatewayGid());
        
        ArrayList<Server> gatewayServerList = new ArrayList<Server>();
        
        // Now per gateway get all the servers in order to do a multi-open request
        for (Server server : serverList)
        {
            if(gateway == server.getGateway())
            {
                // Load up a server array based on if the server is already in a connected state.
                if(server.getStatus() != Server.ServerStatus_t.connected
                   && server.getUsername() != null)
                {
                    // Servers already connected or without a username are not sent.
                    gatewayServerList.add(server);
                }
            }
        }
        
        // Do connect to server(s)
        if(gateway.getStatus() == Gateway.GatewayStatus_t.connected)
        {
            // If the gateway is already in connected state,
            // we can perform a multi-server connection request
            sessionOpen(gatewayServerList);
        }
        else
        {
            // Remember which servers need a connect request once gateway is connection
            Iterator<Server> itr = gatewayServerList.iterator();
            while(itr.hasNext())
            {
                Server connectingServer = itr.next();
                // With the gateway not yet connected, each server is queued as a pending
                // sessionOpen request.
                PendingRequest pReq = new PendingRequest(PendingRequest_t.sessionOpen);
                pReq.setContext(connectingServer);
                // Add this request on the queue of pending requests
                addRequestToPendingRequests(pReq);
            }
            
            // Need to connect to the gateway
            if(gateway.getStatus() != Gateway.GatewayStatus_t.connecting)
            {
                // Gateway is not already conecting, therefore
                // we need to reinitiate the gateway connection process
                connectToGateway(gateway);
            }
        }
    }

}
