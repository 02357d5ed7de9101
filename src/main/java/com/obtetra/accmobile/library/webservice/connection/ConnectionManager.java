/*
 * Keeps gateways and their servers connected through the shared NetworkConnections instance. A
 * daemon timer walks the configured gateways, starting gateway connections and, for connected
 * gateways, server session opens. Results come back through update, because this object observes
 * NetworkConnections; update clears in-flight markers and re-broadcasts each result to this
 * class's own observers on the UI thread. Two lists of in-flight keys stop duplicate requests: the
 * gateway list is guarded by one lock and the server list by the other, and where this class nests
 * them the gateway lock is outer. A gateway turning connected triggers connection of its servers.
 */
package com.obtetra.accmobile.library.webservice.connection;

import android.util.Log;

import com.obtetra.accmobile.library.ACCApplication;
import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.data.gids.GatewayGid;
import com.obtetra.accmobile.library.data.gids.ServerGid;
import com.obtetra.accmobile.library.video.LiveVideoActivity;
import com.obtetra.accmobile.library.webservice.Gateway;
import com.obtetra.accmobile.library.webservice.GatewayResult;
import com.obtetra.accmobile.library.webservice.Server;
import com.obtetra.accmobile.library.webservice.ServerResult;
import com.obtetra.accmobile.library.webservice.jsonModels.ServerInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
* Helper class for making network connections
*/
public class ConnectionManager extends Observable implements Observer
{
    private static final String mk_logTag = "ConnectionManager";
    
    private static final int mk_serviceFirstRun = 1000;         /* 1000ms = 1 second */
    private static final int mk_serviceTimeInterval = 5000;     /* 5000ms = 5 seconds */
    /**
     * Non-null means servicing has started; startServiceTimer uses it as a guard against double
     * scheduling and double observer registration, and finalize cancels and nulls it.
     */
    private Timer m_serviceTimer;
    /**
     * Static, yet reassigned by every constructor; NetworkCreator hands out one shared instance,
     * so every manager points at the same NetworkConnections.
     */
    private static NetworkConnections ms_networkConnections;
    
    private Object m_updateGatewaysLock = new Object();
    private Object m_updateServersLock = new Object();
    
    /**
     * Keys of the form "ipAddress:port" for gateways whose connect request is in flight; guarded
     * by m_updateGatewaysLock and cleared when a GatewayResult arrives or sessions are reset.
     */
    private ArrayList<String> m_connectingGateways;
    /**
     * Base id strings of servers with an open request in flight, guarded by m_updateServersLock;
     * an entry blocks further connect attempts to that server until a ServerResult removes it.
     */
    private ArrayList<String> m_connectingServers;
    
    public ConnectionManager()
    {
        //Network instance
        ms_networkConnections = NetworkCreator.getNetworkInstance();
        
        m_connectingGateways = new ArrayList<String>();
        m_connectingServers = new ArrayList<String>();
        
        // For servicing the connection manager
        startServiceTimer();
    }
    
