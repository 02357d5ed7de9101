/*
 * Describes one change a client asks for on an alarm: an action plus an optional parameter object
 * whose type depends on the action. It is serialized as {"action": name, "param": {...}}.
 */
package com.obtetra.accmobile.library.webservice;

import com.obtetra.accmobile.library.JsonArchive;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmUpdate implements JsonArchive
{
    private AlarmUpdateAction m_action;
    /**
     * Holds an AlarmNote for trigger and purge, an AlarmAckInfo for ack, and anything for assign
     * and unassign. archive casts to these types, so any other type throws ClassCastException
     * there.
     */
    private Object m_params;

    public AlarmUpdate(AlarmUpdateAction action, Object params)
    {
        m_action = action;
        m_params = params;
    }

    @Override
    public void load(JSONObject in) {
        try {
            m_action = AlarmUpdateAction.valueOf(in.getString("action"));
            // A missing param object becomes an empty one, so the note or ack fields stay null
            // instead of failing the whole load.
            JSONObject params = in.optJSONObject("param");
            if(params == null) {
                params = new JSONObject();
            }

            // Assign and unassign match no branch and keep the previous m_params.
            if(m_action == AlarmUpdateAction.trigger || m_action == AlarmUpdateAction.purge) {
                m_params = new AlarmNote(params);
            }
            else if(m_action == AlarmUpdateAction.ack) {
                m_params = new AlarmAckInfo(params);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject archive() {
        JSONObject out = new JSONObject();
        try {
            out.put("action", m_action.name());
            switch(m_action) {
                case trigger:
                    out.put("param", ((AlarmNote)m_params).archive());
                    break;

                case purge:
                    out.put("param", ((AlarmNote)m_params).archive());
                    break;

                case ack:
                    out.put("param", ((AlarmAckInfo)m_params).archive());
                    break;

                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return out;
    }
}
