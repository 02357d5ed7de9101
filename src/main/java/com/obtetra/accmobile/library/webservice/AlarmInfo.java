/*
 * Models one alarm as the web service reports it: it reads the alarm from a JSON object, writes it
 * back with the same keys, and sets the display order of alarms through compareTo. The no-argument
 * constructor fills neutral defaults that load then overwrites field by field, so a field whose
 * key fails to parse keeps its earlier value. equals compares the alarm id alone, while compareTo
 * ranks alarms by state, ownership, priority and newest activation.
 */
package com.obtetra.accmobile.library.webservice;

import com.obtetra.accmobile.library.JsonArchive;
import com.obtetra.accmobile.library.common.Utility;
import com.obtetra.accmobile.library.data.gids.AlarmGid;
import com.obtetra.accmobile.library.data.gids.ObjectWithGid;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmInfo implements JsonArchive, Comparable<AlarmInfo>, ObjectWithGid<AlarmGid>{
    private AlarmGid m_gid;
    private String m_name;
    private String m_reportingNvrId;
    private ArrayList<String> m_associatedDevices = new ArrayList<String>();
    private ArrayList<DateTime> m_activations = new ArrayList<>();
    private boolean m_bIsAssignedToCurrentUser;
    private DateTime m_timeOfLastStateChange;
    private AlarmInfoType m_type;
    private AlarmInfoState m_state;
    private int m_priority;

    /**
     * Joda's full ISO 8601 printer, with milliseconds and zone offset. It is used only by archive;
     * parsing goes through Utility.parseDateTime.
     */
    DateTimeFormatter m_dateFormat = ISODateTimeFormat.dateTime();

    public AlarmInfo(JSONObject in) {
        this();
        load(in);
    }

    /**
     * Priority 4 matches the fallback load uses when the key is absent, so an alarm built with
     * defaults ranks like a JSON alarm that has no priority.
     */
    public AlarmInfo() {
        m_gid = new AlarmGid("");
        m_name = "";
        m_reportingNvrId = "";
        m_state = AlarmInfoState.unknown;
        m_bIsAssignedToCurrentUser = false;
        m_timeOfLastStateChange = new DateTime();
        m_type = AlarmInfoType.unknown;
        m_associatedDevices = new ArrayList<String>();
        m_activations = new ArrayList<>();
        m_priority = 4;
    }

    @Override
    public void load(JSONObject in) {
        // A null object leaves every field as it was.
        if(in == null) return;
        // Every key except "activations" and "priority" is required. A missing key throws, the
        // catch below swallows it, and every field after the failing one keeps its previous value.
        try {
            m_gid = new AlarmGid(in.getString("id"));
            m_name = in.getString("name");
            m_reportingNvrId = in.getString("reportingNvrId");

            JSONArray elements = in.getJSONArray("associatedDevices");
            m_associatedDevices.clear();
            for(int i = 0; i < elements.length(); i++) {
                m_associatedDevices.add(elements.getString(i));
            }

            // This key is optional; a missing array leaves the activation list empty, which the
            // rule below may fill.
            elements = in.optJSONArray("activations");
            m_activations.clear();
            if(elements != null) {
                for (int i = 0; i < elements.length(); i++) {
                    String time = elements.getString(i);
                    DateTime t = Utility.parseDateTime(time);

                    m_activations.add(t);
                }
            }

            m_bIsAssignedToCurrentUser = in.getBoolean("isAssignedToCurrentUser");
            m_timeOfLastStateChange = Utility.parseDateTime(in.getString("timeOfLastStateChange"));
            m_type = AlarmInfoType.valueOf(in.getString("type"));
            m_state = AlarmInfoState.valueOf(in.getString("state"));

            // Active or assigned alarms always end up with at least one activation. If the JSON
            // has none, the last state change time is used, so compareTo can still order them by
            // time. Example: state "active" with no activations gives a one-element list holding
            // timeOfLastStateChange.
            if((m_activations.size() == 0) &&
                    ((m_state == AlarmInfoState.active) || (m_state == AlarmInfoState.assigned))) {
                m_activations.add(m_timeOfLastStateChange);
            }
            // An absent priority falls back to 4. Because priority is read last, any earlier
            // failure also leaves the old priority in place.
            m_priority = in.optInt("priority", 4);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject archive() {
        JSONObject out = new JSONObject();
        try {
            out.put("id", m_gid.getBaseIdString());
            out.put("name", m_name);
            out.put("reportingNvrId", m_reportingNvrId);
            out.put("associatedDevices", m_associatedDevices);

            JSONArray elements = new JSONArray();
            for(String id : m_associatedDevices) {
                elements.put(id);
            }

            out.put("associatedDevices", elements);

            elements = new JSONArray();
            for(DateTime act : m_activations) {
                elements.put(m_dateFormat.print(act));
            }

            out.put("activations", elements);

            out.put("isAssignedToCurrentUser", m_bIsAssignedToCurrentUser);
            out.put("timeOfLastStateChange", m_dateFormat.print(m_timeOfLastStateChange));
            out.put("type", m_type.name());
            out.put("state", m_state.name());
            out.put("priority", m_priority);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return out;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AlarmInfo)) {
            return false;
        }
        // Two alarms are equal when their gids are equal, whatever their other fields hold.
        return ((AlarmInfo)other).getGid().equals(m_gid);
    }


    /**
     * A negative result means this alarm sorts first. The checks run in this order: an assigned
     * alarm of the current user beats one that is neither assigned nor the user's; then active
     * alarms; then the current user's alarms; then assigned alarms; then acknowledged alarms of
     * either kind; then the lower priority number; then having activations; then the newer first
     * activation. Example: this alarm active and not mine, the other assigned and mine, returns 1
     * at the second check.
     */
    @Override
    public int compareTo(AlarmInfo another)
    {
        if (this == another)
        {
            return 0;
        }

        // A null argument sorts after this alarm.
        if (another == null)
        {
            return -1;
        }

        if ((getState() == AlarmInfoState.assigned) && (m_bIsAssignedToCurrentUser) &&
                (another.getState() != AlarmInfoState.assigned) && !another.m_bIsAssignedToCurrentUser)
        {
            return -1;
        }

        if ((getState() != AlarmInfoState.assigned) && !m_bIsAssignedToCurrentUser &&
                (another.getState() == AlarmInfoState.assigned) && another.m_bIsAssignedToCurrentUser)
        {
            return 1;
        }

        if (getState() == AlarmInfoState.active && another.getState() != AlarmInfoState.active)
        {
            return -1;
        }

        if (getState() != AlarmInfoState.active && another.getState() == AlarmInfoState.active)
        {
            return 1;
        }

        if (getIsAssignedToCurrentUser() && !another.getIsAssignedToCurrentUser())
        {
            return -1;
        }

        if (!getIsAssignedToCurrentUser() && another.getIsAssignedToCurrentUser())
        {
            return 1;
        }

        if (getState() == AlarmInfoState.assigned && another.getState() != AlarmInfoState.assigned)
        {
            return -1;
        }

        if (getState() != AlarmInfoState.assigned && another.getState() == AlarmInfoState.assigned)
        {
            return 1;
        }

        if (((getState() == AlarmInfoState.acknowledged) || (getState() == AlarmInfoState.acknowledgedAutomatic)) &&
                ((another.getState() != AlarmInfoState.acknowledged) && (another.getState() != AlarmInfoState.acknowledgedAutomatic)))
        {
            return -1;
        }

        if (((getState() != AlarmInfoState.acknowledged) && (getState() != AlarmInfoState.acknowledgedAutomatic)) &&
                ((another.getState() == AlarmInfoState.acknowledged) || (another.getState() == AlarmInfoState.acknowledgedAutomatic)))
        {
            return 1;
        }

        // Lower numbers rank first; priority 1 against 4 returns -1 here.
        if (getPriority() > another.getPriority())
        {
            return 1;
        }

        if (getPriority() < another.getPriority())
        {
            return -1;
        }

        if ((getActivations().size() > 0) && (another.getActivations().size() == 0))
        {
            return -1;
        }

        if ((getActivations().size() == 0) && (another.getActivations().size() > 0))
        {
            return 1;
        }

        // If both lists are empty the alarms tie. Otherwise the return below compares element 0 of
        // each list, in the order loaded from JSON, with the arguments swapped so that a later
        // time sorts first.
        if (getActivations().size() == 0)
        {
            return 0;
        }

        // Compare Sorted Activation Time Order left newer.

        return another.getActivations().get(0).compareTo(getActivations().get(0));
    }

    @Override
    public AlarmGid getGid() {
        return m_gid;
    }
    @Override
    public void setGid(AlarmGid gid) {
        m_gid = gid;
    }

    public String getName() {
        return m_name;
    }

    public String getReportingNvrId() {
        return m_reportingNvrId;
    }

    public ArrayList<String> getAssociatedDevices() {
        return m_associatedDevices;
    }

    /**
     * Returns the live list, so a caller who changes it also changes what compareTo and archive
     * see.
     */
    public ArrayList<DateTime> getActivations() {
        return m_activations;
    }

    public boolean getIsAssignedToCurrentUser() {
        return m_bIsAssignedToCurrentUser;
    }

    public DateTime getTimeOfLastStateChange() {
        return m_timeOfLastStateChange;
    }

    public AlarmInfoType getType() {
        return m_type;
    }

    public AlarmInfoState getState() {
        return m_state;
    }

    public int getPriority()
    {
        return m_priority;
    }
}