    public void startServiceTimer()
    {
        if(m_serviceTimer != null)
        {
            /* If our timer is not null, we are already started*/
            return;
        }
        
        // Daemon timer, so the servicing thread does not keep the process alive; the task first
        // runs after 1 s and then every 5 s at fixed rate.
        m_serviceTimer = new Timer(true);
        
        //Handle API Results
        ms_networkConnections.addObserver(this);
        
        // Begin servicing
        // Services every 5 seconds
        m_serviceTimer.scheduleAtFixedRate(new TimerTask(){
                     @Override
            public void run(){
                Log.d(mk_logTag, "Servicing Connection Manager...");
                
                //if we have no application, we should do nothing
                if(ACCApplication.getInstance() == null)
                {
                    return;
                }
                
                //Get the gateways
                Iterator<Gateway> itr = MainController.getSettings().getGateways().iterator();
                //for each gateway
                while (itr.hasNext())
                {
                    // Gateways in connecting status are skipped here because their outcome arrives
                    // through update; any other non-connected status, such as unknown after a
                    // reset, triggers a new connect attempt on this tick.
                    Gateway gateway  = itr.next();
                    
                    //If the gateway is NOT connected and NOT attempting to connect
                    if(gateway.getStatus() != Gateway.GatewayStatus_t.connected         &&
                       gateway.getStatus() != Gateway.GatewayStatus_t.connecting)
                    {
                        //Attempt to connect to the gateway
                        connectToGateway(gateway);
                    }
                    else if(gateway.getStatus() == Gateway.GatewayStatus_t.connected)
                    {
                        //Gateway is connected, so attempt to connect to servers
                        Collection<Server> servers = MainController.getSystemCatalog().getServersForGateway(gateway.getGid());
                        // connectToServers filters out servers already in flight, connected,
                        // connecting or marked invalidCredentials, so repeating this every tick
                        // only re-requests servers that have dropped.
                        connectToServers(servers);
                    }
                }
            }
        }, mk_serviceFirstRun, mk_serviceTimeInterval);
    }
    
    /**
     * Stops the timer and removes this object from the shared NetworkConnections observers; any
     * Throwable, including one from super.finalize, is printed and swallowed, which skips the
     * remaining cleanup steps.
     */
    public void finalize()
    {
        try
        {
            super.finalize();
            if(m_serviceTimer!=null)
            {
                m_serviceTimer.cancel();
                m_serviceTimer.purge();
                m_serviceTimer = null;
            }
            NetworkCreator.getNetworkInstance().deleteObserver(this);
        }
        catch(Throwable throwable)
        {
            throwable.printStackTrace();
        }
    }
    
    public void processNotification(GatewayGid gatewayGid, JSONObject json)
    {
        // The gateway notification consists of a JSONObject with a key of
        // "servers" and that key has a JSONObject with "added", "modified", and "removed" keys
        JSONObject servers = json.optJSONObject("servers");
        if(servers != null)
        {
            Log.d(mk_logTag, "Server notification received");
            ArrayList<Server> updatedServers = new ArrayList<Server>();
            ArrayList<ServerGid> removedServerGids = new ArrayList<ServerGid>();
            
            try
            {
                // The three passes read "added", "modified" and "removed" in that order; added and
                // modified entries both become full Server objects in updatedServers, while
                // removed entries are plain id strings turned into ServerGids under this gateway.
                for(int index = 0; index < 3; index++)
                {
                    JSONArray serversList = null;
                    switch(index)
                    {
                        case 0:{
                                  serversList = servers.optJSONArray("added");
                        
                                  if(serversList != null)
                                  {
                                  for(int i=0; i < serversList.length(); i++)
                                  {
                                     Server server = Server.createServer(new ServerInfo(serversList.getJSONObject(i)), gatewayGid);
                                     updatedServers.add(server);
                                  }
                                  }
                               }break;
                        
                        case 1:{
                                  serversList = servers.optJSONArray("modified");
                        
                                  if(serversList != null)
                                  {
                                  for(int i=0; i < serversList.length(); i++)
                                  {
                                     Server server = Server.createServer(new ServerInfo(serversList.getJSONObject(i)), gatewayGid);
                                     updatedServers.add(server);
                                  }
                                  }
                               }break;
                        
                        case 2:{
                                  serversList = servers.optJSONArray("removed");
                        
                                  if(serversList != null)
                                  {
                                  for(int i=0; i < serversList.length(); i++)
                                  {
                                     String serverId = serversList.getString(i);
                                     ServerGid serverGid = new ServerGid(serverId,gatewayGid);
                                     removedServerGids.add(serverGid);
                                  }
                                  }
                               }break;
                }
            }
        
            } catch (JSONException e)
            {
                // A malformed entry aborts all remaining passes, but the catalog update below
                // still runs with whatever was collected; for example, a bad second "added" entry
                // keeps the first one and drops every modified and removed entry.
                e.printStackTrace();
            }
            
            // Runs whenever a "servers" key exists, even if all three arrays are missing, in which
            // case both lists are empty.
            MainController.getSystemCatalog().processServersUpdate(gatewayGid, updatedServers, removedServerGids);
        }
    }
    
