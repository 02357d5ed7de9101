/*
 * Provides a preference screen shown above two buttons, plus dialog helpers that subclasses call.
 * The host activity is captured as the listener in onAttach, and navigation, pop-back and the
 * right button's click are forwarded to it. Alert dialogs with a Cancel button report OK through
 * the overridable ok hook. Text dialogs write the entered text back into an EditPreference and set
 * its summary. The button helpers and the icon-preference search read the view and the preference
 * screen, so they work only after onCreateView and the screen setup have run.
 */
package com.obtetra.accmobile.library.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.webservice.Server;

/**
 * Base for settings fragments; subclasses override onButton1Click, onButton2Click and ok to act on
 * the two buttons and on confirmed dialogs.
 */
public class PreferenceBaseFragment extends PreferenceFragment
{
	/**
	 * Host activity, set in onAttach. It stays null when the activity does not implement
	 * PreferenceFragmentListener, and every method that forwards to it needs it set.
	 */
	protected PreferenceFragmentListener m_callback;
	/**
	 * Kept from onCreateView so subclasses can reach the list that the preferences fill.
	 */
	protected ListView m_preferenceListView = null;
	/* Show two buttons in main window */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
	    // The custom layout replaces the default PreferenceFragment view; attachToRoot is false
	    // because the framework adds the returned view to the container itself.
	    View view = inflater.inflate(R.layout.settings_2button, container, false);
	    
	    // PreferenceFragment binds its preferences to the ListView with id android.R.id.list, so
	    // the layout must contain one with that id.
	    m_preferenceListView = (ListView) view.findViewById(android.R.id.list);
	    
		Button button1 = (Button)view.findViewById(R.id.settings_2button_button1);
		Button button2 = (Button)view.findViewById(R.id.settings_2button_button2);
		
