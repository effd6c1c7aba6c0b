/*
 * Runs one group chat room over the XMPP connection held by ChatSingleton. onCreate loads the
 * messages stored for this user and room, wires the send button to the singleton's MultiUserChat
 * and registers a listener for group chat messages. Each incoming message with a body and a sender
 * is stored with the sender's avatar, added to the list on the main thread, and the list is
 * redrawn. onStop removes the listener and onStart adds it back.
 */
package com.calnevel.newOnAir;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.calnevel.newOnAir.adapter.ListChatAdapter;
import com.calnevel.newOnAir.sql.ChatData;
import com.calnevel.newOnAir.sql.ChatDataSource;

import java.util.List;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.VCard;

public class ChatRoomActivity extends Activity {
    private ChatSingleton cs;
    private Context context;
    private XMPPConnection connection;
    private MultiUserChat muc;
    private String userName,roomName;
    private PacketListener packetListener;
    
	private ListView mList;
    private EditText mSendText;
    
    private ChatDataSource mDataSource;
    private List<ChatData> mChat;
    
    private Handler mHandler = new Handler();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
        	setContentView(R.layout.chat_room_layout);
        	context=this;
        	SmackAndroid.init(context);
        
        	cs = ChatSingleton.getInstance();
        	cs.setConnection();
        	connection=cs.getConnection();
        	
        	// Without a live connection only a toast is shown, and the fields below stay null.
        	if(connection!=null&&connection.isConnected()){
        	
			    Intent intent = getIntent();
		  
			    String path="";
		  
			    if (intent != null) {
					path = intent.getStringExtra("path");
			    }
			    
			    if (path.trim().equals("")) {
					path = "General Discussion";
			    }		    
		  
			    userName = cs.getCurrentUserName();
			    roomName = path;
			    
			    Log.v("CHAT","userName: "+userName+" roomName: "+roomName);
			    
			    mDataSource = new ChatDataSource(context);
		        mDataSource.open();
			    
			    // Stored messages are kept per user and room, so the list starts with the history
			    // for this pair.
			    mChat=mDataSource.getAllEntries(userName, roomName);
			
			    muc = cs.getMuc();
			
			    TextView screenName=(TextView)findViewById(R.id.textHeaderGroupDiscussion);
			    screenName.setText(path);	
			    
			    mSendText=(EditText)findViewById(R.id.edit_text_out);
			    mList=(ListView)findViewById(R.id.in);
			    
			    setListAdapter();
		
			    final Button btn=(Button)findViewById(R.id.button_send);
			    btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
					    String msgText = mSendText.getText().toString();
		
					    try {
							// Sent text is not added to the list here; only messages that reach
							// the listener are stored and shown. The field is cleared even when
							// sending throws.
							muc.sendMessage(msgText);
					    } catch (XMPPException e) {
				    		e.printStackTrace();
				    	}
					    mSendText.setText("");
				    }
				});
		
				PacketFilter filter = new MessageTypeFilter(Message.Type.groupchat);
				
				packetListener = new PacketListener() {
			    	@Override		
				    public void processPacket(Packet packet) {
		
						Message message = (Message) packet;
		
						if (message.getBody()!=null) {
		   					
		   					// In a group chat the resource part of the from address is the
		   					// sender's nickname in the room.
		   					String fromName = StringUtils.parseResource(message.getFrom());
		
		   					VCard vCard = new VCard();
							
				            try {
				            	// A failed vCard lookup is only printed, and the message is still
				            	// stored.
				            	vCard.load(connection, fromName + "@chat.example");
				            } catch (XMPPException e) {
								e.printStackTrace();
							}
				            
				            byte[] avatarBytes = vCard.getAvatar();
		   					
		   					String encodedImage = "";
		   					
		   					// A message with no sender name is not stored, but it still triggers
		   					// the redraw below.
		   					if(fromName==null||fromName.trim().equals("")){
		   					}else{
		   						if (avatarBytes!=null) {
		   							encodedImage = Base64.encodeToString(avatarBytes,Base64.DEFAULT);
		   						}
		   					
		   						ChatData d = new ChatData();
			   					d.setUser(userName);
			   					d.setRoomName(roomName);
			   					d.setHashCode(message.hashCode());
			   					d.setUserName(fromName);
			   					d.setMessageBody(message.getBody());
			   					d.setAvatar(encodedImage);
			   					
			   					// A null from createEntry means nothing is added to the shown
			   					// list.
			   					final ChatData newChat=mDataSource.createEntry(d);
			   					
			   					if(newChat!=null){
				   					mHandler.post(new Runnable() {
				   						public void run() {
				   							mChat.add(newChat); // the shown list changes on the main thread only
				   						}
				   					});
			   					}
		   					}
			   				
		   					// The listener runs on the connection's thread, so the adapter is
		   					// rebuilt through the main-thread handler, after the add posted above.
		   					mHandler.post(new Runnable() {
						   		public void run() {
							    	setListAdapter();
							    }
						     });
						}
					}
				};
		
				connection.addPacketListener(packetListener, filter);
			}else{
				makeToast("Not Connected to server");
			}
        } catch(Exception e){
        	e.printStackTrace();
        }
    }
    
    private void setListAdapter(){
    	try{
    		ListChatAdapter adapter = new ListChatAdapter(this,mChat); 
        	mList.setAdapter(adapter);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    private void makeToast(String s) {
		Toast.makeText(context, s,Toast.LENGTH_SHORT).show(); 
    }
    
	public void onStart() {
		super.onStart();
		// This runs only once onCreate has registered a listener, and it puts back the one removed
		// in onStop.
		if(packetListener!=null) connection.addPacketListener(packetListener, new MessageTypeFilter(Message.Type.groupchat));
		EasyTracker.getInstance().activityStart(this);
	}

	protected void onStop() {
		if(mDataSource!=null) mDataSource.close();
		// Messages that arrive while the activity is stopped reach no listener, so they are not
		// stored.
		if(connection!=null) connection.removePacketListener(packetListener);
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
		
	}
	
	protected void onResume() {
	    if(mDataSource!=null) mDataSource.open();
	    super.onResume();
	}

	protected void onPause() {
		if(mDataSource!=null) mDataSource.close();
	    super.onPause();
	}   
}