    /**
     * Returns every configured gateway and its servers to a pre-connection state and forgets all
     * in-flight requests, so the next timer tick starts fresh connections; the server lock is
     * nested inside the gateway lock.
     */
    public void resetSessions()
    {
        synchronized(m_updateGatewaysLock)
        {
            //Get the Gateways from ACCSettings
            ArrayList<Gateway> gateways = MainController.getSettings().getGateways();
            Iterator<Gateway> itr  = gateways.iterator();
            while(itr.hasNext())
            {
                Gateway gateway = itr.next();
                cleanUpGatewaySession(gateway);
            }
            
            // After clearing, a result for a request sent before the reset finds no key to remove,
            // and a new request for the same gateway or server may go out before it arrives.
            m_connectingGateways.clear();
            synchronized(m_updateServersLock)
            {
                m_connectingServers.clear();
            }
        }
    }
    
    public void resetSessionForGateway(Gateway gateway)
    {
        if(gateway == null)
        {
            return;
        }
        
        synchronized(m_updateGatewaysLock)
        {
            cleanUpGatewaySession(gateway);
            
            //If we are connecting to this gateway, remove it from that list.
            String key = getGatewayHostAndPort(gateway);
            // Same "ipAddress:port" key that connectToGateway adds, so the gateway no longer
            // counts as in flight.
            m_connectingGateways.remove(key);
            
            //Remove all servers for this gateway from the connecting list
            Collection<Server> servers = MainController.getSystemCatalog().getServersForGateway(gateway.getGid());
            synchronized(m_updateServersLock)
            {
                for(Server server : servers)
                {
                    m_connectingServers.remove(server.getGid().getBaseIdString());
                }
            }
        }
    }
    
    /**
     * Drops the session and stream group ids and fallback flags, and sets the gateway to unknown,
     * which notifies observers. Servers with no username become invalidCredentials, which
     * connectToServerGids refuses to connect; the rest become unknown so they are retried. Callers
     * hold m_updateGatewaysLock, and setServerStatus adds the server lock inside it.
     */
    private void cleanUpGatewaySession(Gateway gateway)
    {
        gateway.setSessionId(null);
        gateway.setStreamGroupId(null);
        gateway.setRecordStreamGroupId(null);
        setGatewayStatus(gateway, Gateway.GatewayStatus_t.unknown);
        gateway.setAttemptingFallBack(false);
        gateway.setDidFallbackToHttp(false);
        
        //Reset Servers as well
        Collection<Server> servers = MainController.getSystemCatalog().getServersForGateway(gateway.getGid());
        for(Server server : servers)
        {
            if(server.getUsername() == null)
            {
                setServerStatus(server.getGid(), Server.ServerStatus_t.invalidCredentials);
            }
            else
            {
                setServerStatus(server.getGid(), Server.ServerStatus_t.unknown);
            }
        }
    }
    
