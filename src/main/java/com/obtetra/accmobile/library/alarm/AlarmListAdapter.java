/*
 * Lists alarms as groups of an expandable list, skipping purged alarms and keeping the list order.
 * Each group row shows the name, an icon tinted red when the alarm is active or assigned, the
 * newest activation time and the activation count. Active and assigned alarms have one child row
 * holding a single-row grid of device thumbnails backed by AlarmGridViewAdapter in live mode. The
 * group count is cached, so updateAlarmList must be called after the alarm list changes. The
 * context must be an AlarmListingActivity for thumbnail clicks to navigate.
 */
package com.obtetra.accmobile.library.alarm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.data.gids.CameraGid;
import com.obtetra.accmobile.library.data.gids.GidUtilities;
import com.obtetra.accmobile.library.webservice.AlarmInfo;
import com.obtetra.accmobile.library.webservice.AlarmInfoState;
import com.obtetra.accmobile.library.webservice.Server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class AlarmListAdapter extends BaseExpandableListAdapter
{
	/**
	 * Number of non-purged alarms, counted in initVariables and updateAlarmList rather than on
	 * each getGroupCount call.
	 */
	private int m_displayAlarmCount = 0;
	private int m_activeAlarmThumbnailWidth = 0;
	private int m_activeAlarmGridViewRowPadding = 0;
	private ArrayList<AlarmInfo> m_parent;
	private Context m_context;
	private String m_timeStamp;
	
	/**
	 * Medium date-time style; the locale is applied again at each print.
	 */
	DateTimeFormatter m_localdateFormatter = DateTimeFormat.mediumDateTime();
	
	public AlarmListAdapter(Context context, ArrayList<AlarmInfo> alarmInfoList, String timeStamp)
	{
		m_parent = alarmInfoList;
		m_context = context;
		m_timeStamp = timeStamp;
		initVariables();
	}
	
    /**
     * Reuses the row's grid through its view holder and rebinds it to the group's alarm. The child
     * position is not used, because each group has at most one child.
     */
    @Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
    	ActiveAlarmViewHolder viewHolder;
        if (convertView == null) 
        {
        	convertView = ((LayoutInflater)m_context
            		.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
    				.inflate(R.layout.alarm_list_active_alarm_horizontal_listview, parent, false);
        	viewHolder = new ActiveAlarmViewHolder();
            viewHolder.gridView = (GridView) convertView.findViewById(R.id.gridview);
            convertView.setTag(viewHolder);
        } 
        else 
        {
            viewHolder = (ActiveAlarmViewHolder)convertView.getTag();
        }
        AlarmInfo alarmInfo = (AlarmInfo) getGroup(groupPosition);
        configureGridView(viewHolder, alarmInfo);
		return convertView;
    }
    
	/**
	 * Exactly one child, the thumbnail grid, for active or assigned alarms; none otherwise.
	 */
	@Override
	public int getChildrenCount(int groupPosition)
	{
        AlarmInfo alarmInfo = (AlarmInfo) getGroup(groupPosition);
        AlarmInfoState state = alarmInfo.getState();
	    if(AlarmInfoState.active == state || AlarmInfoState.assigned == state)
	    {
	    	return 1;
	    }
		return 0;
	}
	
	@Override
	public Object getGroup(int groupPosition)
	{
		// Purged alarms are not counted as groups, so they are skipped here too.
		for(AlarmInfo alarmInfo : m_parent)
		{
			// The position is decremented only for non-purged alarms, because the &&
			// short-circuits. For states [purged, active, closed] and position 1, the active alarm
			// moves it to 0 and the closed one is returned. A position past the end returns null.
			if(AlarmInfoState.purged != alarmInfo.getState() && 0 == groupPosition--)
			{
				return alarmInfo;
			}
		}
		return null;
	}
	
	@Override
	public int getGroupCount()
	{
		return m_displayAlarmCount;
	}
	
	@Override
	public long getGroupId(int groupPosition)
	{
		return groupPosition;
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		AlarmInfo alarmInfo = (AlarmInfo) getGroup(groupPosition);
        AlarmInfoState state = alarmInfo.getState();
		AlarmDetailViewHolder viewHolder;
		ExpandableListView eLV = (ExpandableListView) parent;
		// Active or assigned groups are expanded while their row is bound, so their grid shows
		// without a tap. Other groups are left as they are.
		if(AlarmInfoState.active == state || AlarmInfoState.assigned == state)
		{
			eLV.expandGroup(groupPosition);
		}
		
		if (convertView == null)
        {
            convertView = ((LayoutInflater)m_context
            		.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
    				.inflate(R.layout.alarm_list_detail_cell, parent, false);
            viewHolder = new AlarmDetailViewHolder();
            viewHolder.title = (TextView) convertView.findViewById(R.id.alarm_title);
            viewHolder.timeStamp = (TextView) convertView.findViewById(R.id.alarm_timestamp);
            viewHolder.activeAlarmCount =(TextView) convertView.findViewById(R.id.alarm_active_alarm_count);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.alarm_thumbnail);
            convertView.setTag(viewHolder);
        } 
		else 
        {
			viewHolder = (AlarmDetailViewHolder) convertView.getTag();
        }
		configureGroupView(viewHolder, alarmInfo);
		return convertView;
	}
	
	@Override
	public boolean hasStableIds()
	{
		return false;
	}
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return false;
	}
	
	static class ActiveAlarmViewHolder 
	{
        GridView  gridView;
    }

	static class AlarmDetailViewHolder 
	{
		TextView activeAlarmCount;
		TextView timeStamp;
 		TextView title;
 		ImageView icon;
    }

	/**
	 * No child object is exposed; the child view reads the alarm through getGroup instead.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return childPosition;
	}

	/**
	 * Rounds the thumbnail width and row padding to whole pixels once, for resizeGridViewIfNeeded,
	 * and computes the first group count.
	 */
	private void initVariables()
	{
		m_activeAlarmThumbnailWidth = Math.round(m_context.getResources().getDimension(R.dimen.active_alarm_playbackthumbnail_width));
		m_activeAlarmGridViewRowPadding = Math.round(m_context.getResources().getDimension(R.dimen.active_alarm_gridview_row_padding));
		for(AlarmInfo alarmInfo : m_parent)
		{
			if(AlarmInfoState.purged != alarmInfo.getState())
			{
				m_displayAlarmCount++;
			}
		}
	}

	/**
	 * Shows the associated devices of an alarm in a single-row grid view.
	 */
	public void configureGridView(ActiveAlarmViewHolder viewHolder, final AlarmInfo alarmInfo)
	{
		// One column per associated device, so all devices sit in one row.
		int numColumns = alarmInfo.getAssociatedDevices().size();
		viewHolder.gridView.setScrollingCacheEnabled(false);
		viewHolder.gridView.setNumColumns(numColumns);
		// An alarm with no activations gets no adapter. Clearing the adapter stops a recycled row
		// from keeping the grid of the alarm it showed before.
		if(0 != alarmInfo.getActivations().size())
		{
			Server server = GidUtilities.getServerFromGid(alarmInfo.getGid());
			// A null activation time puts the grid adapter in live-thumbnail mode.
			viewHolder.gridView.setAdapter(new AlarmGridViewAdapter(m_context, alarmInfo, null, server, AlarmGridViewAdapterType.AlarmListing, m_timeStamp));
		}
		else
		{
			// A recycled row must not keep the grid of the alarm it showed before.
			viewHolder.gridView.setAdapter(null);
		}
		
		viewHolder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				// Grid items are device guid strings; the guid is combined with the alarm's server
				// gid to address the camera for playback.
				String guid = (String) parent.getItemAtPosition(position);
				CameraGid cameraGid = new CameraGid(guid, alarmInfo.getGid().getServerGid());
				((AlarmListingActivity)m_context).navigateToPlayback(alarmInfo.getName(), cameraGid, null);
			}
		});
		resizeGridViewIfNeeded(viewHolder.gridView, numColumns);
	}
	
	/**
	 * Recounts non-purged alarms before notifying, so getGroupCount and getGroup agree after
	 * states change.
	 */
	public void updateAlarmList()
	{
		m_displayAlarmCount = 0;
		for(AlarmInfo alarmInfo : m_parent)
		{
			if(AlarmInfoState.purged != alarmInfo.getState())
			{
				m_displayAlarmCount++;
			}
		}
		this.notifyDataSetChanged();
	}
	
	private void configureGroupView(AlarmDetailViewHolder holder, AlarmInfo alarmInfo)
	{
		// White by default; red for active or assigned alarms, matching the groups that have a
		// grid child.
		int colorId = R.color.white;
		AlarmInfoState state = alarmInfo.getState();
		if(AlarmInfoState.active == state || AlarmInfoState.assigned == state)
		{
			colorId = R.color.obtetra_red_medium;
		}
		
		int color = m_context.getResources().getColor(colorId);
		holder.icon.setColorFilter(color);
		holder.title.setText(alarmInfo.getName());
		
		if(alarmInfo.getActivations().size() > 0 )
		{
			//Sort the activations newest first, then show the first.
			Comparator<DateTime> comparator = new Comparator<DateTime>()
			{
				@Override
				public int compare(DateTime dateTimeOne, DateTime dateTimeTwo)
				{
					// A null entry compares as equal to anything, so it stays wherever the sort
					// leaves it instead of throwing.
					if(dateTimeOne == null || dateTimeTwo == null)
					{
						return 0;
					}

					return dateTimeTwo.compareTo(dateTimeOne);
				}
			};
			// Sorts the list returned by getActivations in place, then formats element 0, the
			// newest, in the default time zone and locale.
			Collections.sort(alarmInfo.getActivations(), comparator);
			DateTime mostRecentTime = alarmInfo.getActivations().get(0).toDateTime(DateTimeZone.getDefault());
			holder.timeStamp.setText(m_localdateFormatter.withLocale(Locale.getDefault()).print(mostRecentTime));
		}
		
		String activations = String.valueOf(alarmInfo.getActivations().size());
		holder.activeAlarmCount.setText(activations);
	}
	
    /**
     * Sets the grid view width to fit all columns, including the padding between columns
     * and on the left and right of the row.
     * @param gridview
     * @param colums
     */
    private void resizeGridViewIfNeeded(GridView gridview, int colums) 
    {
    	gridview.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        	// The width is the columns, plus the gaps between them, plus padding on both ends. For
        	// example, 3 columns of 200 px with 10 px padding give 600 + 20 + 20 = 640 px.
        	int width= (Math.round(m_activeAlarmThumbnailWidth) * colums) + ((Math.round(m_activeAlarmGridViewRowPadding) * (colums - 1)) + Math.round(m_activeAlarmGridViewRowPadding)*2 /*there is also padding for the left and right of the row*/);
            // MATCH_PARENT is a negative constant, so any positive computed width replaces it with
            // a fixed width that can exceed the screen.
            if (gridview.getLayoutParams().width < width) {    	
            gridview.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));   
            }
    }
}
