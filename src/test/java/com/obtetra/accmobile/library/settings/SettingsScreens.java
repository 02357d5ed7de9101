/*
 * Drives the settings screens the way a user would, all through the shared AppHost: it finds the
 * fragment in PreferenceBaseActivity's content container, taps preference or list rows, fills and
 * confirms dialogs, and reads rows back as "title|subtitle" text. Each interaction ends with
 * host.idle() so queued work finishes before the next step reads the UI. Waits poll through
 * host.waitUntil with a timeout. The higher-level steps (addGateway, logIn, logInBoth) chain these
 * in screen order, and each waits for the expected fragment before acting on it. Static helpers
 * inspect the live screen's viewports and count the broadcast receivers that belong to list rows.
 */
package com.obtetra.accmobile.library.settings;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obtetra.accmobile.library.AppHost;
import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.video.Viewport;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Steps a user takes on the settings screens (PreferenceBaseActivity and its fragments), for the settings job tests. */
class SettingsScreens
{
    /**
     * Every step goes through this host to find the top activity, let queued work run and poll
     * with a timeout.
     */
    private final AppHost host;

    SettingsScreens(AppHost host)
    {
        this.host = host;
    }

    /**
     * Null when host.top gives no settings activity; otherwise whatever fragment sits in the
     * content container, which callers cast to the type they expect, so a wrong screen fails with
     * a ClassCastException.
     */
    Fragment content()
    {
        PreferenceBaseActivity settings = host.top(PreferenceBaseActivity.class);
        return settings == null ? null : settings.getFragmentManager().findFragmentById(R.id.preference_content_fragment_container);
    }

    /**
     * The cast to T is unchecked; the wait before it tests the fragment against cls.
     */
    @SuppressWarnings("unchecked")
    <T extends Fragment> T waitFor(Class<T> cls)
    {
        // The fragment must also be resumed, not just attached, so callers can reach its view;
        // content() is looked up again on each poll because the container's fragment is replaced
        // as screens change.
        host.waitUntil(cls.getSimpleName(), () -> cls.isInstance(content()) && content().isResumed(), 20000);
        return (T) content();
    }

    /** Taps the preference's row in the screen's list. */
    void tapPreference(String key)
    {
        // Assumes a PreferenceFragment is showing; a list screen here fails the cast.
        PreferenceFragment fragment = (PreferenceFragment) content();
        Preference preference = fragment.findPreference(key);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
        {
            // Compares by identity with the instance findPreference returned, so only that
            // preference's own row matches.
            if (adapter.getItem(i) == preference)
            {
                // Builds a fresh row view and passes position and id as a real tap would, which
                // fires the list's item click handling.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                host.idle();
                return;
            }
        }
        // Reached when the key is unknown or its preference has no row in the adapter.
        throw new AssertionError("no row for " + key);
    }

    /** Taps a text preference, types into its dialog and presses OK. */
    void enter(String key, String text)
    {
        tapPreference(key);
        // dialog() asserts that the tap actually opened a showing dialog before it is filled in.
        AlertDialog dialog = dialog();
        // Takes the first EditText found depth-first in the dialog's window.
        EditText input = find(dialog.getWindow().getDecorView(), EditText.class);
        input.setText(text);
        // Only the positive button commits the typed text; host.idle then lets the resulting work
        // finish.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
    }

