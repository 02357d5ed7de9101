/*
 * Lets the user pick a recorded-video date and time, lists up to ten nearby start events for the
 * selected camera, and stores the chosen time in settings on OK. Each change of date or time goes
 * through getEventsForDate, which empties the list and sends an asynchronous events request tagged
 * with a fresh m_searchContext object. update() receives results as an Observer of the network,
 * keeps only those carrying that same object, filters and sorts them into m_events, and calls
 * updateEventsControls. The fields m_date, m_events, m_bSearching and m_searchContext are the
 * state these handlers and that callback share.
 */
package com.obtetra.accmobile.library.video;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.webservice.Camera;
import com.obtetra.accmobile.library.webservice.Event;
import com.obtetra.accmobile.library.webservice.EventsResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Observable;
import java.util.Observer;

public class CalendarActivity extends ACCVideoPauseResumeActivity implements Observer
{
	// ----------------------------------------------------------------------------
	// Constants
	// ----------------------------------------------------------------------------
	// Dialog constants.
	private static final int DATE_DIALOG_ID = 0;
	private static final int TIME_DIALOG_ID = 1;

	// Search window for events around the selected date/time.
	private static final int EVENTS_SEARCH_WINDOW_MINUTES																						= 15;

	/**
	 * Upper bound passed to the network query; at most k_eventsMaxNumberToDisplay of what comes
	 * back is listed.
	 */
	private static final int k_eventsQueryMaxNumberOfEvents = 500;
	/**
	 * 900 seconds; with the equal window after, a selection of 10:00 queries 9:45 to 10:15.
	 */
	private static final int k_eventsQuerySecondsBeforeSelectedDateTime = 60 * EVENTS_SEARCH_WINDOW_MINUTES;
	private static final int k_eventsQuerySecondsAfterSelectedDateTime = 60 * EVENTS_SEARCH_WINDOW_MINUTES;
	private final static int k_eventsMaxNumberToDisplay = 10;
	/**
	 * Matched as a substring of each event's lower-cased type by filterEventsForTypeString.
	 */
	private static final String k_eventsStartTypeString = "start";

	
	/**
	 * Lower bound for picked dates; GregorianCalendar months are zero-based, so the month argument
	 * 1 is the second month. Picks earlier than this are ignored.
	 */
	private static final GregorianCalendar minDate = new GregorianCalendar(2007, 1, 1);

