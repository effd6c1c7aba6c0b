/*
 * Tests group chat against the backend and XMPP server, with demo/demo123 as the app user and a
 * second XMPP connection for a fresh guest. The tests cover login before a room, messages both
 * ways, messages kept in ChatDataSource, listening after stop and restart, ChatLoginDialog,
 * failure toasts, and loading rooms after an early leave. ChatSingleton's static INSTANCE holds
 * the app's connection, and closeChat disconnects it and the guest's connection after each test.
 * loggedInRooms, roomIntent and otherJoins set up the scene; rows and toasts read what the user
 * sees.
 */
package com.calnevel.newOnAir;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnevel.newOnAir.object.UserObject;
import com.calnevel.newOnAir.sql.ChatData;
import com.calnevel.newOnAir.sql.ChatDataSource;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Group chat against the stand-in backend and prosody (stubs/start.sh); demo/demo123 is a seed user. */
public class ChatTest extends AppTestBase {
	/**
	 * The guest's own connection, set by otherJoins and disconnected in closeChat.
	 */
	private XMPPConnection other;
	/**
	 * The guest's name, used to match that user's rows in the room list.
	 */
	private String guest;

	@After
	public void closeChat() throws Exception {
		if (other != null) other.disconnect();
		Field f = ChatSingleton.class.getDeclaredField("INSTANCE"); // the app's connection outlives a test
		f.setAccessible(true);
		ChatSingleton chat = (ChatSingleton) f.get(null);
		if (chat != null && chat.getConnection() != null) chat.getConnection().disconnect();
		// Clearing the field leaves no connection for the next test to reuse.
		f.set(null, null);
	}

