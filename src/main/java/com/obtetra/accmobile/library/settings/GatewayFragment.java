/*
 * Lists the gateways from settings, starts connecting each one when the fragment resumes, and
 * routes a tapped gateway to either its server list or the credentials screen. Rows live in the
 * adapter and in a gid-keyed map, which refreshGatewayList fills together. While resumed, the
 * fragment observes the connection manager, and update either refreshes the existing row for a
 * reported gateway or appends a new one. The context menu and the edit callback lead to the
 * add-gateway screen for editing. Removal goes through a confirm dialog whose OK handler drops the
 * gateway and rebuilds the list, and an empty list sends the user straight to the add-gateway
 * screen.
 */
package com.obtetra.accmobile.library.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.data.gids.GatewayGid;
import com.obtetra.accmobile.library.webservice.Gateway;
import com.obtetra.accmobile.library.webservice.GatewayResult;
import com.obtetra.accmobile.library.webservice.Server;

import java.util.Collection;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class GatewayFragment extends BaseListFragment implements Observer, IBaseListItemListener
{
	private static final String mk_tag = "GatewayFragment";
	
	/**
	 * The gid of the gateway whose context menu was opened last. onContextItemSelected reads it
	 * back to know which gateway the chosen menu item applies to.
	 */
	private GatewayGid m_contextMenuGateway;
	private BaseListAdapter m_gatewayAdapter;
	/**
	 * Mirrors the adapter's rows by gateway gid, so update can find an existing row instead of
	 * adding a duplicate.
	 */
	private HashMap<GatewayGid, GatewayListItem> m_gatewayListItems;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// A long press on a row in the base class's list view opens the gateway context menu.
		registerForContextMenu(m_preferenceListView);
		
		int orientation = getResources().getConfiguration().orientation;
		
		if(MainController.getInstance().getLaunchedSettings())
		{
			setButton1Text(R.string.Settings);
		}
		else
		{
			disableButton1();
		}
		// Both checks run in turn, so in landscape button 1 is disabled even when settings were
		// launched. It only shows "Settings" in portrait with settings launched.
		if(Configuration.ORIENTATION_PORTRAIT != orientation)
		{
			disableButton1();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		showAddButton(true);
		
		View view = super.onCreateView(inflater,container,savedInstanceState);
		
		// Passing this as the listener routes row edit clicks to onListItemEditClicked.
		m_gatewayAdapter = new BaseListAdapter(getActivity(), null, this);
		setListAdapter(m_gatewayAdapter);
		
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		m_gatewayListItems = new HashMap<GatewayGid, GatewayListItem>();
		
		setHeaderText(getResources().getString(R.string.Gateways));
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Clears the gateway and server chosen earlier, so later screens see only what is picked
		// from this list.
		MainController.getInstance().setSettingsGateway(null);
		MainController.getInstance().setSettingsServer(null);
		
		// Added here and removed in onPause, so update only runs while the fragment is resumed.
		MainController.getConnectionManager().addObserver(this);
		
		// Attempt to connect to each gateway in the system
		Collection<Gateway> gatewayList = MainController.getSettings().getGateways();
		
		for (Gateway gateway : gatewayList)
		{
			// A gateway that is neither connected nor connecting is connected. A connected one
			// only has its server list requested, and a connecting one is left alone.
			if (gateway.getStatus() != Gateway.GatewayStatus_t.connected &&
				gateway.getStatus() != Gateway.GatewayStatus_t.connecting)
			{
				MainController.getConnectionManager().connectToGateway(gateway);
			}
			else if (gateway.getStatus() == Gateway.GatewayStatus_t.connected)
			{
				// Force a gateway update
				MainController.getNetwork().getServersForGateway(gateway);
			}
		}
		
		// The list is built from settings right away rather than waiting for observer updates.
		refreshGatewayList();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		MainController.getConnectionManager().deleteObserver(this);
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		
		// The rows are kept while paused and rebuilt on resume; clearing them here releases their
		// receivers.
		m_gatewayAdapter.clear();
		m_gatewayListItems.clear();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Make sure the gateway selected should actually have an options menu
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position;
		
		Collection<Gateway> gateways = MainController.getSettings().getGateways();
		// Positions past the number of configured gateways get no menu.
		if (position >= gateways.size())
		{
			return;
		}
		
		GatewayListItem item = (GatewayListItem)m_gatewayAdapter.getItem(position);
		if (item == null)
		{
			return;
		}
		
		m_contextMenuGateway = (GatewayGid)item.getGid();
		
		super.onCreateContextMenu(menu, v, menuInfo);
		
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.gateways_context_menu, menu);
		
		menu.setHeaderTitle(item.getTitle());
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The gateway may have been removed since the menu opened; false leaves the selection
		// unhandled.
		Gateway gateway = MainController.getSettings().getGateway(m_contextMenuGateway);
		if (gateway == null)
		{
			return false;
		}
		
		if (item.getItemId() == R.id.editGateway)
		{
			MainController.getInstance().setSettingsGateway(gateway);
			navigateToFragment(ACCPreferenceFragmentType.AddGateway);
	        return true;
		}
		else if (item.getItemId() == R.id.removeGateway)
		{
			String title = String.format(getResources().getString(R.string.RemoveGateway), gateway.getName());
			String message = getResources().getString(R.string.RemoveGatewayExplanation);
			
			// The gateway travels as the dialog data and comes back to onDialogOkClick when OK is
			// pressed.
			showCancelAlertDialog(title, message, gateway);
			return true;
		}
		
		return false;
	}
	
	@Override
	public void update(Observable observable, Object data)
	{
		Gateway gateway = null;
		
		// Gateway specific data
		if (data instanceof GatewayResult)
		{
			GatewayResult result = (GatewayResult) data;
			gateway = result.getGateway(); 
		}
		else if (data instanceof Gateway)
		{
			gateway = (Gateway) data;
		}
		else
		{
			return;
		}
		
		// A result that carries no gateway is ignored.
		if (gateway == null)
		{
			return;
		}
		
		// Check to see if we have a list item for this gateway
		GatewayListItem listItem = m_gatewayListItems.get(gateway.getGid());
		if (listItem != null)
		{
			Log.d(mk_tag, "Updating gateway list item for gateway: " + gateway.getName());
			listItem.setGateway(gateway);
		}
		else
		{
			// A gateway with no row yet is appended to the end of the adapter and recorded in the
			// map.
			Log.d(mk_tag, "Creating new gateway item for gateway: " + gateway.getName());
			listItem = new GatewayListItem(getActivity(), gateway);
			m_gatewayListItems.put(gateway.getGid(), listItem);
			m_gatewayAdapter.add(listItem);
		}
	}
	
	@Override
    protected void onDialogOkClick(Object data)
	{
		if (data instanceof Gateway)
		{
			Gateway gateway = (Gateway) data;
			// Listeners are notified before the gateway is removed from settings.
			MainController.getInstance().notifyNetworkObjectChange(gateway);
			MainController.getSettings().removeGateway(gateway);
			// If this removed the last gateway, the rebuild navigates to the add-gateway screen.
			refreshGatewayList();
		}
	}
	
	//==========================================================================
	// Event Handlers
	//==========================================================================

	@Override
	public void onButton1Click(View v)
	{
		navigateToFragment(ACCPreferenceFragmentType.GeneralSettings);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		GatewayListItem item = (GatewayListItem)m_gatewayAdapter.getItem(position);
		if (item != null)
		{
			Gateway gateway = MainController.getSettings().getGateway((GatewayGid)item.getGid());
			if (gateway != null)
			{
				// If we're connected, navigate to the server list or,
				// when no credentials are set yet, to the credentials screen.
				if ((gateway.getStatus() == Gateway.GatewayStatus_t.connected))
				{
					MainController.getInstance().setSettingsGateway(gateway);
					
					// A connected gateway goes to the server list, or to the credentials screen
					// when none of its servers has a username.
					navigateToFragment(getNextFragmentType(gateway));
				}
				else if (gateway.getError() != null)
				{
					// A gateway that is still connecting and has no error does nothing on tap.
					showAlertDialog(gateway.getError().getMessage());
				}
			}
		}
	}
	
	@Override
	public void onAddButtonClick(View v)
	{
		navigateToFragment(ACCPreferenceFragmentType.AddGateway);
	}
	
	@Override
	public void onListItemEditClicked(BaseListItem item)
	{
		if (item == null)
		{
			return;
		}
		
		Gateway gateway = MainController.getSettings().getGateway((GatewayGid)item.getGid());
		if (gateway != null)
		{
			MainController.getInstance().setSettingsGateway(gateway);
			navigateToFragment(ACCPreferenceFragmentType.AddGateway);
		}
	}
	
	//==========================================================================
	// Private methods
	//==========================================================================
	private ACCPreferenceFragmentType getNextFragmentType(Gateway gateway)
	 {
		 // Check whether we have credentials for any servers on this gateway
		boolean noCredentialsSet = true;
    	// Finds out whether any server on the gateway has a username; the loop stops at the first
    	// non-empty one.
    	Collection<Server> serversList = MainController.getSystemCatalog().getServersForGateway(gateway.getGid());
    	for(Server s : serversList)
    	{
    		if(!s.getUsername().isEmpty())
    		{
    			noCredentialsSet = false;
    			break;
    		}
    	}
    	
    	// Example: usernames "", "" and "op" give the server list. An empty server list, or
    	// usernames that are all empty, give the credentials screen.
    	if(noCredentialsSet)
    	{
    		return ACCPreferenceFragmentType.EditServer;
    	}
    	else
    	{
    		return ACCPreferenceFragmentType.Servers;
    	}
	 }
	
	private void refreshGatewayList()
	{
		Log.d(mk_tag, "Refreshing the gateway list");
		
		// Both are cleared and refilled together, so the map and the adapter hold the same rows.
		m_gatewayAdapter.clear();
		m_gatewayListItems.clear();
		
		// Re-generate the gateway list
		Collection<Gateway> gatewayList = MainController.getSettings().getGateways();
		for (Gateway gateway : gatewayList)
		{
			GatewayListItem item = new GatewayListItem(getActivity(), gateway);
			m_gatewayListItems.put(gateway.getGid(), item);
			
			m_gatewayAdapter.add(item);
			
			Log.d(mk_tag, "Added gateway item for:" + gateway.getName());
		}
		
		// With no gateways configured, the user is sent straight to adding one.
		if (m_gatewayListItems.size() == 0)
		{
			navigateToFragment(ACCPreferenceFragmentType.AddGateway);
		}
	}
}
