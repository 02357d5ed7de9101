/*
 * Tests the calendar screen opened from recorded playback: it reaches recorded video on one
 * camera, opens CalendarActivity by menu or search key, and sets date and time through the picker
 * dialogs. It then checks the event rows and the playback time that a row tap, Cancel or OK writes
 * back to the settings. The helpers share the current RecordedVideoActivity and CalendarActivity
 * through fields, and every pick waits for the search progress view to be gone before rows are
 * read. playingFrom confirms playback by the timestamp text matching the chosen time to the
 * millisecond.
 */
package com.obtetra.accmobile.library.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obtetra.accmobile.library.AppHost;
import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/** Picking a time or an event for playback (CalendarActivity) from the recorded screen, against the stand-in's eventRec. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarEventsTest
{
    /**
     * A new host per test instance, closed after each test.
     */
    private final AppHost host = new AppHost();
    /**
     * Must match the rows' text exactly: a 12-hour clock with AM/PM and two spaces after the date,
     * in the default locale and time zone.
     */
    private final SimpleDateFormat row = new SimpleDateFormat("yy-MM-dd  h:mm:ss a");
    private RecordedVideoActivity rec;
    private CalendarActivity cal;

    @After
    public void tearDown()
    {
        host.close();
    }

    private void searched()
    {
        // A search counts as finished once the progress view is GONE; rows read earlier may still
        // belong to the previous search.
        host.waitUntil("events", () -> cal.findViewById(R.id.searchProgress).getVisibility() == View.GONE, 10000);
    }

    private List<String> rows()
    {
        ListView list = cal.findViewById(android.R.id.list);
        List<String> shown = new ArrayList<>();
        // An invisible list yields no rows, so the "no events" state reads as an empty list rather
        // than stale rows.
        if (list.getVisibility() != View.VISIBLE) return shown;
        // Each row's view is assumed to be a TextView whose text is the formatted event time.
        for (int i = 0; i < list.getAdapter().getCount(); i++) shown.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        return shown;
    }

    private String title()
    {
        return ((TextView) cal.findViewById(R.id.eventsNearTitle)).getText().toString();
    }

    private void pick(int button, Calendar c)
    {
        cal.findViewById(button).performClick();
        host.idle();
        Dialog d = ShadowDialog.getLatestDialog();
        // The dialog's type decides which fields are set; Calendar months are zero-based like
        // DatePicker's, so the month passes unchanged, and any other dialog fails the
        // TimePickerDialog cast.
        if (d instanceof DatePickerDialog) ((DatePickerDialog) d).getDatePicker().updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        else ((TimePickerDialog) d).updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        searched();
    }

    private void openCalendar(boolean searchKey)
    {
        // The search key and the calendar menu item are the two ways in; both must land on
        // CalendarActivity.
        if (searchKey) rec.onSearchRequested();
        else RecordedPtzStart.select(host, rec, R.id.calendar);
        host.idle();
        // cal is reassigned on each opening, so the helpers always read the current calendar
        // screen.
        cal = host.top(CalendarActivity.class);
        searched();
    }

    private void playingFrom(long time)
    {
        // The progress view must be gone and the timestamp must show the time to the millisecond
        // in 24-hour form, unlike the row format.
        host.waitUntil("frame at the chosen time", () -> rec.findViewById(R.id.recTimestampProgress).getVisibility() == View.GONE
                && ((TextView) rec.findViewById(R.id.recTimestamp)).getText().toString().equals(new SimpleDateFormat("yy-MM-dd  HH:mm:ss.SSS").format(new Date(time))), 20000);
    }

    @Test
    public void eventsNearTheTimeAreListedAndTheChosenOnePlays() throws Exception
    {
        Live1x1Activity live = RecordedPtzStart.fullScreen(host, "cam-lobby-ptz");
        RecordedPtzStart.select(host, live, R.id.recorded);
        rec = host.top(RecordedVideoActivity.class);
        // The playback time stored before the calendar opens is the reference for the initial
        // buttons and the nearby event.
        long stored = MainController.getSettings().getRecordedVideoDateTime().getTime();
        playingFrom(stored);

        // near now the stand-in has one motion start (5 minutes ago); its stop is not listed
        openCalendar(false);
        assertEquals(DateUtils.formatDateTime(cal, stored, DateUtils.FORMAT_SHOW_DATE), ((TextView) cal.findViewById(R.id.buttonDate)).getText().toString());
        assertEquals(DateUtils.formatDateTime(cal, stored, DateUtils.FORMAT_SHOW_TIME), ((TextView) cal.findViewById(R.id.buttonTime)).getText().toString());
        assertTrue(title(), title().startsWith("Events near "));
        List<String> near = rows();
        assertEquals(1, near.size());
        ListView list = cal.findViewById(android.R.id.list);
        // Tapping the only row should close the calendar and return to recorded video.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        host.idle();
        assertTrue(host.top() instanceof RecordedVideoActivity);
        long event = MainController.getSettings().getRecordedVideoDateTime().getTime();
        // The new playback time, formatted like a row, must equal the tapped row's text.
        assertEquals(near.get(0), row.format(new Date(event)));
        // The picked event lies more than 4 minutes before the stored time.
        assertTrue(event < stored - 4 * 60000);
        playingFrom(event);

        // the search key: a day and time with the stand-in's recording start (09:00 UTC on 2024-01-15)
        openCalendar(true);
        Calendar at = new GregorianCalendar();
        // The calendar uses the default zone while the instant is given in UTC, so the expected
        // row is formatted in local time.
        at.setTimeZone(TimeZone.getDefault());
        at.setTimeInMillis(Date.UTC(124, 0, 15, 9, 0, 0));
        pick(R.id.buttonDate, at);
        pick(R.id.buttonTime, at);
        assertEquals(List.of(row.format(at.getTime())), rows());

        // 14 motion starts two minutes apart around 09:00 UTC on 2024-02-01: the 10 around the time are listed
        Calendar burst = new GregorianCalendar();
        burst.setTimeInMillis(Date.UTC(124, 1, 1, 9, 0, 0));
        pick(R.id.buttonDate, burst);
        pick(R.id.buttonTime, burst);
        List<String> ten = new ArrayList<>();
        // The offsets -8, -6, ... 10 minutes give (10 + 8) / 2 + 1 = 10 expected rows, in time
        // order.
        for (int m = -8; m <= 10; m += 2) ten.add(row.format(new Date(burst.getTimeInMillis() + m * 60000L)));
        assertEquals(ten, rows());

        // a day with nothing recorded shows the "no events" text
        Calendar empty = (Calendar) at.clone();
        // One day after the recording start day.
        empty.add(Calendar.DAY_OF_MONTH, 1);
        pick(R.id.buttonDate, empty);
        assertEquals("No events within 15 minutes", title());
        // The list is INVISIBLE, not GONE, when there are no events.
        assertEquals(View.INVISIBLE, cal.findViewById(android.R.id.list).getVisibility());

        // a date before 2007 is ignored, one in the future becomes now
        Calendar old = (Calendar) at.clone();
        old.set(Calendar.YEAR, 2005);
        pick(R.id.buttonDate, old);
        // The date button still shows the previous (empty) day, so the 2005 pick changed nothing.
        assertEquals(DateUtils.formatDateTime(cal, empty.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE), ((TextView) cal.findViewById(R.id.buttonDate)).getText().toString());
        Calendar future = new GregorianCalendar();
        future.add(Calendar.DAY_OF_MONTH, 2);
        pick(R.id.buttonDate, future);
        // A future date is replaced by the controller's current date, near which one event is
        // listed.
        assertEquals(DateUtils.formatDateTime(cal, MainController.getInstance().dateNow().getTime(), DateUtils.FORMAT_SHOW_DATE), ((TextView) cal.findViewById(R.id.buttonDate)).getText().toString());
        assertEquals(1, rows().size());

        // Cancel keeps the time
        cal.findViewById(R.id.buttonCancel).performClick();
        host.idle();
        // Cancel leaves the playback time at the event tapped earlier.
        assertEquals(event, MainController.getSettings().getRecordedVideoDateTime().getTime());

        // back to the recording start; OK plays from there
        openCalendar(false);
        pick(R.id.buttonDate, at);
        pick(R.id.buttonTime, at);
        ListView events = cal.findViewById(android.R.id.list);
        // Waits until the row is laid out as a child, so it can be held and touched after the next
        // search starts.
        host.waitUntil("row shown", () -> events.getChildCount() == 1, 10000);
        View oldRow = events.getChildAt(0);
        // Starts a new search while oldRow still refers to the row from the previous one.
        cal.findViewById(R.id.buttonNow).performClick();
        // while the new search runs, a tap on the old row picks nothing
        long t = SystemClock.uptimeMillis();
        RecordedPtzStart.touch(oldRow, MotionEvent.ACTION_DOWN, t, 0.5f, 0.5f);
        RecordedPtzStart.touch(oldRow, MotionEvent.ACTION_UP, t + 50, 0.5f, 0.5f);
        host.idle();
        // The calendar must still be on top, since the tap on the old row opened nothing.
        assertEquals(cal, host.top());
        searched();
        assertEquals(1, rows().size());
        pick(R.id.buttonDate, at);
        pick(R.id.buttonTime, at);
        cal.findViewById(R.id.buttonOk).performClick();
        host.idle();
        long chosen = MainController.getSettings().getRecordedVideoDateTime().getTime();
        // Compared in whole seconds, so any millisecond difference is ignored.
        assertEquals(at.getTimeInMillis() / 1000, chosen / 1000);
        playingFrom(chosen);
    }
}