	@Test
	public void roomNeedsLoginThenOpens() throws Exception {
		ChatActivity rooms = Robolectric.buildActivity(ChatActivity.class).setup().get();
		ListView list = rooms.findViewById(R.id.listRooms);
		// The rooms list loads in the background; two rooms are expected.
		until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertEquals("Movie Talk", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.label)).getText());
		// Logged out, tapping row 1 shows the LoginDialog before any room opens.
		list.performItemClick(null, 1, 1);
		LoginDialog login = (LoginDialog) ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.username)).setText("demo");
		((EditText) login.findViewById(R.id.password)).setText("demo123");
		login.findViewById(R.id.button_login).performClick();
		Intent room = nextStarted(rooms);
		assertEquals(ChatRoomActivity.class.getName(), room.getComponent().getClassName());
		assertEquals("football", room.getStringExtra("url"));
		assertEquals("Football Talk", room.getStringExtra("path"));
		// The room joined is row 1's id "football" at the conference domain.
		assertEquals("football@conference.chat.example", ChatSingleton.getInstance().getMuc().getRoom());
	}

	@Test
	public void roomExchangesMessagesAndKeepsThem() throws Exception {
		Intent intent = roomIntent(0);
		ActivityController<ChatRoomActivity> controller = Robolectric.buildActivity(ChatRoomActivity.class, intent).setup();
		ChatRoomActivity room = controller.get();
		assertEquals("Movie Talk", ((TextView) room.findViewById(R.id.textHeaderGroupDiscussion)).getText());
		// The guest joins with a 12-pixel avatar on its vCard.
		MultiUserChat muc = otherJoins(room, "movies", true);
		muc.sendMessage("Who saw the premiere?");
		ListView list = room.findViewById(R.id.in);
		until(() -> rows(list).contains(guest + ": Who saw the premiere?"));
		ImageView avatar = list.getAdapter().getView(0, null, list).findViewById(R.id.imgAvatar);
		// A width of 12 shows the avatar came from the guest's vCard.
		assertEquals(12, avatar.getDrawable().getIntrinsicWidth()); // the guest's vCard photo

		((EditText) room.findViewById(R.id.edit_text_out)).setText("I did");
		room.findViewById(R.id.button_send).performClick();
		Message got;
		do got = muc.nextMessage(5000); while (got != null && !"I did".equals(got.getBody()));
		// The message came from the room under demo's nickname.
		assertEquals("movies@conference.chat.example/demo", got.getFrom());
		List<String> both = Arrays.asList(guest + ": Who saw the premiere?", "demo: I did");
		until(() -> rows(list).equals(both));

		ChatDataSource db = new ChatDataSource(room);
		db.open();
		// Kept per user and room name, in the order shown: the guest's message first, then demo's.
		List<ChatData> kept = db.getAllEntries("demo", "Movie Talk");
		db.close();
		assertEquals(guest, kept.get(0).getUserName());
		assertEquals("I did", kept.get(1).getMessageBody());
		controller.pause().stop().destroy();
		// A new activity after destroy must show both messages from the kept store.
		ChatRoomActivity again = Robolectric.buildActivity(ChatRoomActivity.class, intent).setup().get();
		assertEquals(both, rows(again.findViewById(R.id.in)));
	}

	@Test
	public void roomStillListensAfterStopAndRestart() throws Exception {
		ActivityController<ChatRoomActivity> controller = Robolectric.buildActivity(ChatRoomActivity.class, roomIntent(1)).setup();
		// A full stop and restart cycle; the message sent afterwards must still reach the list.
		controller.pause().stop().restart().start().resume();
		otherJoins(controller.get(), "football", false).sendMessage("Kick-off!");
		ListView list = controller.get().findViewById(R.id.in);
		until(() -> rows(list).contains(guest + ": Kick-off!"));
	}

	@Test
	public void chatLoginDialogJoinsItsRoom() throws Exception {
		ChatActivity rooms = loggedInRooms();
		// Built directly rather than through a row tap, with its room set by hand.
		ChatLoginDialog dialog = new ChatLoginDialog(rooms);
		dialog.setRoomId("football");
		dialog.setRoomName("Football Talk");
		dialog.show();
		((EditText) dialog.findViewById(R.id.username)).setText("demo");
		((EditText) dialog.findViewById(R.id.password)).setText("demo123");
		dialog.findViewById(R.id.button_login).performClick();
		Intent room = nextStarted(rooms);
		assertEquals(ChatRoomActivity.class.getName(), room.getComponent().getClassName());
		assertEquals("Football Talk", room.getStringExtra("path"));
		// The app's chat connection is logged in as demo with the resource Smack.
		assertEquals("demo@chat.example/Smack", ChatSingleton.getInstance().getConnection().getUser());
		assertEquals("football@conference.chat.example", ChatSingleton.getInstance().getMuc().getRoom());
	}

	/** demo logged in to the app; the rooms screen once its list is there. */
	private ChatActivity loggedInRooms() throws Exception {
		UserSingleton.getInstance().saveRegisterData(RuntimeEnvironment.getApplication(),
				new UserObject("demo", "Demo Viewer", "demo@tvguide.example", "0812345678", "female", "1", ""), "demo123");
		ChatActivity rooms = Robolectric.buildActivity(ChatActivity.class).setup().get();
		ListView list = rooms.findViewById(R.id.listRooms);
		until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		return rooms;
	}

	/** The intent with which the rooms screen opens the room of the row, demo logged in. */
	private Intent roomIntent(int row) throws Exception {
		ChatActivity rooms = loggedInRooms();
		ListView list = rooms.findViewById(R.id.listRooms);
		list.performItemClick(null, row, row);
		return nextStarted(rooms);
	}

	/** A newly registered app user (guest) joins the room on a second connection. */
	private MultiUserChat otherJoins(Context context, String roomId, boolean avatar) throws Exception {
		// nanoTime mod 1000000 keeps the name short, e.g. guest123456.
		String name = guest = "guest" + System.nanoTime() % 1000000;
		UserSingleton.getInstance().postRegister(context,
				new UserObject(name, "Guest", name + "@mail.example", "0811111111", "male", "2", ""), "guestpw").close();
		other = new XMPPConnection(new ConnectionConfiguration("chat.example", 5222));
		other.connect();
		other.login(name, "guestpw");
		if (avatar) {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			// A 12x12 bitmap encoded as PNG becomes the avatar bytes.
			Bitmap.createBitmap(12, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
			VCard card = new VCard();
			card.setAvatar(png.toByteArray());
			card.save(other);
		}
		MultiUserChat muc = new MultiUserChat(other, roomId + "@conference.chat.example");
		// Joins under the guest's name as nickname, which rows then shows as the sender.
		muc.join(name);
		return muc;
	}

	/** Like until, moving the clock too: a dialog shown meanwhile holds the main looper until a frame runs. */
	/** The room's list as the user sees it: "sender: message" per row. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		// A null adapter gives an empty list.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.txtUsername)).getText() + ": "
					+ ((TextView) row.findViewById(R.id.txtChat)).getText());
		}
		return rows;
	}

	/** A chat login that fails after the app's register or login (a name the chat server refuses) is told to the user. */
	@Test
	public void failedChatLoginAfterRegisterOrLoginIsShown() throws Exception {
		// The name contains spaces; the same failure toast is expected after both register and
		// login.
		String name = "new viewer " + System.nanoTime() % 1000000, failed = "Cannot join room: Football Talk";
		ChatActivity rooms = Robolectric.buildActivity(ChatActivity.class).setup().get();
		ListView list = rooms.findViewById(R.id.listRooms);
		until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		list.performItemClick(null, 1, 1);
		// The LoginDialog's register button opens the RegisterDialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.button_register).performClick();
		RegisterDialog reg = (RegisterDialog) ShadowDialog.getLatestDialog();
		String[] typed = { name, "pw1", "New Viewer", "new@viewer.example", "0811", "1234" };
		int[] ids = { R.id.username, R.id.password, R.id.fullname, R.id.email, R.id.phone, R.id.idcard };
		for (int i = 0; i < ids.length; i++) ((EditText) reg.findViewById(ids[i])).setText(typed[i]);
		reg.findViewById(R.id.sex_male).performClick();
		reg.findViewById(R.id.button_register).performClick();
		until(() -> toasts().contains(failed));

		UserSingleton.getInstance().logout(rooms);
		// Dropping the chat connection makes the next login set up chat from nothing.
		closeChat(); // the app anew: no chat connection yet
		list.performItemClick(null, 1, 1);
		LoginDialog login = (LoginDialog) ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.username)).setText(name);
		((EditText) login.findViewById(R.id.password)).setText("pw1");
		login.findViewById(R.id.button_login).performClick();
		// A second copy of the toast shows the login path reports the failure as well.
		until(() -> Collections.frequency(toasts(), failed) == 2);
	}

	/** Leaving the rooms screen before its list came and coming back loads the list. */
	@Test
	public void roomsLoadAfterLeavingBeforeTheyCame() throws Exception {
		// Held tasks keep the rooms download from running until the screen has stopped and come
		// back.
		holdTasks();
		ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class).setup();
		controller.pause().stop().restart().start().resume();
		// Downloads run after the restart, and the list must still appear.
		runHeldTasks();
		ListView list = controller.get().findViewById(R.id.listRooms);
		until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
	}

	/** Texts of the custom toasts (toast_layout) shown so far. */
	private static List<String> toasts() {
		List<String> texts = new ArrayList<String>();
		for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			// Only toasts with a custom view are counted; plain text toasts are skipped.
			if (t.getView() != null) texts.add(((TextView) t.getView().findViewById(R.id.text)).getText().toString());
		}
		return texts;
	}
}
