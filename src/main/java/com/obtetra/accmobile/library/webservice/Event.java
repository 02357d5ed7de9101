package com.obtetra.accmobile.library.webservice;

import java.util.Date;

/**
 * Event class contains a timestamp of the occurrence, and a unique type
 */
public class Event {
    /**
     * All fields are set only in the constructor. Nothing here checks that the date and the
     * timestamp string describe the same instant.
     */
    private String m_type;
    private Date m_date;
    private String m_timestamp;

    public Event(String type, Date date, String timestamp) {
        m_type = type;
        m_date = date;
        m_timestamp = timestamp;
    }

    /**
     * Gets the type of an instance of an Event
     *
     * @return The unique type of the Event
     */
    public String getType() {
        return m_type;
    }

    /**
     * Gets the date of an instance of an Event
     *
     * @return The date of the Event
     */
    public Date getDate() {
        return m_date;
    }

    /**
     * Gets the timestamp of an instance of an Event
     *
     * @return The timestamp of the Event
     */
    public String getTimestamp() {
        return m_timestamp;
    }
}
