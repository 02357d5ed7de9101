/*
 * Gives preference-based settings screens a frame made of a header and two buttons around the
 * preference list. Button clicks go to methods that subclasses override, and navigation is relayed
 * to the host activity, which onAttach casts to PreferenceFragmentListener. The class also
 * provides OK and OK/Cancel dialogs and a text-entry dialog that masks password values in the
 * summary. It can look up an IconPreference by its context object. isPasswordInputType is visible
 * within the package and is also used by BaseListFragment's text dialog.
 */
package com.obtetra.accmobile.library.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.widget.TextView;

import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.webservice.Server;

/**
 * Subclasses override onButton1Click, onButton2Click and onDialogOkClick; the preferences
 * themselves are shown by PreferenceFragment in the list found in the custom layout.
 */
public class BasePreferenceFragment extends PreferenceFragment {
    protected PreferenceFragmentListener m_callback;
    /**
     * Taken from android.R.id.list, the id PreferenceFragment looks up to host its preferences.
     */
    protected ListView m_preferenceListView = null;
    private TextView m_headerView;
    private String m_headerText;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // This layout replaces PreferenceFragment's default one, so it must keep a ListView with
        // android.R.id.list for the preferences to be shown.
        View rootView = inflater.inflate(R.layout.settings_2button, container, false);

        // Connect to preference list view
        m_preferenceListView = (ListView)rootView.findViewById(android.R.id.list);

        Button button1 = (Button)rootView.findViewById(R.id.settings_2button_button1);
        Button button2 = (Button)rootView.findViewById(R.id.settings_2button_button2);
        m_headerView = (TextView)rootView.findViewById(R.id.settings_2button_header);
        // Applies text stored by setHeaderText before the view existed; null shows an empty
        // header.
        if (m_headerView != null) {
            m_headerView.setText(m_headerText);
        }

