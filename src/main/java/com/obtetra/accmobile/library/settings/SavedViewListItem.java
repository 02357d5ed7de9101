/*
 * List row for one saved view, showing its name and icon. The constructor subscribes to a local
 * broadcast whose action ends in the saved view's base id, so each row hears only about its own
 * view. On each broadcast the row reloads the view from the system catalog and redraws. Each
 * redraw notifies observers with the row itself. The receiver stays registered until release is
 * called.
 */
package com.obtetra.accmobile.library.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.data.gids.SavedViewGid;
import com.obtetra.accmobile.library.webservice.SavedViewInfo;

public class SavedViewListItem extends BaseListItem
{
	private static final String mk_tag = "SavedViewListItem";
	
	private SavedViewInfo m_savedView;
	private BroadcastReceiver m_broadcastReceiver;
	
	public SavedViewListItem(Context context, SavedViewInfo savedView) {
		super(context);
		m_savedView = savedView;
		// The gid identifies this row for its adapter.
		setGid( savedView.getGid() );
		
		m_broadcastReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// The gid comes from the intent's "ItemChanged" extra, and that gid, not the
				// stored one, is used for the catalog lookup.
				SavedViewGid gid = intent.getParcelableExtra("ItemChanged");
				
				if ( gid == null )
				{
					Log.d(mk_tag, "SavedViewItem received info update with no gid!");
					return;
				}
				
				SavedViewInfo updatedSavedView = MainController.getSystemCatalog().getSavedView(gid);
				
				if ( updatedSavedView == null )
				{
					Log.d(mk_tag, "SavedViewItem wasn't able to retrieve saved view from system catalog with gid:" + gid.toString());
					return;
				}
				
				Log.d(mk_tag, "Saved View Info update received for: " + updatedSavedView.getName());
				// If either lookup step fails, the row keeps its previous data and is not redrawn.
				m_savedView = updatedSavedView;
				update();
			}
		};
		
		LocalBroadcastManager localBroadcastManager = MainController.getInstance().getLocalBroadcastManager();
	
		if ( localBroadcastManager != null )
		{
			// Adding the base id to the action limits this receiver to changes for this one saved
			// view.
			String action = "SystemCatalog.SavedViewInfoChanged." + savedView.getGid().getBaseIdString();
			localBroadcastManager.registerReceiver(m_broadcastReceiver, new IntentFilter(action));
		}
		
		// Fills the row right away instead of waiting for the first broadcast.
		update();
	}
	
	/**
	 * Unregisters the receiver from the constructor, when the adapter discards the item.
	 */
	@Override
	public void release()
	{
		LocalBroadcastManager localBroadcastManager = MainController.getInstance().getLocalBroadcastManager();
		
		if ( localBroadcastManager != null )
		{
			localBroadcastManager.unregisterReceiver(m_broadcastReceiver);
		}
	}
	
	private void update()
	{
		if ( m_savedView == null )
		{
			return;
		}
		
		Log.d(mk_tag, "Updating saved view list item: " + m_savedView.getName());
		setTitle( m_savedView.getName() );
		// Saved view rows always show an empty subtitle.
		setSubTitle("");
		setIcon( m_savedView.getIcon(m_context) );
		
		setChanged();
    	notifyObservers(this);
	}

	
	
}
