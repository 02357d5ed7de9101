package com.obtetra.accmobile.library.webservice;

import java.util.ArrayList;

/**
 * EventsResult class contains the results of an event query for a specific camera.
 * The object contains a Camera object and a list of Event objects, and the context the event occurred in
 */
public class EventsResult {
    /**
     * The constructor is package-private, so only code in this package builds results.
     */
    private Camera m_camera;
    private ArrayList<Event> m_events;
    private Object m_context;

    /**
     * Class that is created when the events are returned from the server
     *
     * @param camera  Camera object that owns the event
     * @param events  Arraylist of Event objects
     * @param context the context this event occurred in
     */
    EventsResult(Camera camera, ArrayList<Event> events, Object context) {
        m_camera = camera;
        m_events = events;
        m_context = context;
    }

    /**
     * Get the Camera that is associated with this EventsResult
     *
     * @return Camera object that has events associated with it
     */
    public Camera getCamera() {
        return m_camera;
    }

    /**
     * Get the arraylist of events in this EventsResult
     *
     * @return ArrayList of Event objects in this EventsResult object
     */
    public ArrayList<Event> getEvents() {
        // Returns the stored list itself, so any change a caller makes is seen by every holder of
        // this result.
        return m_events;
    }

    /**
     * Get the context this event occurred in
     *
     * @return Object context is the context that the event occurred in
     */
    public Object getContext() {
        // Stored and returned as given. Nothing here reads it.
        return m_context;
    }
}