        // Clicks only forward to overridable methods, so subclasses change button behaviour by
        // overriding them.
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButton1Click(v);
            }
        });

        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButton2Click(v);
            }
        });

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A failed cast is only printed, and m_callback then stays null for the methods that
            // call through it.
            m_callback = (PreferenceFragmentListener)activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the activity to navigate to another fragment of the specified type.
     *
     * @param type - Specifies the type of fragment to navigate to.
     */
    protected void navigateToFragment(ACCPreferenceFragmentType type) {
        m_callback.navigateToFragment(type);
    }

    /**
     * Like navigateToFragment, this requires onAttach to have stored a listener.
     */
    protected void setShouldPopbackToPreviousActivity(boolean bShouldPopback) {
        m_callback.setShouldPopbackToPreviousActivity(bShouldPopback);
    }

    /**
     * Usable before or after onCreateView: the field covers the first case, and the direct view
     * update covers the second.
     */
    protected void setHeaderText(String text) {
        m_headerText = text;
        if (m_headerView != null) {
            m_headerView.setText(m_headerText);
        }
    }

    /**
     * The left button does nothing unless a subclass overrides this.
     */
    public void onButton1Click(View v){

    }

    public void onButton2Click(View v){
        // By default, the right button is delegated to the host activity.
        m_callback.clickOnRightNavigateButton();
    }

    /**
     * getView() is null before onCreateView returns, so this method and the button text helpers
     * only work once the view exists.
     */
    protected void disableButton1() {

        Button button = (Button) getView().findViewById(R.id.settings_2button_button1);
        if (button != null) {
            button.setVisibility(View.GONE);
        }
    }

    protected void setButton1Text(int textId) {
        Button button = (Button)getView().findViewById(R.id.settings_2button_button1);
        if (button != null) {
            button.setText(textId);
        }
    }

    protected void setButton2Text(int textId) {
        Button button = (Button)getView().findViewById(R.id.settings_2button_button2);
        if (button != null) {
            button.setText(textId);
        }
    }

    /**
     * The single string becomes the dialog title, with no message body.
     */
    protected void showAlertDialog(int messageId) {
        showAlertDialog(getResources().getString(messageId));
    }

    protected void showAlertDialog(int titleId, int messageId) {
        showAlertDialog(getResources().getString(titleId), getResources().getString(messageId));
    }

    protected void showAlertDialog(String title) {
        showAlertDialog(title, null);
    }

    /**
     * A null message gives a dialog with only a title; the OK listener is empty because
     * AlertDialog dismisses itself after a button click.
     */
    protected void showAlertDialog(String title, String message) {

        AlertDialog okDialog = new AlertDialog.Builder(getActivity()).create();
        okDialog.setTitle(title);

        if (message != null) {
            okDialog.setMessage(message);
        }

        okDialog.setButton(Dialog.BUTTON_POSITIVE, getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        okDialog.show();
    }

    /**
     * The single string becomes the title.
     */
    protected void showCancelAlertDialog(int messageId, final Object context) {
        showCancelAlertDialog(getResources().getString(messageId), null, context);
    }

    protected void showCancelAlertDialog(int titleId, int messageId, final Object context) {
        showCancelAlertDialog(getResources().getString(titleId), getResources().getString(messageId), context);
    }

    /**
     * context is passed unchanged to onDialogOkClick so a subclass can tell which action was
     * confirmed; Cancel only dismisses the dialog.
     */
    protected void showCancelAlertDialog(String title, String message, final Object context) {

        AlertDialog okDialog = new AlertDialog.Builder(getActivity()).create();
        okDialog.setTitle(title);

        if (message != null) {
            okDialog.setMessage(message);
        }

        okDialog.setButton(Dialog.BUTTON_POSITIVE, getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                onDialogOkClick(context);
            }
        });

        okDialog.setButton(Dialog.BUTTON_NEGATIVE, getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        okDialog.show();
    }

    /**
     * True for the password variations of the text and number classes. Other variations that share
     * a bit with them, such as web text or web email, are not passwords.
     */
    static boolean isPasswordInputType(int inputType) {
        // Keeps only the class and variation bits and drops the flag bits, so TYPE_CLASS_TEXT |
        // TYPE_TEXT_VARIATION_PASSWORD | TYPE_TEXT_FLAG_NO_SUGGESTIONS reduces to the first two
        // values and still matches.
        int variation = inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
        return variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                || variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
                || variation == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }

    /**
     * The field starts with the preference's current text, with the cursor at its end. OK stores
     * the raw text in the preference and sets a summary, while Cancel leaves the preference
     * untouched.
     */
    protected void showTextDialog(final EditPreference preference, CharSequence title, final int inputType, final int defaultSummaryId) {

        final EditText input = new EditText(getActivity());
        input.setText(preference.getText());
        input.setInputType(inputType);
        // Puts the cursor after the existing text, for example after the fourth character of
        // "1234", so typing appends to it.
        input.setSelection(input.getText().length());

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(input)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String text = input.getText().toString();
                        // The preference keeps the unmasked input; only the summary set below is
                        // masked.
                        preference.setText(text);

                        // If this is a password field, mask it before showing it
                        if (isPasswordInputType(inputType) && !MainController.isStringEmpty(text)) {
                            // Because the mask is non-empty, a filled password field never shows
                            // the default summary; an empty one can.
                            text = "****";
                        }

                        // Set the default summary text if there is any
                        if (MainController.isStringEmpty(text) && defaultSummaryId != 0) {
                            // A defaultSummaryId of 0 means there is no default, so an empty entry
                            // then gets an empty summary.
                            preference.setSummary(defaultSummaryId);
                        } else {
                            preference.setSummary(text);
                        }
                    }
                })
                .setNegativeButton(R.string.Cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).create();

        // The keyboard is requested on show, once the EditText is attached to the dialog's window;
        // SHOW_IMPLICIT marks the request as not made explicitly by the user.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        // Show the dialog
        dialog.show();
    }

    /**
     * Leaves the screen as a Back press would, through the activity's onBackPressed.
     */
    protected void onDialogCancelClick() {
        Activity act = getActivity();
        act.onBackPressed();
    }

    /**
     * Called with showCancelAlertDialog's context object when OK is pressed; empty by default.
     */
    protected void onDialogOkClick(Object context) {}

    /**
     * As an inner class, this copies the enclosing fragment's m_callback at construction, so it
     * must be created after onAttach for mListener to be set. With the no-argument constructor,
     * mServer stays null.
     */
    class OnACCPreferenceClickListener implements Preference.OnPreferenceClickListener {

        Server mServer;

        PreferenceFragmentListener mListener;

        public OnACCPreferenceClickListener(Server server) {
            mServer = server;
            mListener = m_callback;
        }

        public OnACCPreferenceClickListener() {
            mListener = m_callback;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {

            // Returning false reports the click as not handled, so the preference's default click
            // handling still runs.
            return false;
        }
    }

    /**
     * Needs a preference screen to be set. It searches the root's top-level preferences and one
     * level inside each PreferenceCategory, matching by reference rather than equals, and returns
     * the first match or null. Deeper nesting and groups that are not categories are not searched.
     */
    protected IconPreference getIconPreferenceWithContext(Object context) {

        PreferenceScreen rootScreen = getPreferenceScreen();
        IconPreference pref = null;
        for(int i = 0; i < rootScreen.getPreferenceCount(); i++) {

            Preference categoryPref = rootScreen.getPreference(i);
            if (categoryPref instanceof PreferenceCategory) {
                PreferenceCategory category = (PreferenceCategory) categoryPref;
                for(int j = 0; j < category.getPreferenceCount(); j++) {

                    Preference prefInCategory = category.getPreference(j);
                    if (prefInCategory instanceof IconPreference) {
                        IconPreference iconPref = (IconPreference)prefInCategory;
                        if (iconPref.getPrefContext() == context) {
                            pref = iconPref;
                            break;
                        }
                    }
                }

                // The break above only leaves the inner loop, so this check stops the outer one
                // once a match is found.
                if (pref != null) {
                    break;
                }
            }
            else if (categoryPref instanceof IconPreference) {
                IconPreference iconPref = (IconPreference)categoryPref;
                if (iconPref.getPrefContext() == context) {
                    pref = iconPref;
                    break;
                }
            }
        }

        return pref;
    }
}
