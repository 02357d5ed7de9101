package com.obtetra.accmobile.library.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;

import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.data.gids.ServerGid;
import com.obtetra.accmobile.library.webservice.Gateway;
import com.obtetra.accmobile.library.webservice.Server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Edits login credentials either for one server, when m_server is set, or for every server on the
 * settings gateway, when it is null. The "Log in to" list switches between the two.
 */
public class EditServerFragment extends BasePreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private static final String mk_logTag = "EditServerFragment";
	
	private Gateway m_gateway;
	private EditPreference m_usernamePref;
	private EditPreference m_passwordPref;
	private ListPreference m_logInToPref;
	private Server m_server;
	
	private BroadcastReceiver m_serverListReceiver;
	private HashMap<Integer, Server> m_loginServerList;
	
	//==========================================================================
	// Constructors/Finalizers
	//==========================================================================
	@Override
	public void finalize()
	{
		LocalBroadcastManager localBroadcastManager = MainController.getInstance().getLocalBroadcastManager();
        if (localBroadcastManager != null)
        {
        	localBroadcastManager.unregisterReceiver(m_serverListReceiver);
        }
		
		try 
		{
			super.finalize();
		} 
		catch (Throwable e) 
		{
			e.printStackTrace();
		}
	}
	
	//===============================================================
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setHeaderText(getResources().getString(R.string.LogIn));
        
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.edit_server_settings);
        
        m_loginServerList = new HashMap<Integer, Server>();
        
        // If we don't have a settings gateway then go back to the main activity
        m_gateway = MainController.getInstance().getSettingsGateway();
        // A null server here means the credentials apply to all servers of the gateway.
        m_server = MainController.getInstance().getSettingsServer();
        if (m_gateway == null)
        {
        	m_callback.launchDefaultActivity();
        	// Returns before any preference or receiver is wired up.
        	return;
        }
    	
    	m_usernamePref = (EditPreference)findPreference("usernamePref");
    	m_usernamePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) 
			{
				showTextDialog(m_usernamePref, m_usernamePref.getTitle(), InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT, R.string.Required);
				
				return true;
			}
    	});
    	
    	m_passwordPref = (EditPreference)findPreference("passwordPref");
    	m_passwordPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) 
			{
				showTextDialog(m_passwordPref, m_passwordPref.getTitle(), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, R.string.Optional);
				
				return true;
			}
    	});
    	
    	m_logInToPref = (ListPreference) findPreference("logInToPref");
    	// Must run before the summary is set, because getEntry depends on the value chosen there.
    	setupLoginPreference();

    	// Set the summary of the Log In To field to be the selected value
    	m_logInToPref.setSummary(m_logInToPref.getEntry());

    	if (m_server != null)
    	{
	    	String username = m_server.getUsername();
	    	String password = m_server.getPassword();
	    	
	    	m_usernamePref.setText(username);
	    	if (MainController.isStringEmpty(username) == true)
	    	{
	    		m_usernamePref.setSummary(R.string.Required);
	    	}
	    	else
	    	{
	    		m_usernamePref.setSummary(username);
	    	}
	    	
	    	if (MainController.isStringEmpty(password) == true)
	    	{
	    		m_passwordPref.setText("");
		    	m_passwordPref.setSummary(R.string.Optional);
	    	}
	    	else
	    	{
	    		m_passwordPref.setText(password);
		    	// A fixed mask, whatever the password length.
		    	m_passwordPref.setSummary("****");
	    	}
    	}
    	else
    	{
    		m_usernamePref.setText("");
	    	m_usernamePref.setSummary(R.string.Required);
	    	
    		m_passwordPref.setText("");
	    	m_passwordPref.setSummary(R.string.Optional);
    	}
    	
    	// Broadcast receiver for when the server list is changed on the gateway
		m_serverListReceiver = new BroadcastReceiver()
        {
			@Override
			public void onReceive(Context context, Intent intent) 
			{	
				// Rebuilds the list when the gateway's servers change. The current server stays
				// selected if it is still present; otherwise the selection falls back to All
				// Servers.
				setupLoginPreference();
			}
	    };
    }
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
    	super.onActivityCreated(savedInstanceState);
    	
        setButton2Text(R.string.Save);
        setButton1Text(R.string.Cancel);
    }

	@Override
	public void onResume()
	{
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		
		LocalBroadcastManager localBroadcastManager = MainController.getInstance().getLocalBroadcastManager();
	    if (localBroadcastManager != null)
	    {
	    	// The action carries the gateway's base id, so only notices for this gateway arrive.
	    	String infoServerList = "SystemCatalog.ServerInfoListChanged." + m_gateway.getGid().getBaseIdString();
	    	IntentFilter filter = new IntentFilter(infoServerList);
	        
	    	localBroadcastManager.registerReceiver(m_serverListReceiver, filter);
	    }
	}

	@Override
	public void onPause()
	{
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		
		LocalBroadcastManager localBroadcastManager = MainController.getInstance().getLocalBroadcastManager();
		if (localBroadcastManager != null)
        {
        	localBroadcastManager.unregisterReceiver(m_serverListReceiver);
        }
	}
	
	//==========================================================================
	// Event Handlers
	//==========================================================================
	@Override
	public void onButton1Click(View v)
	{
		navigateToFragment(ACCPreferenceFragmentType.Servers);
	}
	
	@Override
	public void onButton2Click(View v)
	{
		String username = m_usernamePref.getText();
		String password = m_passwordPref.getText();
		
		// Make sure that the username is not empty
		if (MainController.isStringEmpty(username) == true)
		{
			showAlertDialog(R.string.InvalidUsername);
			return;
		}
		
		// If we have a server then that is what we want to save the credentials to.
		// If we don't have a server then that means that we want to set the credentials
		// on all servers for a gateway.
		ArrayList<ServerGid> gidList = new ArrayList<ServerGid>();
		if (m_server != null)
		{
			// m_server is replaced by the server returned from setServerCredential, and its gid is
			// queued for reconnection.
			m_server = MainController.getConnectionManager().setServerCredential(m_server.getGid(), username, password);
			gidList.add(m_server.getGid());
		}
		else if (m_gateway != null)
		{
			Collection<Server> servers = MainController.getSystemCatalog().getServersForGateway(m_gateway.getGid());
			for (Server server : servers)
			{
				// If the gateway has no servers, gidList stays empty and forceConnectToServers
				// receives an empty list.
				MainController.getConnectionManager().setServerCredential(server.getGid(), username, password);
				gidList.add(server.getGid());
			}
		}
		else		
		{
			// gidList stays empty here as well.
			Log.e(mk_logTag, "Failed to set credentials due to null gateway and server");
		}
		
		// Force the servers to try to connect again
		MainController.getConnectionManager().forceConnectToServers(gidList);
		
		navigateToFragment(ACCPreferenceFragmentType.Servers);
	}
	
	/**
	 * The listener fires for any changed key in these shared preferences, but only the "Log in to"
	 * value is read.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
	{
		// When the logInTo preference is changed then we just need to change the summary but
		// we don't actually need to save anything off.
		m_logInToPref.setSummary(m_logInToPref.getEntry());
		
		// Based on the preference, change the server to the server selected
		int selectedIndex = Integer.parseInt(m_logInToPref.getValue());
		// Values are the index strings written by setupLoginPreference, and "0" means all servers.
		// With three servers the values are "0" to "3", and "2" selects the second server from the
		// map.
		if (selectedIndex <= 0)
		{
			m_server = null;
		}
		else
		{
			m_server = m_loginServerList.get(selectedIndex);
		}
	}

	/**
	 * Entry 0 is always All Servers; servers follow in the collection's iteration order from index
	 * 1. The current server is matched by reference, so an equal but distinct Server object is not
	 * selected, and the value falls back to "0".
	 */
	private void setupLoginPreference()
	{
		// Set up the server list for the Log In Too setting
    	m_loginServerList.clear();
    	Collection<Server> servers = MainController.getSystemCatalog().getServersForGateway(m_gateway.getGid());
    	
    	// The total number of servers all servers, plus 1 for the "All Servers"
    	int serverSize = servers.size() + 1;
    	
    	String[] entries = new String[serverSize];
    	String[] entryValues = new String[serverSize];
    	
    	// Load the first value for all Servers
    	entries[0] = getResources().getString(R.string.AllServers);
    	entryValues[0] = Integer.toString(0);
    	
    	int counter = 1; // Start at 1 because all servers takes up entry 0
    	String entryValue = Integer.toString(0);
    	
    	// Load the entries
    	for (Server s : servers)
    	{
    		entries[counter] = s.getName();
    		entryValues[counter] = Integer.toString(counter);
    		// The map is filled before setValue below, so a preference change it may trigger
    		// already resolves against the new indices.
    		m_loginServerList.put(counter, s);

    		if (s == m_server)
    		{
    			entryValue = entryValues[counter];
    		}
    		counter++;
    	}
    	
    	m_logInToPref.setEntries(entries);
    	m_logInToPref.setEntryValues(entryValues);
    	// ListPreference persists this value, which can trigger onSharedPreferenceChanged while
    	// the listener is registered.
    	m_logInToPref.setValue(entryValue);
	}
}
