/*
 * Unlike the platform calendar provider, update and delete throw UnsupportedOperationException and
 * getType always returns null. Data lives only as long as this in-memory database.
 */
package com.calnevel.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for the device's calendar content provider (CalendarContract's authority), which the JVM
 * host lacks. Registered by whoever runs the app (the tests); it keeps, in an in-memory SQLite
 * database, one calendar and the events and reminders that util.SaveEventCalendar inserts, so they
 * can be read back. Only the tables and columns that SaveEventCalendar uses are there.
 */
public class CalendarProviderStandIn extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT)");
		db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT,"
				+ " eventLocation TEXT, eventTimezone TEXT, eventStatus INTEGER, hasAlarm INTEGER, dtstart INTEGER, dtend INTEGER)");
		db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, method INTEGER, minutes INTEGER)");
		db.execSQL("INSERT INTO calendars (calendar_displayName) VALUES ('Phone')");
		return true;
	}

	/** The table is the first path segment: calendars, events or reminders. */
	private String table(Uri uri) {
		return uri.getPathSegments().get(0);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insert(table(uri), null, values);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("SaveEventCalendar updates nothing");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("SaveEventCalendar deletes nothing");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
