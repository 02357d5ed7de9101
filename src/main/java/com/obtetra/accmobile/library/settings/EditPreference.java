package com.obtetra.accmobile.library.settings;

import android.content.Context;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtetra.accmobile.library.R;

/**
 * @class EditPreference
 * @brief
 * Handles editing the preferences for the user settings.
 */
public class EditPreference extends Preference
{
	/**
	 * Tracks the value last passed to setEnabled. The base enabled state is never changed, so the
	 * row is still drawn and bound normally.
	 */
	private boolean m_bIsEnabled = true;
	private String m_text = "";
	
	/**
	 * @brief
	 * EditPreference constructor.
	 * @param context
	 * @param attrs
	 */
	public EditPreference(Context context, AttributeSet attrs) 
	{
    	this(context,attrs,0);
    }
	
	/**
	 * @brief
	 * EditPreference constructor.
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
    public EditPreference(Context context, AttributeSet attrs, int defStyle) 
    {
    	super(context, attrs, defStyle);
    	
    	// The layout must contain prefDetailDisclosure and android.R.id.summary, because
    	// onBindView looks both up.
    	setLayoutResource(R.layout.preference_edit);
    }
    
    public EditPreference(Context context) 
    {
    	this(context,null);
    }

    /**
     * @brief 
     * Called by the preference subsystem to bind the view for this preference.
     * @param view	Associated view
     */
    @Override
    public void onBindView(View view) 
    {
    	super.onBindView(view);

    	ImageView ivDetail = (ImageView) view.findViewById(R.id.prefDetailDisclosure);
        TextView tvSummary = (TextView)view.findViewById(android.R.id.summary);
        
        // Disabled rows hide the disclosure arrow and grey the summary. Enabling makes the row
        // selectable again.
        if (m_bIsEnabled == false)
        {
        	ivDetail.setVisibility(View.INVISIBLE);
        	tvSummary.setTextColor(Color.GRAY);
        }
        else
        {
        	ivDetail.setVisibility(View.VISIBLE);
        	tvSummary.setTextColor(Color.WHITE);
        	setSelectable(true);
        }
    }
    
    /**
     * @copybrief m_text
     * @see m_text
     * @return
     * Text
     */
    public String getText()
    {
    	return m_text;
    }

    /**
     * @brief 
     * Sets the text to be associated with this preference.
     * @param text	Text to be associated with this preference
     */
    public void setText(String text)
    {
    	// Only stores the text; the summary is not updated and nothing is persisted, so callers
    	// set the summary themselves.
    	m_text = text;
    }
    
    /**
     * @brief 
     * Sets the enabled state of this preference.
     * @param enabled	The enabled state
     */
    @Override
	public void setEnabled ( boolean enabled )
    {
    	// Instead of disabling the preference, only its selectable state is changed.
    	setSelectable(enabled);
    	m_bIsEnabled = enabled;
    }
}