	// ----------------------------------------------------------------------------
	// User interface.
	// ----------------------------------------------------------------------------
	private TextView m_eventsTitle;
	private ProgressBar m_progressSearch;
	private Button m_dateButton;
	private Button m_timeButton;
	private ListView m_eventsList;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar);
    	// m_date is the selected time for the whole activity; it is seeded from settings and
    	// written back only by dismissWithOk.
    	m_date = MainController.getSettings().getRecordedVideoDateTime();
        // The adapter wraps m_events itself, so clear and add calls on that list are what the
        // ListView shows, each row labelled by EventDate.toString.
        m_eventsListAdapter =  new ArrayAdapter<EventDate>(this,android.R.layout.simple_list_item_1, m_events);
        
		m_eventsTitle = (TextView)findViewById(R.id.eventsNearTitle);
		m_dateButton = (Button)findViewById(R.id.buttonDate);
		m_timeButton = (Button)findViewById(R.id.buttonTime);
		
		m_eventsList = (ListView)findViewById(android.R.id.list);
		m_eventsList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> _parent, View _itemView, int _position, long _id) 
			{
				// Tapping a row adopts that event's time and closes as if OK had been pressed.
				m_date = m_events.get(_position).date;
				dismissWithOk(_itemView);				
			}
		});
		
		m_progressSearch = (ProgressBar)findViewById(R.id.searchProgress);
		
		// Registering before findEvents lets the response to the first request reach update().
		MainController.getNetwork().addObserver(this);
		findEvents();
    }
    
    @Override
    protected void onResume()
    {
		super.onResume();
		MainController.getNetwork().addObserver(this);
    }

    @Override
    protected void onPause()
    {
		super.onPause();
		// While unregistered the activity does not see responses, so one arriving now leaves
		// m_bSearching true until another search is started.
		MainController.getNetwork().deleteObserver(this);
    }
	
	@Override 
	public void onConfigurationChanged(Configuration _newConfig)
	{
	    super.onConfigurationChanged(_newConfig);
	}
    
    private void findEvents()
    {
    	// Compares the seconds-zeroed selection with the last search context and skips the request
    	// when equal, so reselecting the same date or time keeps the current list and any pending
    	// request.
    	GregorianCalendar currDateTime = new GregorianCalendar();
    	currDateTime.setTime(m_date);
    	
		// Truncate seconds, populate the event search window.
		currDateTime.set(GregorianCalendar.SECOND, 0);
		
		// Make sure we arent unnecessarily re-searching for the same date.
		if (m_searchContext != null &&
			((Date)m_searchContext).getTime() == currDateTime.getTime().getTime())
		{
			// No change, dont search again and lose the data we already have.
			return;
		}
		
		// Search for new events.
		getEventsForDate(currDateTime.getTime());
		updateEventsControls();	
    }
    
    private void findEventsNow()
    {
		// Always searches, bypassing findEvents' equality check, and passes m_date without zeroing
		// its seconds.
		getEventsForDate(m_date);
		updateEventsControls();		
    }
    
    /**
     * Empties the list and, when a request goes out, marks a search as running. A new Date clone
     * becomes m_searchContext, so update() accepts only this request's results by reference. No
     * request is sent when there is no selected 1x1 camera.
     */
    private void getEventsForDate(Date _date)
    {
    	// Cleared first so that a missing camera leaves the not-searching state, which
    	// updateEventsControls shows as no events.
    	m_bSearching = false;
    	m_events.clear();
    	((ArrayAdapter<?>)m_eventsListAdapter).notifyDataSetChanged();
    	
		// Make a copy of the date so we can check the async callback and see if we
		// still want those results.    	
		m_searchContext = _date.clone();
    	
		// Get events around the specified date/time.
    	Date startDateTime = new Date(_date.getTime() - k_eventsQuerySecondsBeforeSelectedDateTime*1000);
    	Date endDateTime = new Date(_date.getTime() + k_eventsQuerySecondsAfterSelectedDateTime*1000);
	    if (MainController.getInstance().getSelected1x1VideoParams() != null)
		{
		    Camera currentCamera = MainController.getInstance().getSelected1x1VideoParams().getCamera();
			if (currentCamera != null)
			{
				m_bSearching = true;
				MainController.getNetwork().getEvents(currentCamera, startDateTime, endDateTime, k_eventsQueryMaxNumberOfEvents, m_searchContext);
			}
	    }    	
    }
    
    private void updateEventsControls()
    {
        String eventsTitleText = "";
		m_dateButton.setText(DateUtils.formatDateTime(this, m_date.getTime(), DateUtils.FORMAT_SHOW_DATE));
		m_timeButton.setText(DateUtils.formatDateTime(this, m_date.getTime(), DateUtils.FORMAT_SHOW_TIME)); 

    	// Three states: not searching with no events hides list and spinner and shows NoEvents
    	// filled with the window in minutes; searching shows the spinner over a list already
    	// emptied by getEventsForDate; finished with events shows the list.
    	if (m_bSearching == false && (m_events == null || m_events.size() <= 0))
    	{
    		m_eventsList.setVisibility(View.INVISIBLE);
    		m_progressSearch.setVisibility(View.GONE);
    		eventsTitleText = String.format(getResources().getString(R.string.NoEvents), EVENTS_SEARCH_WINDOW_MINUTES);
    	}
    	else
    	{
    		if (m_bSearching)
    		{
    			m_progressSearch.setVisibility(View.VISIBLE);
    		}
    		else
    		{
    			m_progressSearch.setVisibility(View.GONE);
    			m_eventsList.setVisibility(View.VISIBLE);
    			// Setting the adapter again makes the list re-read m_events, which update() filled
    			// without notifying the adapter.
    			m_eventsList.setAdapter(m_eventsListAdapter);
    		}
	        // Both the searching and finished states title the list with the selected time,
	        // abbreviated, with weekday and year.
	        eventsTitleText = String.format(getResources().getString(R.string.EventsNear), DateUtils.formatDateTime(this, m_date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_TIME)); 
    	}
    	m_eventsTitle.setText(eventsTitleText);
    }
	
    public void dismissWithOk(View _view)
    {
    	// Store the recorded time into settings.
    	MainController.getSettings().setRecordedVideoDateTime(m_date);
    	// Result code 1 tells the caller a new time was stored; dismissWithCancel sets no result,
    	// so the caller gets Activity's default RESULT_CANCELED.
    	setResult(1);
        finish();
    }
    
    public void dismissWithCancel(View _view)
    {
    	finish();
    }
    
    public void setCurrentTime(View _view)
    {
    	m_date = MainController.getInstance().dateNow();
    	findEventsNow();
    }
    
    public void changeDate(View _view)
    {
    	showDialog(DATE_DIALOG_ID);
    }
    
    public void changeTime(View _view)
    {
    	showDialog(TIME_DIALOG_ID);
	}
	
	/**
	 * Managed dialogs are built once per id from m_date's fields; the time picker runs in 12-hour
	 * mode because of the false argument.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		GregorianCalendar currDateTime = new GregorianCalendar();
		currDateTime.setTime(m_date);
		
		switch (id) 
		{
			case DATE_DIALOG_ID:
				return new DatePickerDialog(this, m_dateSetListener, currDateTime.get(GregorianCalendar.YEAR), currDateTime.get(GregorianCalendar.MONTH), currDateTime.get(GregorianCalendar.DAY_OF_MONTH));
			case TIME_DIALOG_ID:
				return new TimePickerDialog(this, m_timeSetListener, currDateTime.get(GregorianCalendar.HOUR_OF_DAY), currDateTime.get(GregorianCalendar.MINUTE), false);
		}
		return null;
	}

	/**
	 * Runs before every showing, resetting the pickers to m_date, which may have changed since the
	 * dialog was built.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		GregorianCalendar currDateTime = new GregorianCalendar();
		currDateTime.setTime(m_date);
	
		switch (id) 
		{
			case DATE_DIALOG_ID:
				((DatePickerDialog)dialog).updateDate(currDateTime.get(GregorianCalendar.YEAR), currDateTime.get(GregorianCalendar.MONTH), currDateTime.get(GregorianCalendar.DAY_OF_MONTH));
				break;
			case TIME_DIALOG_ID:
				((TimePickerDialog)dialog).updateTime(currDateTime.get(GregorianCalendar.HOUR_OF_DAY), currDateTime.get(GregorianCalendar.MINUTE));
				break;
		}
	}

	/**
	 * Replaces year, month and day but keeps m_date's time of day, so m_date at 14:30 and a picked
	 * day give that day at 14:30. A result before minDate is dropped with m_date unchanged; one
	 * later than the device clock is clamped to MainController's dateNow().
	 */
	private DatePickerDialog.OnDateSetListener m_dateSetListener = new DatePickerDialog.OnDateSetListener()
	{
		@Override
		public void onDateSet(DatePicker _view, int _year, int _month, int _day) 
		{
			GregorianCalendar newDate = new GregorianCalendar();
			newDate.setTime(m_date);
			newDate.set(_year, _month, _day);
			
			GregorianCalendar currDateTime = new GregorianCalendar();
			
			if (!newDate.before(minDate) && !newDate.after(currDateTime))
			{
			    m_date = newDate.getTime();
			    findEvents();
		    }
        	else if (!newDate.before(minDate) && newDate.after(currDateTime))
        	{
		        // When user selects date that goes beyond the current time, set it to the current time.
		        m_date = MainController.getInstance().dateNow();
        	    findEvents();
        	}
		}
	};
    
	/**
	 * Same checks as the date listener, but sets hour and minute on m_date's day and zeroes
	 * seconds; picking 23:00 when it is now 18:00 clamps to dateNow().
	 */
	private TimePickerDialog.OnTimeSetListener m_timeSetListener = new TimePickerDialog.OnTimeSetListener()
	{
		@Override
		public void onTimeSet(TimePicker _view, int _hour, int _min) 
		{
			GregorianCalendar newDate = new GregorianCalendar();
			newDate.setTime(m_date);
			newDate.set(GregorianCalendar.HOUR_OF_DAY, _hour);
			newDate.set(GregorianCalendar.MINUTE, _min);
			newDate.set(GregorianCalendar.SECOND, 0);

			GregorianCalendar currDateTime = new GregorianCalendar();
			
			if (!newDate.before(minDate) && !newDate.after(currDateTime))
			{
			    m_date = newDate.getTime();
			    findEvents();
			}
			else if (!newDate.before(minDate) && newDate.after(currDateTime))
			{
			    m_date = MainController.getInstance().dateNow();
			    findEvents();
			}
		}
	};
    
	// ----------------------------------------------------------------------------
	// Member data.
	// ----------------------------------------------------------------------------
	private Date m_date;
	/**
	 * Cleared per search and filled by update() with at most k_eventsMaxNumberToDisplay items,
	 * which is also the initial capacity.
	 */
	private ArrayList<EventDate> m_events = new ArrayList<EventDate>(k_eventsMaxNumberToDisplay);
	/**
	 * Row text: two-digit year, then 12-hour time with seconds and AM/PM.
	 */
	private SimpleDateFormat m_dateFormatter = new SimpleDateFormat("yy-MM-dd  h:mm:ss a");
	/**
	 * True only between sending a request and handling its matching result.
	 */
	private boolean m_bSearching = false;
	/**
	 * The Date clone identifying the latest request; filterEventsForMaxCountAroundCentre also
	 * reads it as the centre of the window.
	 */
	private Object m_searchContext;
	
	// Comparer to sort events by date.
	private EventDateComparer eventDateComparer = new EventDateComparer();
	
	// Adapter to feed list view of the events.
	private ListAdapter m_eventsListAdapter;
	
	// Observer
	@Override
	public void update(Observable observable, Object data)
	{
		if (data instanceof EventsResult)
		{
			EventsResult result = (EventsResult)data;
			if (result != null)
			{
				// Reference comparison drops results of superseded requests, since each search
				// makes a new clone even for an equal time.
				if (result.getContext() == m_searchContext)
				{
					// Result coming back is relevant.
					ArrayList<Event> events = result.getEvents();
					
					// A null or empty list still falls through to clear m_bSearching, which then
					// shows the NoEvents text.
					if (events != null && events.size() > 0)
					{
						// Reduce the events to only those which start events.
						filterEventsForTypeString(events, k_eventsStartTypeString);

						// Reduce the events to only return the closest near the center.
						filterEventsForMaxCountAroundCentre(events, k_eventsMaxNumberToDisplay);
						
						// Sort the events in order.
						Collections.sort(events, eventDateComparer);

						// Transfer events to the adapter.
						for (Event event : events)
						{
							m_events.add(new EventDate(event.getDate()));
						}
					}

					m_bSearching = false;
					updateEventsControls();
				}
			}
		}
	}
	
	/**
	 * Keeps at most maxNumberToDisplay events centred on the one nearest m_searchContext, in date
	 * order. With 10, five slots go to the nearest and earlier events and five to later ones, and
	 * slots one side cannot fill pass to the other. Example, 20 sorted events with nearest at 17:
	 * indices 17 to 13 fill the first five, 18 and 19 take two later slots, and the last loop
	 * spends the remaining three on 12, 11 and 10, keeping 10 to 19.
	 */
	private void filterEventsForMaxCountAroundCentre(ArrayList<Event> events, int maxNumberToDisplay)
	{
		int lessThanNum = maxNumberToDisplay/2;
		int greaterThanNum = maxNumberToDisplay - lessThanNum;

		Collections.sort(events, eventDateComparer);
		
		// Find the event that is the nearest to the search context. 
		Event closeToEvent = null;
		// Starting bound in milliseconds; because the test is strict, ties keep the earlier event
		// in sorted order.
		long closeToEventDiff = 0x7FFFFFFF;
        for (Event event : events)
        {
        	long diff = Math.abs(event.getDate().getTime()-((Date)m_searchContext).getTime());
        	
        	if (diff < closeToEventDiff)
        	{
        		closeToEvent = event;
        		closeToEventDiff = diff;
        	}
        }

        //  Find the index of the event with the closest event date.
        int lessThanIndex = 0;
        int lessThanCurItem = lessThanNum;
        int greaterThanIndex = 0;
        int greaterThanCurItem = greaterThanNum;
        if (closeToEvent != null)
        {
        	lessThanIndex = events.indexOf(closeToEvent);
        }
        // With an empty list there is no nearest event, index 0 is already past the end, and
        // nothing is selected.
        greaterThanIndex = lessThanIndex+1;
        
        // Include that event and the ones before it.
        ArrayList<Event> selectedEvents = new ArrayList<Event>(k_eventsMaxNumberToDisplay);
        while (lessThanIndex >= 0 && lessThanCurItem > 0 && lessThanIndex < events.size())
        {
            selectedEvents.add(events.get(lessThanIndex));
        	lessThanCurItem--;
        	lessThanIndex--;
        }
        
        // Carry unused earlier slots over to the later events.
        greaterThanCurItem = greaterThanCurItem+lessThanCurItem;
        
        // With the nearest at index 2 instead, the first loop takes only 2, 1 and 0, so seven
        // later slots remain and this loop takes 3 to 9.
        while (greaterThanIndex<events.size() && greaterThanCurItem>0)
        {
        	selectedEvents.add(events.get(greaterThanIndex));
        	greaterThanCurItem--;
        	greaterThanIndex++;
        }
        
        // Fill the remaining slots with further earlier events.
        while (greaterThanCurItem>0 && lessThanCurItem == 0 && lessThanIndex >= 0 && lessThanIndex < events.size())
        {
        	selectedEvents.add(events.get(lessThanIndex));
        	greaterThanCurItem--;
        	lessThanIndex--;
        }
                	
		// Reduce the event collection to only what is in the collection.
        int index = 0;
		// Removes unselected events in place; stepping index back after a removal makes the next
		// pass examine the element that shifted into that slot. Membership uses contains, so it
		// depends on Event's equals.
		while (index<events.size())
		{
			Event event = events.get(index);
			if (selectedEvents.contains(event) == false)
			{
				events.remove(index);
				index--;
			}
			index++;
		}
	}
	
	/**
	 * Removes in place every event whose lower-cased type does not contain typeString; typeString
	 * itself is not lower-cased, so it must be passed in lower case.
	 */
	private void filterEventsForTypeString(ArrayList<Event> events, String typeString)
	{
        int index = 0;
		while (index<events.size())
		{
			Event event = events.get(index);
			if (event.getType().toLowerCase().contains(typeString) == false)
			{
				events.remove(index);
				index--;
			}
			index++;
		}		
	}
	
	// ----------------------------------------------------------------------------
	// List items.
	// ----------------------------------------------------------------------------
	private class EventDate
	{
		EventDate(Date date_)
		{
			// Keeps its own copy, so later changes to the event's Date do not alter the row or the
			// time adopted on tap.
			date = (Date)date_.clone();
		}
		@Override
		public String toString() 
		{
			return m_dateFormatter.format(date);
		}
		Date date;
	}

	/**
	 * Orders events by ascending date; the identity check returns 0 without reading dates.
	 */
	private class EventDateComparer implements Comparator<Event>
	{

		@Override
		public int compare(Event object1, Event object2) 
		{
			if (object1 == object2)
			{
				return 0;
			}
			
			return object1.getDate().compareTo(object2.getDate());
		}
	}
}
