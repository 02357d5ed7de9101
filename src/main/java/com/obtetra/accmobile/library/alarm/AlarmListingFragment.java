package com.obtetra.accmobile.library.alarm;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.webservice.AlarmInfo;

import java.util.Observable;
import java.util.Observer;

import org.joda.time.DateTime;

public class AlarmListingFragment extends Fragment implements ExpandableListView.OnGroupClickListener, Observer
 {
	protected AlarmFragmentListener m_fragmentListener;

	// UI
	private ExpandableListView m_expandableListView;
	private AlarmListAdapter m_listAdapter;
	private TextView m_emptyStateView;

	private AlarmListingActivity m_activity;

	/**
	 * Taken once when the fragment is built and passed to the adapter. Because the instance is
	 * retained, it survives rotation unchanged.
	 */
	private String m_currentTimeStamp = new DateTime().toString();


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.alarm_list_fragment, container, false);

		initUi(view);

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The retained instance is what the activity's findFragmentByTag finds again after a
		// configuration change. onAttach then points m_activity at the new activity.
		setRetainInstance(true);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Add this as an observer to the network so we know when the thumbnail requests have completed
		MainController.getNetwork().addObserver(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Delete this as an observer of the network bloc thumbnail request callback
		MainController.getNetwork().deleteObserver(this);
	}

	@Override
	public void onAttach(Activity activity)
	{		
		super.onAttach(activity);

		// This cast runs outside the try, so an activity of another type fails here with a plain
		// ClassCastException.
		m_activity = (AlarmListingActivity) activity;

		try
		{
			m_fragmentListener = (AlarmFragmentListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + "Must implement AlarmFragmentListener");
		}
	}

	/**
	 * Refresh the AlarmListAdapter on the UI Thread
	 */
	public void refreshData()
	{		
		// Callers may run off the UI thread, and the adapter must only be touched on it.
		m_activity.runOnUiThread(new Runnable()
		{			
			@Override
			public void run()
			{

				m_listAdapter.updateAlarmList();
			}
		});
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
	{	
		// The adapter maps groupPosition to its alarm, skipping the purged ones it does not show.
		AlarmInfo alarmInfo = (AlarmInfo) m_listAdapter.getGroup(groupPosition);

		m_fragmentListener.navigateToFragment(AlarmFragmentType.AlarmDetail, alarmInfo.getGid().getBaseIdString());
		// Returning false keeps the list's default expand and collapse handling.
		return false;
	}

	// callback when the network has received the thumbnail bytes;
	// converts them to a bitmap in the background.
	// This is registered in onResume and deregistered in onPause
	@Override
	public void update(Observable observable, Object data)
	{
		if(data instanceof AlarmThumbnailResult)
		{
			AlarmThumbnailResult result = (AlarmThumbnailResult)data;

			if(result.getData() != null)
			{
				// The thread pool lets several conversions run in parallel, instead of on
				// AsyncTask's default serial queue.
				new BitmapDataConvertor(m_activity, result).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result.getData());
			}
		}
	}

	/**
	 * Initialize UI 
	 * @param view 
	 */
	private void initUi(View view)
	{
		// find views
		m_expandableListView = (ExpandableListView) view.findViewById(R.id.alarm_listview); 
		m_emptyStateView = (TextView) view.findViewById(R.id.alarm_empty_stateview);
		// configure
		m_listAdapter = new AlarmListAdapter(m_activity, m_activity.getAlarms(), m_currentTimeStamp);
		m_expandableListView.setAdapter(m_listAdapter);
		m_expandableListView.setScrollingCacheEnabled(false);
		m_expandableListView.setOnGroupClickListener(this);
		// Shown while the adapter has no groups.
		m_expandableListView.setEmptyView(m_emptyStateView);
	}
}
