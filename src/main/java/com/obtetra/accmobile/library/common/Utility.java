/*
 * Static helpers for setting a view background across Android versions, printing ISO-8601
 * timestamps as local medium-style times, and reading string resources. mediumTimeFromTimeStamp
 * relies on parseDateTime, which tries two ISO formats in UTC. getResourceString depends on the
 * MainController singleton for its context.
 */
package com.obtetra.accmobile.library.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import com.obtetra.accmobile.library.MainController;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class Utility {

    // Use this select the correct method for setting the background drawable
    @SuppressLint("NewApi") //Build.VERSION.SDK_... lint is not smart enough to understand that Build.VERSION.SDK_INT > 16 can run BackgroundDrawable
    public static void setBackgroundDrawableWithRespectToAndroidVersion(View view, Drawable backgroundDrawable) {

        // Below API 16 (Jelly Bean) only setBackgroundDrawable exists; from 16 on, setBackground
        // is used instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
            view.setBackgroundDrawable(backgroundDrawable);
        } else {
            view.setBackground(backgroundDrawable);
        }
    }

    public static String mediumTimeFromTimeStamp( String dateStr )
    {
        // The parsed instant, read as UTC, is shifted to the device's default zone before
        // printing, so the printed clock time follows the device zone.
        DateTime dt = parseDateTime(dateStr).toDateTime(DateTimeZone.getDefault());
        // The medium time style and the device's default locale decide the printed form, such as
        // whether seconds and a 12- or 24-hour clock appear.
        DateTimeFormatter fmt = DateTimeFormat.mediumTime().withLocale(Locale.getDefault());

        return fmt.print(dt);
    }

    public static DateTime parseDateTime(String dateStr)
    {
        DateTime dateTime = null;
        DateTimeFormatter fmtWithMilli = ISODateTimeFormat.dateTime();
        DateTimeFormatter fmtNoMilli = ISODateTimeFormat.dateTimeNoMillis();

        try
        {
            // A timestamp with fractional seconds matches this first format; one without them
            // throws here and is retried with the no-millis format.
            dateTime = fmtWithMilli.withZoneUTC().parseDateTime(dateStr);
        }
        catch (IllegalArgumentException e)
        {
            try
            {
                dateTime = fmtNoMilli.withZoneUTC().parseDateTime(dateStr);
            }
            catch (IllegalArgumentException ex)
            {
                // When both formats reject the string, the stack trace is printed and null is
                // returned.
                ex.printStackTrace();
            }
        }
        return dateTime;
    }

    public static String getResourceString(int id) {
        // Requires the MainController singleton to be available with an application context.
        Context context = MainController.getInstance().getApplicationContext();
        return context.getResources().getString( id );
    }
}
