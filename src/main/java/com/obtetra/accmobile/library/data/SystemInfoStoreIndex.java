/*
 * Groups a store's objects by an ancestor gid that the supporter derives from each object's gid,
 * so the store can list one parent's children. The structure is a map from ancestor gid to a table
 * of the objects under that ancestor, kept in step by the store's calls to addUpdateObject,
 * processUpdate and removeGatewayItems. processUpdate and removeGatewayItems send one broadcast
 * per affected parent, on a topic made from the prefix and that parent's base id, listing what was
 * added or removed under it; addUpdateObject on its own sends nothing.
 */
package com.obtetra.accmobile.library.data;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.data.gids.GatewayGid;
import com.obtetra.accmobile.library.data.gids.Gid;
import com.obtetra.accmobile.library.data.gids.IGidWithGateway;
import com.obtetra.accmobile.library.data.gids.ObjectWithGid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;

class SystemInfoStoreIndex<Key extends Gid, TObj extends ObjectWithGid> extends ASystemInfoStoreIndex<TObj>
{
	/**
	 * Outer keys are ancestor gids even though the map is typed by Key, and each inner table is
	 * keyed by object gid. processUpdate leaves emptied inner tables in place; only
	 * removeGatewayItems deletes them.
	 */
	private Map<Key, Hashtable<Gid,TObj>> m_index = new Hashtable<Key, Hashtable<Gid, TObj>>();
	private ISystemInfoStoreSupporter m_systemInfoStoreSupporter;
	private String m_notificationIntentPrefix;
	
	private String m_logTag = "SystemInfoStoreIndex";

	SystemInfoStoreIndex(ISystemInfoStoreSupporter supporter, String notifyIntentPrefix, String indexId)
	{
		m_systemInfoStoreSupporter = supporter;
		// m_indexId is declared in the base class.
		m_indexId = indexId;
		m_notificationIntentPrefix = notifyIntentPrefix;
		m_logTag += "[" + indexId + "]";
	}
	
	@Override
	boolean addUpdateObject(TObj obj)
	{
		boolean retVal = true;
		// The supporter must return a non-null ancestor here, because Hashtable.get and the
		// keyParent.toString() in the log both need one.
		Gid keyParent = m_systemInfoStoreSupporter.getAncestorGid(obj.getGid());
		Gid objGid = obj.getGid();
				
		Hashtable<Gid, TObj> h = m_index.get(keyParent);
		if(h == null)
		{
			h = new Hashtable<Gid,TObj>();
			// The ancestor gid is stored as the index key
			((Map) m_index).put(keyParent, h);
		}
		
		// Returns false for a replacement and true for a new gid; processUpdate uses this to
		// decide what goes into ItemsAdded.
		if (h.containsKey(objGid)) 
		{
			h.put(objGid, obj);
			retVal = false;
			Log.d(m_logTag, "Modified notification item of type " + objGid.getTypeName() + " with ID [" + objGid + "] to Hashtable keyed by [" + keyParent.toString() + "] in SystemInfoStoreIndex with ID " + m_indexId);
		} 
		else 
		{
			h.put(objGid, obj);
			Log.d(m_logTag, "Added notification item of type " + objGid.getTypeName() + " with ID [" + objGid + "] to Hashtable keyed by [" + keyParent.toString() + "] in SystemInfoStoreIndex with ID " + m_indexId);
		}
		return retVal;
	}
	
