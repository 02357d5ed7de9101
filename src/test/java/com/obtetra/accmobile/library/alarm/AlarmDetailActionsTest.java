/*
 * Drives the detail of Front door forced through assign, unassign, acknowledge and purge. After
 * each reply it checks the state text, its background colour and which buttons are enabled, then
 * compares the bodies the gateway recorded for that alarm. It then goes back to the list, opens
 * Gate access request and answers its three-button dialog, first with Cancel and then with Deny.
 * assertState and assertButtons hold the repeated checks.
 */
package com.obtetra.accmobile.library.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.obtetra.accmobile.library.AppHost;
import com.obtetra.accmobile.library.R;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job 3, the detail's actions: Assign, Unassign, Acknowledge (with a note) and Purge (with a note) are posted, the
 * new state comes back and shows with its colour and the buttons it allows; a grant/deny alarm asks Grant, Deny or
 * Cancel, and Cancel posts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmDetailActionsTest
{
    private final AppHost host = new AppHost();

    @After
    public void tearDown()
    {
        host.close();
    }

    @Test
    public void actionsArePostedAndTheNewStateShows() throws Exception
    {
        // Group 1 of the list is Front door forced, the alarm every posted note below names.
        AlarmListingActivity screen = AlarmDetailTest.openDetail(host, 1);
        TextView state = screen.findViewById(R.id.alarm_detail_textview_alarmstate);
        Button ack = screen.findViewById(R.id.alarm_detail_button_ack);
        Button assign = screen.findViewById(R.id.alarm_detail_button_assign);
        Button purge = screen.findViewById(R.id.alarm_detail_button_purge);
        assertState(state, "Active", R.color.alarm_state_view_active);
        // In the Active state acknowledge and assign are allowed, but purge is not.
        assertButtons(ack, assign, purge, true, true, false);
        assertEquals("Assign", assign.getText().toString());

        assign.performClick();
        // This is checked right after the click and before the host runs the request, so all three
        // buttons are disabled while the post is pending.
        assertButtons(ack, assign, purge, false, false, false);
        host.waitUntil("assigned", () -> state.getText().toString().equals("Assigned"), 20000);
        assertState(state, "Assigned", R.color.alarm_state_view_assign_self);
        assertButtons(ack, assign, purge, true, true, false);
        // Once the alarm is assigned to self, the same button offers Unassign.
        assertEquals("Unassign", assign.getText().toString());
        assign.performClick();
        host.waitUntil("active again", () -> state.getText().toString().equals("Active"), 20000);
        assertEquals("Assign", assign.getText().toString());
        ack.performClick();
        host.waitUntil("acknowledged", () -> state.getText().toString().equals("Acknowledged"), 20000);
        assertState(state, "Acknowledged", R.color.alarm_state_view_ack);
        // Once acknowledged, purge is the only action left.
        assertButtons(ack, assign, purge, false, false, true);
        purge.performClick();
        host.waitUntil("purged", () -> state.getText().toString().equals("Purged"), 20000);
        assertState(state, "Purged", R.color.alarm_state_view_purged);
        // Once purged, no action is allowed.
        assertButtons(ack, assign, purge, false, false, false);
        // The gateway keeps each posted body in order. Ack and purge carry a note built from the
        // alarm's title, ack also carries normal permission, and the list ends with an ok entry.
        assertEquals(List.of("{\"action\":\"assign\"}", "{\"action\":\"unassign\"}",
                "{\"action\":\"ack\",\"param\":{\"note\":\"Alarm Front door forced was acknowledged from the mobile app.\",\"permission\":\"normal\"}}",
                "{\"action\":\"purge\",\"param\":{\"note\":\"Alarm Front door forced was purged from the mobile app.\"}}", "ok"),
                host.gateway("alarm alm-door-forced updates"));

        host.back();
        ExpandableListView list = screen.findViewById(R.id.alarm_listview);
        // Back on the list, child 0 is group 0's row, the alarm that takes the grant or deny path.
        assertEquals("Gate access request", ((TextView) list.getChildAt(0).findViewById(R.id.alarm_title)).getText().toString());
        list.performItemClick(list.getChildAt(0), 0, 0);
        host.idle();
        assertEquals("Gate access request", screen.getTitle().toString());
        TextView gateState = screen.findViewById(R.id.alarm_detail_textview_alarmstate);
        Button gateAck = screen.findViewById(R.id.alarm_detail_button_ack);
        gateAck.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Grant or deny access for this alarm?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // In this dialog the positive button is Cancel, while Deny and Grant sit on the neutral
        // and negative buttons.
        assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(1000);
        // After 1000 of host time the state is unchanged and the gateway holds only its ok entry,
        // so Cancel sent nothing.
        assertEquals("Active", gateState.getText().toString());
        assertEquals(List.of("ok"), host.gateway("alarm alm-gate-access updates"));

        gateAck.performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Deny", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertEquals("Grant", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        host.waitUntil("acknowledged", () -> gateState.getText().toString().equals("Acknowledged"), 20000);
        // Deny posts an acknowledgement whose permission is deny, not the normal permission used
        // for the first alarm.
        assertTrue(host.gateway("alarm alm-gate-access updates").get(0).contains("\"permission\":\"deny\""));
    }

    /**
     * Resolves the colour resource through the view's resources; the cast requires the background
     * to be a plain ColorDrawable.
     */
    private static void assertState(TextView state, String text, int backgroundColor)
    {
        assertEquals(text, state.getText().toString());
        assertEquals(state.getResources().getColor(backgroundColor), ((ColorDrawable) state.getBackground()).getColor());
    }

    /**
     * The expected enabled flags come in the order ack, assign, purge.
     */
    private static void assertButtons(Button ack, Button assign, Button purge, boolean ackOn, boolean assignOn, boolean purgeOn)
    {
        assertEquals(ackOn, ack.isEnabled());
        assertEquals(assignOn, assign.isEnabled());
        assertEquals(purgeOn, purge.isEnabled());
    }
}