    /**
     * Unlike connectToServerGids, this ignores the server's current status. Any server whose
     * gateway is connected and that is not already in flight is marked connecting and requested,
     * though NetworkConnections then drops servers already connected or without a username.
     * Servers whose gateway is not connected are skipped rather than triggering a gateway connect,
     * and an empty list is passed on, where NetworkConnections returns at once.
     */
    public void forceConnectToServers(ArrayList<ServerGid> serverGids)
    {
        if(serverGids == null || serverGids.size() == 0)
        {
            return;
        }
        
        ArrayList<Server> serverList = new ArrayList<Server>();
        
        synchronized(m_updateServersLock)
        {
            // Cycle through all the servers
            for(ServerGid serverGid : serverGids)
            {
                Server server = MainController.getSystemCatalog().getServer(serverGid);
                if(server == null)
                {
                    continue;
                }
                
                Gateway gateway = server.getGateway();
                boolean gatewayConnected = false;
                if(gateway == null)
                {
                   gatewayConnected = false;
                }
                else {
                    gatewayConnected = gateway.getStatus() == Gateway.GatewayStatus_t.connected;
                }
                
                if(gatewayConnected && !m_connectingServers.contains(server.getGid().getBaseIdString())) {
                    
                    m_connectingServers.add(server.getGid().getBaseIdString());
                    server = setServerStatus(server.getGid(), Server.ServerStatus_t.connecting);
                    serverList.add(server);
                }
            }
            
            //Call ACC with the mapped list (by gateway)
            ms_networkConnections.connectToServers(serverList);
        }
    }
    
    /*
    Connects to a single server by its gid.
    */
    public void connectToServer(ServerGid serverGid)
    {
        if(serverGid == null)
        {
            return;
        }
        ArrayList<ServerGid> tmpServerGids = new ArrayList<ServerGid>();
        tmpServerGids.add(serverGid);
        connectToServerGids(tmpServerGids);
    }
    
    /**
     * Reduces the servers to their gids and defers to connectToServerGids, which re-reads each
     * server from the catalog, so that method works from the catalog's current status rather than
     * the status of the passed object.
     */
    public void connectToServers(Collection<Server> servers)
    {
        if(servers == null || servers.size() == 0)
        {
            return;
        }
        
        Iterator<Server> servItr = servers.iterator();
        ArrayList<ServerGid> serverGids = new ArrayList<ServerGid>();
        while(servItr.hasNext())
        {
            Server server = servItr.next();
            serverGids.add(server.getGid());
        }
        
        connectToServerGids(serverGids);
    }
    
    /*
    Method for connecting to a list of serverGids
    */
    public void connectToServerGids(Collection<ServerGid> serverGids)
    {
        if(serverGids == null || serverGids.size() == 0)
        {
            return;
        }
        
        // Create an array of servers that can be connected,based on
        // if they aren't alread in our m_connectingServers
        // array and the associated gateway has been fully authenticated.
        ArrayList<Server> serverList = new ArrayList<Server>();
        
        // The gateway lock is taken before the server lock, in the order that setGatewayStatus and
        // update take them, since a gateway that is not connected is connected from in here.
        synchronized(m_updateGatewaysLock)
        {
            synchronized(m_updateServersLock)
            {
                // Cycle through all the servers
                Iterator<ServerGid> serverGidItr = serverGids.iterator();
                while(serverGidItr.hasNext())
                {
                    ServerGid serverGid = serverGidItr.next();
                    // Looked up fresh because setServerStatus replaces catalog entries with new
                    // Server objects.
                    Server server = MainController.getSystemCatalog().getServer(serverGid);
                    if(server == null)
                    {
                        continue;
                    }
                    Gateway gateway = server.getGateway();
                
                    if(gateway == null)
                    {
                        continue;
                    }
                
                    // Make sure the Gateway is active, otherwise attempt to connect to it first
                    if(gateway.getStatus() != Gateway.GatewayStatus_t.connected)
                    {
                        // Need to fully reconnect to the gateway, so set the associated
                        // Servers to unknown
                        connectToGateway(gateway);
                    
                        // The requested server is not queued on this pass. Once the gateway
                        // becomes connected, setGatewayStatus or update calls connectToServers for
                        // its servers again; servers already connecting keep that status.
                        Collection<Server> servers = MainController.getSystemCatalog().getServersForGateway(gateway.getGid());
                    
                        for(Server svr : servers)
                        {
                            //Set the status to unknown unless the server is connecting
                            if(svr.getStatus() != Server.ServerStatus_t.connecting)
                            {
                                setServerStatus(svr.getGid(), Server.ServerStatus_t.unknown);
                            }
                        }
                        //continue to the next server
                        continue;
                    }
                
                    // Not currently already connecting to the server
                    if(!m_connectingServers.contains(server.getGid().getBaseIdString()))
                    {
                        // Check the server status to make sure it isn't already connected
                        if(server.getStatus() != Server.ServerStatus_t.connected && server.getStatus() != Server.ServerStatus_t.invalidCredentials && server.getStatus() != Server.ServerStatus_t.connecting)
                        {
                            // The id and status are set before the request, so another thread or a
                            // timer tick sees the server as in flight and skips it; the returned
                            // copy, not the stale object, goes into the list so the request
                            // carries connecting status.
                            m_connectingServers.add(server.getGid().getBaseIdString());
                            server = setServerStatus(server.getGid(), Server.ServerStatus_t.connecting);
                            serverList.add(server);
                        }
                    }
                }
            
                //Call ACC with the mapped list (by gateway)
                if(serverList.size() > 0)
                {
                    ms_networkConnections.connectToServers(serverList);
                }
            }
        }
    }
    