		// Clicks are routed through the overridable methods so subclasses change behavior without
		// touching the listeners.
		button1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onButton1Click(v);
			}
		});
		
		button2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onButton2Click(v);
			}
		});
		
		return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onAttach(Activity activity) 
    {
        super.onAttach(activity);
        try {
            // A host that is not a listener leaves m_callback null instead of failing the attach.
            m_callback = (PreferenceFragmentListener)activity;
        } catch (ClassCastException e) {}
    }
    
    /**
     * Click listener that remembers a server and the host listener; the base onPreferenceClick
     * returns false, so the preference's default click handling still runs.
     */
    class OnACCPreferenceClickListener implements Preference.OnPreferenceClickListener
    {
    	Server mServer;
    	PreferenceFragmentListener mListener;
    	
    	public OnACCPreferenceClickListener(Server server)
    	{
    		mServer = server;
    		// The listener is copied at construction, so an instance built before onAttach holds
    		// null.
    		mListener = m_callback;
    	}
    	
    	public OnACCPreferenceClickListener()
    	{
    		// Without a server argument mServer stays null.
    		mListener = m_callback;
    	}
    	
		@Override
		public boolean onPreferenceClick(Preference preference) 
		{
			return false;
		}	
    }
    
    protected void navigateToFragment(ACCPreferenceFragmentType fragmentType)
    {
    	m_callback.navigateToFragment(fragmentType);
    }
    
    protected void setShouldPopbackToPreviousActivity(boolean shouldPopback)
    {
    	m_callback.setShouldPopbackToPreviousActivity(shouldPopback);
    }
    
    protected void showAlertDialog(int titleId)
    {
    	String title = getResources().getString(titleId);
    	showAlertDialog(title);
    }

    protected void showAlertDialog(int titleId, int messageId)
    {
    	String title = getResources().getString(titleId);
    	String message = getResources().getString(messageId);
    	showAlertDialog(title, message);
    }
    
    protected void showAlertDialog(String title)
    {
    	showAlertDialog(title, null);
    }
    
    /**
     * Builds a one-button dialog; the OK listener is empty because pressing a dialog button
     * already dismisses it. A null message leaves only the title.
     */
    protected void showAlertDialog(String title, String message)
    {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(title);
        
        if (message != null)
        {
        	alertDialog.setMessage(message);
        }
        
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            }});
        alertDialog.show();
    }
    
    protected void showCancelAlertDialog(int titleId, final Object context)
    {
    	String title = getResources().getString(titleId);
    	showCancelAlertDialog(title, null, context);
    }
    
    protected void showCancelAlertDialog(int titleId, int messageId, final Object context)
    {
    	String title = getResources().getString(titleId);
    	String message = getResources().getString(messageId);
    	showCancelAlertDialog(title, message, context);
    }
    
    /**
     * The context object is handed back unchanged to ok when OK is pressed, so a subclass can tell
     * which item the dialog was about; Cancel only dismisses.
     */
    protected void showCancelAlertDialog(String title, String message, final Object context)
    {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        
        alertDialog.setTitle(title);
        
        if (message != null)
        {
        	alertDialog.setMessage(message);
        }
        
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	ok(context);
            }});
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }});
        alertDialog.show();
    }
    
    /**
     * Shows an EditText prefilled with the preference's current text and the cursor at the end; OK
     * stores the text and refreshes the summary, Cancel leaves the preference unchanged.
     */
    protected void showTextDialog(final EditPreference pref, CharSequence dialogTitle, final int inputType, final int defaultSummary)
    {
        final EditText input = new EditText(getActivity());
        
        input.setText(pref.getText());
        input.setInputType(inputType);
        input.setSelection(input.getText().length());
        
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
                .setTitle(dialogTitle)
                .setView(input)
                .setPositiveButton(R.string.OK,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            
                            	String text = input.getText().toString();
                            	pref.setText(text);
                            	
                            	// Example: with the password bit set in inputType and text "abc"
                            	// the summary becomes "****"; with empty text and a nonzero
                            	// defaultSummary the resource summary is shown; with empty text
                            	// and defaultSummary 0 the empty string is set.
                            	String summary = text;
                            	
                            	// All passwords are summary = "****"
                            	if((inputType & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0)
                            	{
                            		if(!MainController.isStringEmpty(text))
                            		{
                            			summary = "****";
                            		}
                            	}
                            	
                            	// A defaultSummary of 0 means no fallback resource.
                            	if(MainController.isStringEmpty(summary) && defaultSummary != 0)
                            	{
                            		pref.setSummary(defaultSummary);
                            	}
                            	else
                            	{
                            		pref.setSummary(summary);
                            	}
                            }
 
                        }).setNegativeButton(R.string.Cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
        
        AlertDialog dialog = alert.create();

		// The keyboard is requested only once the dialog is showing and the EditText is attached
		// to a window.
		dialog.setOnShowListener(new DialogInterface.OnShowListener()
        { 
		    @Override 
		    public void onShow(DialogInterface dialog) 
		    {
		    	InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		    	imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
		    }
		});
		
        dialog.show();
    }
    /**
     * Called with the context object given to showCancelAlertDialog when OK is pressed.
     */
    protected void ok(Object context) {
    	// empty for base class. sub class need to override
	}
    
    /**
     * Leaves the screen through the activity's back handling, the same path as the back key.
     */
    protected void cancel() {
    	getActivity().onBackPressed();
    }
    
    public void onButton1Click(View v)
    {
    	
    }
    
    public void onButton2Click(View v)
    {
    	// The right-hand button always goes to the host listener.
    	m_callback.clickOnRightNavigateButton();
    }
    
    protected void disableButton1()
    {
    	// getView() is null before onCreateView and after the view is destroyed, so these button
    	// helpers must be called while the view exists.
    	Button button1 = (Button)getView().findViewById(R.id.settings_2button_button1);
    	if (button1 != null)
    	{
        	// GONE also frees the button's space in the layout, unlike INVISIBLE.
        	button1.setVisibility(View.GONE);
    	}
    }
    
    protected void setButton1Text(int string_id)
    {
    	Button button1 = (Button)getView().findViewById(R.id.settings_2button_button1);
    	if (button1 != null)
    	{
        	button1.setText(string_id);
    	}
    }
    
    protected void setButton2Text(int string_id)
    {
    	Button button2 = (Button)getView().findViewById(R.id.settings_2button_button2);
    	if (button2 != null)
    	{
    		button2.setText(string_id);
    	}
    }

    /**
     * Searches the top-level preferences and one level inside each PreferenceCategory, comparing
     * getPrefContext by identity, and returns the first match or null; preferences nested deeper
     * are not visited.
     */
    protected IconPreference getIconPreferenceWithContext(Object context)
    {
	    PreferenceScreen screen = getPreferenceScreen();
	    IconPreference iPref =  null;
	    
	    for(int i=0; i<screen.getPreferenceCount(); i++)
	    {
	    	Preference p = screen.getPreference(i);
	    	if(p instanceof PreferenceCategory)
	    	{
	    		PreferenceCategory cat = (PreferenceCategory)p;
	    		
	    		for(int j=0; j<cat.getPreferenceCount(); j++)
	    		{
	    			Preference pref = cat.getPreference(j);
	    			if(pref instanceof IconPreference)
	    			{
	    				IconPreference ip = (IconPreference)pref;
	    				if(ip.getPrefContext() == context)
	    				{
	    					iPref = ip;
	    					break;
	    				}
	    			}
	    		}
	    		
	    		// Stops the outer loop once the inner loop has found a match.
	    		if(iPref != null)
	    			break;
	    	}
	    	else if(p instanceof IconPreference)
	    	{
	    		IconPreference ip = (IconPreference)p;
				if(ip.getPrefContext() == context)
				{
					iPref = ip;
					break;
				}
	    	}
	    }
	    
	    return iPref;
    }
    
}