	@Override
	public void processUpdate(Collection<TObj> objToAdd, Collection<Gid> objToRemove)
	{
		if(objToAdd== null && objToRemove == null)
		{
			return;
		}
		
		// A null collection stands for nothing of that kind.
		if(objToAdd == null)
			objToAdd = new ArrayList<TObj>();
		if(objToRemove == null)
			objToRemove = new ArrayList<Gid>();
		
		Hashtable<Gid, ArrayList<Gid>> addedItems = new Hashtable<Gid, ArrayList<Gid>>();
		Hashtable<Gid, ArrayList<Gid>> removedItems = new Hashtable<Gid, ArrayList<Gid>>();
		HashSet<Gid> parentsGids = new HashSet<Gid>();
				
		for(Gid objGid: objToRemove)
		{
			Gid ancestorGid = m_systemInfoStoreSupporter.getAncestorGid(objGid);
			// Removal gids with no ancestor are skipped.
			if(ancestorGid == null)
			{
				continue;
			}
			
			TObj obj = null;
			
			Hashtable<Gid, TObj> h = m_index.get(ancestorGid);
			if(h != null)
			{
				obj = h.remove(objGid);
			}
			
			if(obj != null)
			{
				Log.d(m_logTag, "Removed notification item of type " + objGid.getTypeName() + " with ID [" + objGid + "] to Hashtable keyed by [" + ancestorGid.toString() + "] in SystemInfoStoreIndex with ID " + m_indexId);
				if(!removedItems.containsKey(ancestorGid))
				{
					removedItems.put(ancestorGid, new ArrayList<Gid>());
					parentsGids.add(ancestorGid);
				}
				ArrayList<Gid> objList = removedItems.get(ancestorGid);
				objList.add(objGid);
			}
		}
		
		for(TObj obj: objToAdd)
		{
			// Replaced objects are updated without being reported. For example, if parent P gets
			// new object A and replaced object B, the broadcast on prefix plus P's base id carries
			// ItemsAdded [A] only.
			if(addUpdateObject(obj))
			{
				Gid ancestorGid = m_systemInfoStoreSupporter.getAncestorGid(obj.getGid());
				
				if(!addedItems.containsKey(ancestorGid))
				{
					addedItems.put(ancestorGid, new ArrayList<Gid>());
					parentsGids.add(ancestorGid);
				}
				
				ArrayList<Gid> objList = addedItems.get(ancestorGid);
				objList.add(obj.getGid());
			}
		}
		
		// parentsGids holds every parent touched by an addition or a removal, and each one gets a
		// single intent that carries either extra or both.
		if(parentsGids.size() > 0)
		{
			LocalBroadcastManager localBroadcastManager = MainController.getInstance().getLocalBroadcastManager();
			// Without a broadcast manager the index changes stay applied, but nothing is
			// announced.
			if(localBroadcastManager == null)
				return;
			
			for(Gid parent: parentsGids)
			{
				String intentName = m_notificationIntentPrefix + "." + parent.getBaseIdString();			
				Intent intent = new Intent(intentName);

				if(addedItems.containsKey(parent))
				{
					intent.putExtra("ItemsAdded", addedItems.get(parent));
				}

				if(removedItems.containsKey(parent))
				{
					intent.putExtra("ItemsRemoved", removedItems.get(parent));
				}

				if (intent.getExtras() != null)
				{
					localBroadcastManager.sendBroadcast(intent);
				}
			}
			
		}
	}
	
	@Override
	void removeGatewayItems(GatewayGid gatewayGid)
	{
		ArrayList<Key> keysToRemove = new ArrayList<Key>();
		// Keys are collected first and removed afterwards, because Hashtable's keySet iterator
		// fails if the map changes during iteration.
		for(Key key : m_index.keySet())
		{

			boolean isGidWithGateway = key instanceof IGidWithGateway;
			
			if(!isGidWithGateway && !(key instanceof GatewayGid))
				continue;
			
			GatewayGid keyGatewayGid = isGidWithGateway ? ((IGidWithGateway)key).getGatewayGid() : (GatewayGid)key;

			if(keyGatewayGid.equals(gatewayGid))
			{
				keysToRemove.add(key);
			}
		}
		
		for(Key key : keysToRemove)
		{
			Hashtable<Gid,TObj> hash = m_index.get(key);					
			m_index.remove(key);
			
			LocalBroadcastManager localBroadcastManager = MainController.getInstance().getLocalBroadcastManager();
			// The parent is already removed, so a missing broadcast manager only skips the
			// announcement.
			if(localBroadcastManager == null)
				continue;
			
			String intentName = m_notificationIntentPrefix + "." + key.getBaseIdString();			
			Intent intent = new Intent(intentName);
			
			// Lists every object gid under that parent at removal time; a parent with an empty
			// table still gets a broadcast, with an empty list.
			intent.putExtra("ItemsRemoved", Collections.list(hash.keys()));
			
			if (intent.getExtras() != null)
			{
				localBroadcastManager.sendBroadcast(intent);
			}
		}
	}
	
	@Override
	Collection<TObj> getItemsForParent(Gid parentGid)
	{
		// Guards Hashtable.get against null. A found table is returned as its live values view,
		// not a copy.
		if(parentGid == null)
		{
			return new ArrayList<TObj>();
		}
		
		Hashtable<Gid,TObj> hash = m_index.get(parentGid);
		
		if(hash != null)
		{
			return hash.values();
		}
		else
		{
			return new ArrayList<TObj>();
		}	
	}
}