    /**
     * Returns 0 when the gateway is null, is already in flight by host and port, or is already
     * connected. Otherwise it returns the value from NetworkConnections.connectToGateway, which is
     * itself 0 when paused or connected and the infoGet result otherwise.
     */
    public long connectToGateway(Gateway gateway)
    {
        if(gateway == null)
        {
            return 0;
        }
        synchronized(m_updateGatewaysLock)
        {
            //Make sure we aren't trying to re-connect to the gateway
            String key = getGatewayHostAndPort(gateway);
            if(!m_connectingGateways.contains(key))
            {
                if(gateway.getStatus() != Gateway.GatewayStatus_t.connected)
                {
                    // The key and connecting status are set before the request so the timer tick
                    // and other callers skip this gateway until update clears the key.
                    m_connectingGateways.add(key);
                    setGatewayStatus(gateway, Gateway.GatewayStatus_t.connecting);
                    return ms_networkConnections.connectToGateway(gateway);
                }
            }
            return 0;
        }
    }
    
    /**
     * An unchanged status returns early, with no notification and no server connect. Turning
     * connected requests this gateway's servers while the gateway lock is held;
     * connectToServerGids re-enters that lock, which Java monitors allow.
     */
    public void setGatewayStatus(Gateway gateway, Gateway.GatewayStatus_t status)
    {
        synchronized(m_updateGatewaysLock)
        {
            //if the status already matches, nothing to do
            if(status == gateway.getStatus())
            {
                return;
            }
            
            gateway.setStatus(status);
            
            //If connected, we can connect to servers
            if(gateway.getStatus() == Gateway.GatewayStatus_t.connected)
            {
                //Have the connection manager connect to the servers
                //for this gateway
                Collection<Server> servers = MainController.getSystemCatalog().getServersForGateway(gateway.getGid());
                connectToServers(servers);
            }
            
            notifyConnectionChange(gateway);
            Log.i(mk_logTag, "Setting Gateway " + gateway.getName() + " to status " + status.name());
        }
    }
    
    /**
     * Servers are not mutated: a copy with the new status replaces the catalog entry and that copy
     * is returned, so callers holding the old object still see the old status. Returns null if the
     * gid is not in the catalog, and the existing object without notifying if the status is
     * unchanged.
     */
    public Server setServerStatus(ServerGid serverGid, Server.ServerStatus_t status)
    {
        synchronized(m_updateServersLock)
        {
            //Get the server with the matching gid
            Server server = MainController.getSystemCatalog().getServer(serverGid);
            if(server == null)
            {
                return null;
            }
            
            //if the status already matches, nothing to do
            if(status == server.getStatus())
            {
                return server;
            }
            
            server = new Server(server.getGid(), server.getName(), status, server.getUsername(),
                                server.getPassword(), server.getLastConnectTime(), server.getNonce(),
                                server.getError(), server.getAuthTypes());
            
            MainController.getSystemCatalog().processServerUpdate(server);
            //Notify
            notifyConnectionChange(server);
            Log.i(mk_logTag, "Setting Server " + server.getName() + " to status " + status.name());
            return server;
        }
    }
		
