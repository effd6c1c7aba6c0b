/*
 * Turns a show's date, times, location and artist into one calendar event with one reminder,
 * inserted through the platform calendar provider. initiateCalendar first parses the strings into
 * the int fields, then takes one path by SDK level: raw provider URIs before Ice Cream Sandwich,
 * CalendarContract from then on. The six-argument constructor must be used, since with the empty
 * one the strings are null and parsing throws.
 */
package com.calnevel.newOnAir.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;

import java.util.Calendar;

public class SaveEventCalendar extends Activity {

  private String
    date,
    location, 
    startTime, 
    endTime,
    artist;

  private int 
  year,
  month,
  day,
  value;

  private int[] hourMinuteStart = new int[2]; 
  private int[] hourMinuteEnd = new int[2];

  public SaveEventCalendar() {}

  /**
   * differentTime becomes the reminder's minutes value, the lead time before the event starts.
   */
  public SaveEventCalendar(String date, String location, String startTime, String endTime, String artist, int differentTime) {
    this.date = date;
    this.location = location;
    this.startTime = startTime;
    this.endTime = endTime;
    this.artist = artist;
    value = differentTime;
  }

  public void initiateCalendar(Context context) {

    splitingDate(date);
    splittingStartTime(startTime);
    splittingEndTime(endTime);

    /* Below Android SDK 4.0 */
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

      /* URI for new and old version */
      String calendars = "";
      String calendarEvent = ""; 
      String calendarReminder = "";

      // Froyo and later use the com.android.calendar authority, while earlier releases use the
      // calendar one.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
        calendars = "content://com.android.calendar/calendars";
        calendarEvent = "content://com.android.calendar/events"; 
        calendarReminder = "content://com.android.calendar/reminders";
      } else {
        calendars = "content://calendar/calendars";
        calendarEvent = "content://calendar/events"; 
        calendarReminder = "content://calendar/reminders";
      }

      ContentValues event = new ContentValues();
      ContentValues reminder = new ContentValues();

      String CAL_ID = "_id"; 
      int calIdCol = 0; 

      String CAL_NAME = "displayName";
      int calNameCol = 1;

      Cursor cursor =
          context.getContentResolver().query(Uri.parse(calendars),
              new String[] { CAL_ID, CAL_NAME }, "selected=1", null, null);

      String[] calNames = new String[ cursor.getCount()];
      int[] calIds = new int[ cursor.getCount()];

      // Each pass overwrites the same keys, so only the last selected calendar's id reaches the
      // single insert after the loop.
      for ( int i = 0; i < calNames.length; i++) {
        cursor.moveToNext();
        calIds[i] = cursor.getInt(calIdCol);
        calNames[i] = cursor.getString(calNameCol);
        event.put("calendar_id", calIds[i]); 
        event.put("title",artist);
        event.put("description", artist + " Performance");
        event.put("eventLocation",location);
        event.put("transparency",0);
        event.put("eventStatus",1);
        event.put("visibility",3);
        event.put("hasAlarm",1);

        // Calendar months are zero-based, so month text "03" sets month 2, which is March. Setting
        // five fields keeps the current seconds and milliseconds.
        Calendar cal = Calendar.getInstance();   
        cal.set(year, month-1, day, hourMinuteStart[0], hourMinuteStart[1]);
        event.put("dtstart",cal.getTimeInMillis());

        Calendar calE = Calendar.getInstance();  
        calE.set(year, month-1, day, hourMinuteEnd[0], hourMinuteEnd[1]);
        event.put("dtend",calE.getTimeInMillis());
      }

      //saving
      Uri eventsUri =  Uri.parse(calendarEvent);
      // insert returns the new row's Uri, and its last path segment is the event id that links the
      // reminder.
      Uri eventsInsert = context.getContentResolver().insert(eventsUri, event);

      Uri reminders = Uri.parse(calendarReminder);
      reminder.put("event_id", eventsInsert.getLastPathSegment().toString());
      reminder.put("method", 1);
      reminder.put("minutes", value); // reminder time
      context.getContentResolver().insert(reminders, reminder);

      cursor.close();
    } else {/* Android 4.0 ++ */

      ContentValues event = new ContentValues();
      ContentValues reminder = new ContentValues();

      String CAL_ID = "_id";
      int calIdCol = 0;

      String CAL_NAME = "calendar_displayName";

      // This query has no selection, so moveToFirst takes whichever calendar the provider lists
      // first; with no calendars nothing is inserted.
      Cursor cursor =  
          context.getContentResolver()
          .query(CalendarContract.Calendars.CONTENT_URI,
              new String[] { CAL_ID, CAL_NAME }, null, null, null);

      if (cursor.moveToFirst()) {
        String data = cursor.getString(cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)); 
        System.out.println(data);
        event.put("calendar_id", cursor.getInt(calIdCol)); 
        event.put("title",artist);
        event.put("description", artist + " Performance");
        event.put("eventLocation",location);
        // The provider requires a time zone on inserted events, and the device default matches the
        // local Calendar used for dtstart and dtend.
        event.put("eventTimezone", java.util.TimeZone.getDefault().getID());
        event.put("eventStatus",1);
        event.put("hasAlarm",1);

        Calendar cal = Calendar.getInstance();   
        cal.set(year, month-1, day, hourMinuteStart[0], hourMinuteStart[1]);
        event.put("dtstart",cal.getTimeInMillis());

        // For example, start "22:30" and end "01:15" put the end before the start on the same day,
        // so one day is added and the event lasts 2 hours 45 minutes.
        Calendar calE = Calendar.getInstance();  
        calE.set(year, month-1, day, hourMinuteEnd[0], hourMinuteEnd[1]);
        if (calE.before(cal)) calE.add(Calendar.DATE, 1); // a show past midnight ends the next day
        event.put("dtend",calE.getTimeInMillis());


        //saving
        Uri eventsInsert = context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
        reminder.put("event_id", eventsInsert.getLastPathSegment().toString());
        reminder.put("method", 1);
        reminder.put("minutes", value); // reminder time
        context.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, reminder);
      }

      cursor.close();
    } 
  } 

  /**
   * Expects at least two colon-separated numbers, so "21:30" gives 21 and 30. A missing part
   * throws ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException.
   */
  private void splittingEndTime(String endTimeText) {
    String[] splitR = endTimeText.split(":"); 
    hourMinuteEnd[0] = Integer.parseInt(splitR[0]);
    hourMinuteEnd[1] = Integer.parseInt(splitR[1]);
  }

  private void splittingStartTime(String startTimeText) {
    String[] splitR = startTimeText.split(":"); 
    hourMinuteStart[0] = Integer.parseInt(splitR[0]);
    hourMinuteStart[1] = Integer.parseInt(splitR[1]);
  }

  /**
   * Reads year, month and day in that order. The month stays one-based here and is shifted when
   * the Calendar is set.
   */
  private void splitingDate(String dateText) {

    String[] splitDate = dateText.split("-");

    year = Integer.parseInt(splitDate[0]);
    month = Integer.parseInt(splitDate[1]);
    day = Integer.parseInt(splitDate[2]);
  }
}
