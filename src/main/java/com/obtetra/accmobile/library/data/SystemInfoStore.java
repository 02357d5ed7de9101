/*
 * Keeps one store's objects in a map keyed by gid, copies each change into any registered indexes,
 * and announces changes through the local broadcast manager. processNotification has the supporter
 * turn each JSON entry into a notification, then passes that notification's added, modified and
 * removed items to processUpdate, one notification at a time. processUpdate removes first, then
 * adds or replaces, then gives the same batch to each index. After that it sends one changed
 * broadcast per replaced object and a single list-changed broadcast for the added and removed
 * keys. removeGatewayItems drops entries whose key belongs to a given gateway, and reads use the
 * map directly or, for a parent's children, a named index.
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
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemInfoStore<Key extends Gid, TObj extends ObjectWithGid<Key>>
{
	/**
	 * Hashtable rejects null keys and values, so a put with a null gid or a null object throws.
	 */
	private Map<Key, TObj> m_itemMap = new Hashtable<Key, TObj>();
	/**
	 * Keyed by each index's id, so adding an index whose id is already present replaces the old
	 * one.
	 */
	private Map<String, ASystemInfoStoreIndex<TObj>> m_indexMap = new Hashtable<String, ASystemInfoStoreIndex<TObj>>();
	private NotificationSupporter<TObj> m_notificationSupporter;
	private String m_storeId;
	/**
	 * The constructor appends the store id, so a store id of X gives the tag "SystemInfoStore[X]".
	 */
	private String m_logTag = "SystemInfoStore";
	private String m_infoListChangedTopic;
	private String m_infoChangedTopic;
	
	SystemInfoStore(String storeId, String infoChangedTopic, String infoListChangedTopic, NotificationSupporter<TObj> notificationSupporter)
	{
		m_infoChangedTopic = infoChangedTopic;
		m_infoListChangedTopic = infoListChangedTopic;
		m_notificationSupporter = notificationSupporter;
		m_storeId = storeId;
		m_logTag += "[" + storeId + "]";
	}
		
	/**
	 * Stores the object, updates every index and broadcasts at once, returning true only when the
	 * gid was not stored before.
	 */
	boolean addUpdateObject(Key objGid, TObj obj)
	{
		return addUpdateObject(objGid, obj, true, true);
	}
	
	/**
	 * Returns true for a new key and false for a replacement. The flags let processUpdate hold
	 * back index updates and broadcasts so it can send them once for a whole batch.
	 */
	private boolean addUpdateObject(Key objGid, TObj obj, boolean updateIndexes, boolean notifyAddUpdate)
	{
		boolean retVal = true;
		
		if (m_itemMap.containsKey(objGid)) 
		{
			retVal = false;
			Log.d(m_logTag, "Modified notification item of type " + objGid.getTypeName() + " with ID [" + objGid + "] in SystemInfoStore with ID " + m_storeId);
		} 
		else 
		{
			Log.d(m_logTag, "Added notification item of type " + objGid.getTypeName() + " with ID [" + objGid + "] to SystemInfoStore with ID " + m_storeId);
		}
		
		// The put happens in both cases, so an existing entry is overwritten.
		m_itemMap.put(objGid, obj);
		
		if (updateIndexes)
		{
			for(ASystemInfoStoreIndex<TObj> index: m_indexMap.values())
			{
				index.addUpdateObject(obj);
			}
		}
		
		if (notifyAddUpdate)
		{
			LocalBroadcastManager localBroadcastManager = MainController.getInstance().getLocalBroadcastManager();
			
			// A new item goes out on the list-changed topic with a one-key ItemsAdded list. A
			// replaced item goes out on the changed topic plus its base id, so topic T and base id
			// 7 give "T.7".
			if (retVal)
			{
				Intent intent = new Intent(m_infoListChangedTopic);			
				ArrayList<Key> newItems = new ArrayList<Key>(Arrays.asList(objGid));
				intent.putExtra("ItemsAdded", newItems);
				
				if (intent.getExtras() != null)
				{
					localBroadcastManager.sendBroadcast(intent);
				}
			}
			else
			{			
				String intentName = m_infoChangedTopic + "." + objGid.getBaseIdString();			
				Intent intent = new Intent(intentName);
				intent.putExtra("ItemChanged", objGid); 
				localBroadcastManager.sendBroadcast(intent);
			}
		}
		
		return retVal;
	}
	
	/**
	 * Removals run before additions. If key A is stored and appears in both lists, A is removed
	 * and then re-added as new, so it is reported in both ItemsRemoved and ItemsAdded.
	 */
	void processUpdate(GatewayGid gatewayGid, Collection<TObj> objToAdd, Collection<Key> objToRemove)
	{
		if(gatewayGid == null)
		{
			Log.w(m_logTag, "Trying to process a notification with an empty gateway gid, ignoring");
			return;
		}
		if(objToAdd== null && objToRemove == null)
		{
			Log.w(m_logTag, "Trying to process a notification with an empty notification, ignoring");
			return;
		}
		
		// A null collection stands for nothing of that kind.
		if(objToAdd == null)
			objToAdd = new ArrayList<TObj>();
		if(objToRemove == null)
			objToRemove = new ArrayList<Key>();
		
		ArrayList<Key> addedObjs = new ArrayList<Key>();
		ArrayList<Key> updatedObjs = new ArrayList<Key>();
		// Typed Gid because the indexes' processUpdate takes a Collection<Gid>.
		ArrayList<Gid> removedObjs = new ArrayList<Gid>();
		
		for(Key objGid: objToRemove)
		{
			// Only keys that were actually stored are reported as removed; missing keys are just
			// logged.
			TObj obj = m_itemMap.remove(objGid);
			
			if(obj != null)
			{
				removedObjs.add(objGid);
				Log.d(m_logTag, "Removed notification item of type " + objGid.getTypeName() + " with ID [" + objGid + "] from SystemInfoStore with ID " + m_storeId);
			}
			else
			{
				Log.w(m_logTag, "Trying to remove a notification item of type " + objGid.getTypeName() + " with ID [" + objGid + "] from SystemInfoStore with ID " + m_storeId);
			}
		}
		
		for(TObj obj: objToAdd)
		{
			// Index updates and per-object broadcasts are held back here; the indexes get the
			// whole batch below.
			if(addUpdateObject(obj.getGid(), obj, false, false))
			{
				addedObjs.add(obj.getGid());
			}
			else
			{
				updatedObjs.add(obj.getGid());
			}
		}
		
		// Indexes receive every added or replaced object, but only the removals the store itself
		// held.
		for(ASystemInfoStoreIndex<TObj> index: m_indexMap.values())
		{
			index.processUpdate(objToAdd, removedObjs);
		}

		LocalBroadcastManager localBroadcastManager = MainController.getInstance().getLocalBroadcastManager();
		for(Key objId : updatedObjs)
		{
			String intentName = m_infoChangedTopic + "." + objId.getBaseIdString();			
			Intent intent = new Intent(intentName);
			intent.putExtra("ItemChanged", objId); 
			localBroadcastManager.sendBroadcast(intent);
		}

		Intent intent = new Intent(m_infoListChangedTopic);
		if(addedObjs.size() > 0)
		{
			intent.putExtra("ItemsAdded", addedObjs);
		}
		if(removedObjs.size() > 0)
		{
			intent.putExtra("ItemsRemoved", removedObjs);
		}

		// The extras are null when nothing was added or removed, so a batch of pure replacements
		// sends no list-changed broadcast.
		if (intent.getExtras() != null)
		{
			localBroadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * A JSON error on one entry drops only that entry. Any other exception stops the remaining
	 * notifications, and the ones already applied stay applied.
	 */
	void processNotification(GatewayGid gatewayGid, JSONArray notificationJsonObj)
	{		
		if(gatewayGid == null)
		{
			Log.w(m_logTag, "Trying to process a notification with an empty gateway gid, ignoring");
			return;
		}
		
		if(notificationJsonObj == null)
		{
			Log.w(m_logTag, "Trying to process a notification with an empty notification, ignoring");
			return;
		}
		
		try
		{
			// Use supporter to handle this type of notification
			ArrayList<NvrNotification<TObj>> receivedList = deserializeNvrNotifications(notificationJsonObj, gatewayGid);
			if(receivedList == null)
			{
				return;
			}
			for(NvrNotification<TObj> notification: receivedList)
			{
				// Each notification is applied on its own and in order, so a later one can undo an
				// earlier one.
				Collection<TObj> objToAdd = new ArrayList<TObj>();
				Collection<Key> objToRemove = new ArrayList<Key>();
				
				ArrayList<TObj> addedObj = notification.getAdded();
				
				if(addedObj != null)
				{
					for(TObj obj: addedObj)
					{
						objToAdd.add(obj);
					}
				}
				
				// Modified objects join the added ones; processUpdate then chooses add or replace
				// by whether the key is already stored, not by which list the object came from.
				ArrayList<TObj> modifiedObj = notification.getModified();
				if(modifiedObj != null)
				{
					for(TObj obj: modifiedObj)
					{
						objToAdd.add(obj);
					}
				}
				
				ArrayList<String> removedObj = notification.getRemoved();
				
				if(removedObj != null)
				{
					for(String baseId : removedObj)
					{
						// Removals arrive as base id strings, and the supporter builds a full key
						// for each under the notification's parent gid.
						Key removedKey = (Key) m_notificationSupporter.replaceGidParent(baseId, notification.getParentGid());
						objToRemove.add(removedKey);					
					}
				}
				
				processUpdate(gatewayGid, objToAdd, objToRemove);
				
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void addIndex(ASystemInfoStoreIndex<TObj> newIndex)
	{
		if(newIndex != null)
			m_indexMap.put(newIndex.getId(), newIndex);
	}
	
	/**
	 * Returns null only for a null array. Entries that are not JSON objects, or that the supporter
	 * turns into null, are dropped, so the list can be shorter than the array.
	 */
	ArrayList<NvrNotification<TObj>> deserializeNvrNotifications(JSONArray notificationJsonArray, GatewayGid gatewayGid)
	{		
		if(notificationJsonArray != null)
		{
			ArrayList<NvrNotification<TObj>> objList = new ArrayList<NvrNotification<TObj>>();
			
			for(int i= 0; i < notificationJsonArray.length(); ++i)
			{
				try
				{			
					JSONObject item  = notificationJsonArray.getJSONObject(i);
					NvrNotification<TObj> notification = m_notificationSupporter.extractNotification(item, gatewayGid);
					if(notification != null)
					{
						objList.add(notification);
					}
				}
				catch(JSONException ex)
				{
					ex.printStackTrace();
				}
			}
			return objList;
		}

		return null;		
	}
	
	/**
	 * Keys are collected first and removed afterwards, because Hashtable's keySet iterator throws
	 * ConcurrentModificationException if the map changes during iteration.
	 */
	void removeGatewayItems(GatewayGid gatewayGid)
	{				
		ArrayList<Key> keysToRemove = new ArrayList<Key>();
		for(Key key : m_itemMap.keySet())
		{
			GatewayGid keyGatewayGid = null;
			
			// A key matches through its own gateway gid when it is an IGidWithGateway, or directly
			// when it is a GatewayGid; keys of any other type are never removed.
			if (key instanceof IGidWithGateway)
			{
				keyGatewayGid = ((IGidWithGateway)key).getGatewayGid();
			}
			else if (key instanceof GatewayGid)
			{
				keyGatewayGid = (GatewayGid)key;
			}
		
			
			if(keyGatewayGid != null && keyGatewayGid.equals(gatewayGid))
			{
				keysToRemove.add(key);
			}
		}
		
		for(Key key : keysToRemove)
		{
			if((m_itemMap.remove(key)) != null)
			{
				Log.d(m_logTag, "Removed index with key " + key + " from store with Id " + m_storeId + " due to gateway removal");
			}
		}
		
		// Each index clears its own entries and sends its own per-parent broadcasts.
		for(ASystemInfoStoreIndex<TObj> index: m_indexMap.values())
		{
			index.removeGatewayItems(gatewayGid);
		}
		
		// Send a broadcast that items have been removed
		Intent intent = new Intent(m_infoListChangedTopic);
		if (keysToRemove.size() > 0)
		{
			intent.putExtra("ItemsRemoved", keysToRemove);
		}

		// No list-changed broadcast goes out when no key matched.
		if (intent.getExtras() != null)
		{
			LocalBroadcastManager localBroadcastManager = MainController.getInstance().getLocalBroadcastManager();
			localBroadcastManager.sendBroadcast(intent);
		}

	}
	
	TObj getItemWithGid(Gid gid)
	{
		TObj item = null;
		// Hashtable.get throws on null, so a null gid returns null instead.
		if(gid != null)
		{
			item = m_itemMap.get(gid);
		}
		return item;
	}
		
	/**
	 * Linear scan that returns the first key with a matching base id. Hashtable order is
	 * unspecified, so when two keys share a base id, which object is returned is unspecified.
	 */
	TObj getItemFromBaseStringId(String baseId)
	{
		for(Key key: m_itemMap.keySet())
		{
			if(key.getBaseIdString().equals(baseId))
			{
				return m_itemMap.get(key);
			}
		}
		
		return null;
	}
	
	Collection<TObj> getAllItems()
	{
		// This is the map's live values view, not a copy, so later store changes show through it.
		return m_itemMap.values();
	}

	Collection<TObj> getAllItemsForParent(Gid parentGid, String indexId)
	{
		// An unknown index id gives a new empty list rather than null.
		if(m_indexMap.containsKey(indexId)){
			return m_indexMap.get(indexId).getItemsForParent(parentGid);
		}else{
			return new ArrayList<TObj>();
		}
	}
		

}