	/**
	 * Uses the same copy-and-replace as setServerStatus and keeps the current status, but takes no
	 * lock and sends no connection-change notification.
	 */
	public Server setServerCredential(ServerGid serverGid, String username, String password)
	{
		Server server = MainController.getSystemCatalog().getServer(serverGid);
        if(server == null)
        {
            return null;
        }
		
		server = new Server(serverGid, server.getName(), server.getStatus(), username,
		password, server.getLastConnectTime(), server.getNonce(), server.getError(), server.getAuthTypes());
		
		MainController.getSystemCatalog().processServerUpdate(server);
       
        return server;
	}
    
    /*
    Handles messages from ACC NetworkConnections using Observerable/Observer pattern
    */
    public void update(Observable o, Object arg)
    {
        // Deal with Gateway Results
        if(arg instanceof GatewayResult)
        {
            // For gateway results, the in-flight key is dropped and the result is forwarded to
            // this class's observers; then, if the gateway reached connected, its servers are
            // requested.
            synchronized(m_updateGatewaysLock)
            {
                GatewayResult result = (GatewayResult)arg;
                
                Gateway gateway = result.getGateway();
                
                if(gateway == null)
                {
                    return;
                }

                // Take us out of our connecting gateways list
                String key = getGatewayHostAndPort(gateway);
                if(m_connectingGateways.contains(key))
                {
                    m_connectingGateways.remove(key);
                }
                
                // Notify of the connection change
                notifyConnectionChange(result);
                
                if(gateway.getStatus() == Gateway.GatewayStatus_t.connected)
                {
                    // Server connects start only if the gateway is still configured in settings,
                    // so a result for a removed gateway starts nothing.
                    Gateway g = MainController.getSettings().getGateway(gateway.getGid());
                    if(g != null) //if we found the Gateway
                    {
                    	// Try to connect to the servers associated with the authenticated gateways
                        Collection<Server> servers = MainController.getSystemCatalog().getServersForGateway(gateway.getGid());
                        connectToServers(servers);
                    }
                }
            }
        
        }
        else if(arg instanceof ServerResult)
        {
            // Server results only clear the in-flight marker, which lets a later connect attempt
            // retry that server, and forward the result; a result with a null server is still
            // forwarded.
            synchronized(m_updateServersLock)
            {
           		ServerResult result = (ServerResult)arg;
            
            	// Take us out of our connecting servers list
            	Server server = result.getServer();
            	if( (server != null) &&
                	m_connectingServers.contains(server.getGid().getBaseIdString()))
                {
                	m_connectingServers.remove(server.getGid().getBaseIdString());
            	}
            
            	// Notify of the connection change
            	notifyConnectionChange(result);
            }
        }
    }
    
    /**
     * Builds the in-flight key: for example, address gw1 and port 8080 give "gw1:8080", so two
     * Gateway objects with the same address and port count as one.
     */
    private String getGatewayHostAndPort(Gateway gw)
    {
        if(gw == null)
        {
            return null;
        }
        return gw.getIpAddress() + ":" + gw.getPortNumber();
    }
    
    /**
     * Posts to the UI thread through LiveVideoActivity.activity; when that is null the
     * notification is dropped, not queued. Observers run later, after the caller has left its
     * synchronized block.
     */
    public void notifyConnectionChange(final Object in)
    {
        // Must notify on the UI thread
        if(LiveVideoActivity.activity != null)
        {
            LiveVideoActivity.activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // Observable.notifyObservers does nothing unless the changed flag is set, so
                    // both calls run together in the same posted task.
                    setChanged();
                    notifyObservers(in);
                }
            });
        }
    }
}