    /** Taps a list preference and picks the entry with this text. */
    void choose(String key, String entry)
    {
        tapPreference(key);
        AlertDialog dialog = dialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
        {
            // Entries are compared by their string form and the first match wins.
            if (entry.equals(String.valueOf(items.getAdapter().getItem(i))))
            {
                // Robolectric's shadow delivers the click on that list item as a tap would.
                shadowOf(dialog).clickOnItem(i);
                host.idle();
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    void press(int buttonId)
    {
        // Throws a NullPointerException when buttonId is not in the content fragment's view.
        content().getView().findViewById(buttonId).performClick();
        host.idle();
    }

    AlertDialog dialog()
    {
        // The latest dialog may already be dismissed, which is why it must also be showing.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull("a dialog", dialog);
        assertTrue("the dialog shows", dialog.isShowing());
        return dialog;
    }

    /** Waits for a showing dialog with this title. */
    void waitForDialog(int titleId)
    {
        // The expected title is resolved again on each poll and compared with the shadow's title
        // text; this wait allows 40 s.
        host.waitUntil(string(titleId), () -> {
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            return d != null && d.isShowing() && string(titleId).equals(String.valueOf(shadowOf(d).getTitle()));
        }, 40000);
    }

    /** Title and message of the showing dialog, then closes it with its first button. */
    String dismissDialog()
    {
        AlertDialog dialog = dialog();
        // Java string concatenation turns a missing title or message into "null", so a dialog
        // without a message gives "Title|null".
        String text = shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
        // Positive is tried before neutral and the negative button is never pressed; if neither is
        // visible the dialog stays open, but its text is still returned.
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL})
        {
            if (dialog.getButton(which) != null && dialog.getButton(which).getVisibility() == View.VISIBLE)
            {
                dialog.getButton(which).performClick();
                break;
            }
        }
        host.idle();
        return text;
    }

    /**
     * Resolves through the app context, so format arguments fill the resource's placeholders, as
     * in the camera-count status rows.
     */
    String string(int id, Object... args)
    {
        return host.app().getString(id, args);
    }

    /** "title|subtitle" of each row as the list's adapter draws it. */
    String rows()
    {
        // Each row is rendered fresh through the adapter with no recycled view, so rows off screen
        // are included as well.
        ListView list = ((ListFragment) content()).getListView();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            View row = list.getAdapter().getView(i, null, list);
            TextView sub = (TextView) row.findViewById(R.id.cell_row_sub_text);
            // A hidden subtitle reads as empty, so a row "North Site" with its subtitle hidden
            // becomes "North Site|".
            s.append(((TextView) row.findViewById(R.id.cell_row_title)).getText()).append('|')
                    .append(sub.getVisibility() == View.VISIBLE ? sub.getText() : "").append('\n');
        }
        return s.toString();
    }

    /** Waits until the list shows this row ("title|subtitle"). */
    void waitForRow(String row)
    {
        // The trailing newline anchors the match at a row's end, so "A|1" does not match a row
        // "A|10"; the type and view checks come first because rows() would throw on any other
        // screen.
        host.waitUntil(row, () -> content() instanceof ListFragment && content().getView() != null && rows().contains(row + "\n"), 30000);
    }

    /** True when the row's icon, as the list's adapter draws it, is this drawable (a one-colour shape). */
    boolean rowIconIs(String title, int drawableId)
    {
        ListView list = ((ListFragment) content()).getListView();
        ImageView icon = (ImageView) list.getAdapter().getView(position(title), null, list).findViewById(R.id.cell_row_icon);
        // Only the colours are compared, so two one-colour shapes of the same colour but different
        // geometry count as equal.
        return icon.getVisibility() == View.VISIBLE && icon.getDrawable() instanceof GradientDrawable
                && color(icon.getDrawable()) == color(host.app().getDrawable(drawableId));
    }

    private static int color(Drawable drawable)
    {
        // Only the default colour of the shape's ColorStateList is used; colours for other states
        // are ignored.
        return ((GradientDrawable) drawable).getColor().getDefaultColor();
    }

    int position(String title)
    {
        ListView list = ((ListFragment) content()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            // Needs an exact title, and every adapter item must be a BaseListItem or the cast
            // fails.
            if (title.equals(((BaseListItem) list.getAdapter().getItem(i)).getTitle())) return i;
        }
        // The message lists all current rows so a failed lookup shows what was on screen.
        throw new AssertionError("no row " + title + " in\n" + rows());
    }

    void tapRow(String title)
    {
        ListView list = ((ListFragment) content()).getListView();
        int i = position(title);
        // Same click path as tapPreference, with a row found by title instead of by preference
        // key.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        host.idle();
    }

    /** From the launch: Settings, Gateways, the add screen; enters the stand-in's host and port, a password if given, and saves. */
    void addGateway(int port, String password)
    {
        // Expects the launch to land on the general settings screen and waits up to 20 s for it.
        host.launch();
        waitFor(GeneralSettingsFragment.class);
        tapPreference("GatewaysPref");
        waitFor(AddGatewayFragment.class);
        // Host is fixed at localhost; only the port varies, and a null password leaves that field
        // untouched.
        enter("hostnamePref", "localhost");
        enter("portnumberPref", Integer.toString(port));
        if (password != null) enter("passwordPref", password);
        // The second button of the two-button bar saves the new gateway.
        press(R.id.settings_2button_button2);
    }

