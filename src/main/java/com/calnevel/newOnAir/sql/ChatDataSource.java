/*
 * Keeps each user's chat messages per room in one SQLite table. open must run before createEntry
 * or getAllEntries, since database stays null until then; close closes the helper, and a later
 * open reopens it. A unique key on user, room and hash makes a repeated insert of the same message
 * a no-op. Reads return one user's messages for one room in insertion order.
 */
package com.calnevel.newOnAir.sql;

import java.util.ArrayList;
import java.util.List;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local chat history in SQLite. A message already stored for the same user, room and hash
 * (a room re-sends its history on join) is not stored again.
 */
public class ChatDataSource {
	private static final String TABLE = "chat";
	private static final String[] COLUMNS = { "_id", "user", "room", "hash", "username", "body", "avatar" };

	private final SQLiteOpenHelper helper;
	private SQLiteDatabase database;

	public ChatDataSource(Context context) {
		helper = new SQLiteOpenHelper(context, "chat.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// UNIQUE(user, room, hash) is what lets createEntry ignore duplicates; the same
				// hash in another room or for another user is a new row.
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, user TEXT, "
						+ "room TEXT, hash INTEGER, username TEXT, body TEXT, avatar TEXT, UNIQUE(user, room, hash))");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public void open() {
		// Skips reopening while the database is open, so repeated calls do nothing extra.
		if (database == null || !database.isOpen()) {
			database = helper.getWritableDatabase();
		}
	}

	public void close() {
		helper.close();
	}

	/** Stores the message; the stored row, or null when it was there already. */
	public ChatData createEntry(ChatData data) {
		ContentValues values = new ContentValues();
		values.put("user", data.getUser());
		values.put("room", data.getRoomName());
		values.put("hash", data.getHashCode());
		values.put("username", data.getUserName());
		values.put("body", data.getMessageBody());
		values.put("avatar", data.getAvatar());
		// CONFLICT_IGNORE makes a duplicate return -1 instead of throwing.
		long id = database.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
		if (id == -1) {
			return null;
		}
		data.setId(id);
		return data;
	}

	public List<ChatData> getAllEntries(String user, String roomName) {
		List<ChatData> list = new ArrayList<ChatData>();
		Cursor cursor = database.query(TABLE, COLUMNS, "user = ? AND room = ?",
				new String[] { user, roomName }, null, null, "_id");
		while (cursor.moveToNext()) {
			ChatData data = new ChatData();
			data.setId(cursor.getLong(0));
			data.setUser(cursor.getString(1));
			data.setRoomName(cursor.getString(2));
			data.setHashCode(cursor.getInt(3));
			data.setUserName(cursor.getString(4));
			data.setMessageBody(cursor.getString(5));
			data.setAvatar(cursor.getString(6));
			list.add(data);
		}
		cursor.close();
		return list;
	}
}
