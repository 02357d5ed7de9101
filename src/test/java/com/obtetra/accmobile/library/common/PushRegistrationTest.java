/*
 * Stops and restarts the registration task, connects, and waits until the gateway holds exactly
 * one entry for the device token. It then checks that another task cycle sends no second POST.
 * Next it removes the gateway through Settings and checks that the token is deleted once. The
 * static helpers read the gateway's request log and advance the looper clock, and
 * PushRegistrationRetryTest uses count and nextTaskCycle as well.
 */
package com.obtetra.accmobile.library.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.SystemClock;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.obtetra.accmobile.library.AppHost;
import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.settings.GatewayFragment;
import com.obtetra.accmobile.library.settings.PreferenceBaseActivity;
import com.obtetra.accmobile.library.webservice.Gateway;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.List;

/** The device's push token registered with a gateway once its session opens, and unregistered when the user removes it. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest
{
    private final AppHost host = new AppHost();

    @After
    public void tearDown()
    {
        host.close();
    }

    /**
     * Wraps checked exceptions so the helper can be called from waitUntil lambdas.
     */
    static List<String> gateway(AppHost host, String line)
    {
        try
        {
            return host.gateway(line);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    public static long count(AppHost host, String request)
    {
        // Counts exact matches among the last 1000 requests the gateway lists; each repeat of the
        // same request counts.
        return gateway(host, "requests 1000").stream().filter(request::equals).count();
    }

    /** Lets the app's looper clock run past the registration task's 15 s interval. */
    public static void nextTaskCycle(AppHost host)
    {
        // 16 s is the 15 s interval plus one second, so at least one cycle falls inside the wait;
        // 60000 bounds the wait.
        long end = SystemClock.uptimeMillis() + 16000;
        host.waitUntil("next task cycle", () -> SystemClock.uptimeMillis() > end, 60000);
    }

    private static void clickRow(ListView list, int position)
    {
        // Builds the row from the adapter instead of taking a laid-out child, then clicks it
        // through the list's item-click path.
        ListAdapter adapter = list.getAdapter();
        View row = adapter.getView(position, null, list);
        list.performItemClick(row, position, adapter.getItemId(position));
    }

    @Test
    public void openSessionRegistersTheTokenAndRemovingTheGatewayUnregistersIt() throws Exception
    {
        // the task stopped runs no more cycles, and started again it registers as before
        GCMRegistrationService task = MainController.getGCMRegistrationService();
        task.stopServiceTask();
        // A full interval passes with the task stopped before it is started again.
        nextTaskCycle(host);
        task.startServiceTask(host.app());
        Gateway gateway = host.connect();
        String token = FirebaseInstanceId.getInstance().getToken();
        String push = "/session/" + gateway.getSessionId() + "/push";
        // The gateway's push list must be exactly one line: the token followed by android
        // [alarms].
        host.waitUntil("the gateway keeps the token", () -> gateway(host, "push").equals(Collections.singletonList(token + " android [alarms]")), 40000);
        nextTaskCycle(host);
        // Still one POST after another cycle, so a registered token is not sent again.
        assertEquals(1, count(host, "POST " + push));

        // Settings > Gateways > the gateway's context menu > Remove > OK.
        host.launch();
        shadowOf(host.top()).clickMenuItem(R.id.settings);
        host.idle();
        PreferenceBaseActivity settings = host.top(PreferenceBaseActivity.class);
        PreferenceFragment general = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.preference_content_fragment_container);
        ListView prefs = general.getView().findViewById(android.R.id.list);
        int row = 0;
        while (prefs.getAdapter().getItem(row) != general.findPreference("GatewaysPref")) row++;
        clickRow(prefs, row);
        host.idle();
        Fragment gateways = settings.getFragmentManager().findFragmentById(R.id.preference_content_fragment_container);
        assertTrue(gateways instanceof GatewayFragment);
        ListView list = gateways.getView().findViewById(android.R.id.list);
        // Opens the context menu of the first gateway row, the one just connected.
        list.showContextMenuForChild(list.getChildAt(0));
        host.idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the context menu is Remove.
        clickRow(menu.getListView(), 1);
        host.idle();
        // Confirms the removal with the dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();

        host.waitUntil("the gateway dropped the token", () -> gateway(host, "push").isEmpty(), 40000);
        // One DELETE naming the session and the token.
        assertEquals(1, count(host, "DELETE " + push + "/" + token));
    }
}