    /** On the log-in screen: user, password, the server to log in to, Save. */
    void logIn(String user, String password, String server)
    {
        waitFor(EditServerFragment.class);
        // A null server leaves the log-in target as the screen already has it.
        if (server != null) choose("logInToPref", server);
        enter("usernamePref", user);
        enter("passwordPref", password);
        press(R.id.settings_2button_button2);
        // Waiting for ServerFragment confirms that the save went through and the screen returned.
        waitFor(ServerFragment.class);
    }

    /** Long-presses the row and picks this entry of its context menu. */
    void contextMenu(String title, int itemId)
    {
        ListView list = ((ListFragment) content()).getListView();
        // Subtracting the first visible position turns the adapter position into a child index; a
        // row scrolled out of view gives null here and a NullPointerException.
        list.getChildAt(position(title) - list.getFirstVisiblePosition()).performLongClick();
        host.idle();
        // The long-press is expected to show an AlertDialog whose adapter items are MenuItems,
        // matched by item id.
        AlertDialog menu = dialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
        {
            if (((MenuItem) menu.getListView().getAdapter().getItem(i)).getItemId() == itemId)
            {
                shadowOf(menu).clickOnItem(i);
                host.idle();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + itemId);
    }

    /** On the gateway list: logs in to both servers of the stand-in gateway through the log-in and server screens. */
    void logInBoth()
    {
        waitFor(GatewayFragment.class);
        // The North Site log-in picks its server explicitly; the South Depot one passes null and
        // keeps the server the screen already has.
        tapRow("Stand-in Gateway");
        logIn("admin", "north-admin", "North Site");
        // Waits until the row's subtitle shows the connected status with 3 cameras, as the
        // formatted string resource renders it.
        waitForRow("North Site|" + string(R.string.ServerStatusConnectedCameras, 3));
        tapRow("South Depot");
        logIn("operator", "south-pass", null);
        waitForRow("South Depot|" + string(R.string.ServerStatusConnectedCameras, 2));
    }

    /** Names of the cameras in the live screen's viewports, in view order. */
    static List<String> camerasShown(Activity live)
    {
        List<String> names = new ArrayList<>();
        // Empty viewports are skipped, so the list can be shorter than the number of viewports.
        for (Viewport vp : viewports(live)) if (!vp.isEmpty()) names.add(vp.getStream().getCamera().getName());
        return names;
    }

    /** The viewports of the live screen's current page, in view order. */
    static List<Viewport> viewports(Activity live)
    {
        List<Viewport> found = new ArrayList<>();
        // The decor view's width is taken as the screen width for the visibility test.
        collect(live.getWindow().getDecorView(), found, live.getWindow().getDecorView().getWidth());
        return found;
    }

    private static void collect(View view, List<Viewport> found, int screenWidth)
    {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // Keeps shown viewports whose left edge falls in [0, width), which drops pages laid out
        // beside the current one; with a width of 1080, a viewport at x=1080 on the next page is
        // left out.
        if (view instanceof Viewport && view.isShown() && at[0] >= 0 && at[0] < screenWidth) found.add((Viewport) view);
        // A pre-order depth-first walk, so the result follows the view tree's order.
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found, screenWidth);
    }

    /** Receivers of list rows still registered with the app's broadcast manager. */
    static int rowReceivers()
    {
        // Reads LocalBroadcastManager's private receiver map by reflection; its keys are the
        // receivers registered now.
        Map<BroadcastReceiver, ?> receivers = ReflectionHelpers.getField(MainController.getInstance().getLocalBroadcastManager(), "mReceivers");
        int n = 0;
        // Counts receivers whose class is nested in BaseListItem or a subclass, such as anonymous
        // receivers created inside a list item.
        for (BroadcastReceiver r : receivers.keySet()) if (r.getClass().getEnclosingClass() != null && BaseListItem.class.isAssignableFrom(r.getClass().getEnclosingClass())) n++;
        return n;
    }

    /**
     * Depth-first and checks the root itself first; returns the first match, or null if no view of
     * that class exists.
     */
    static <T extends View> T find(View root, Class<T> cls)
    {
        if (cls.isInstance(root)) return cls.cast(root);
        if (root instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
            {
                T found = find(((ViewGroup) root).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }
}
