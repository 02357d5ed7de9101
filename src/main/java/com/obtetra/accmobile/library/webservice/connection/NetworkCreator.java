/*
 * Lazily creates one NetworkConnections on the first getNetworkInstance call and returns that same
 * instance afterwards, so every caller shares its observers and pending requests.
 */
package com.obtetra.accmobile.library.webservice.connection;

public class NetworkCreator
{
    private static NetworkConnections ms_networkConnections;
    
    // Constructor
    public NetworkCreator()
    {
        
    }
    
    public static NetworkConnections getNetworkInstance()
    {
        if (ms_networkConnections == null)
        {
            ms_networkConnections = new NetworkConnections();
            return ms_networkConnections;
        }
        else
        {
            return ms_networkConnections;
        }
    
    }
    
}
