/*
 * Renders chat messages as list rows showing the sender's name, the message body and an avatar.
 * The avatar is decoded from a Base64 string into a Bitmap. Each getView call inflates a new row
 * from the ChatData at that position.
 */
package com.calnevel.newOnAir.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnevel.newOnAir.R;
import com.calnevel.newOnAir.sql.ChatData;

import java.util.List;

public class ListChatAdapter extends ArrayAdapter<Object>{
	private Context context;
	private List<ChatData> mChat;

	public ListChatAdapter(Context cx, List<ChatData> chat) {
		// The superclass receives no objects, so row count and content come only from mChat
		// through the overrides below.
		super(cx,R.layout.list_chat);
		this.context = cx;
		this.mChat = chat;
	}

	public int getCount() {
		return mChat.size();
	}

	public Object getItem(int position) {
	
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.list_chat, parent, false);

		String username = mChat.get(position).getUserName();
		String avatarUser = mChat.get(position).getAvatar();
		Bitmap img=StringToBitMap(avatarUser);
		
		TextView tv = (TextView) rowView.findViewById(R.id.txtChat);
		tv.setText(mChat.get(position).getMessageBody());
		
		TextView uv = (TextView) rowView.findViewById(R.id.txtUsername);
		uv.setText(username);
		ImageView iv = (ImageView) rowView.findViewById(R.id.imgAvatar);
		// Padding is in raw pixels and is not scaled by screen density.
		iv.setPadding(15, 0, 5, 5);
		// A decoded avatar is shown; if decoding gave null and the username is null or blank, the
		// icon is made visible with whatever the layout supplies.
		if (img!=null){
			iv.setImageBitmap(img);
		}else if(username==null||username.trim().equals("")){
			
			iv.setVisibility(View.VISIBLE);
			
		}

		return rowView;
	}

    /**
     * Returns null if decoding throws, for example on malformed Base64. BitmapFactory also returns
     * null when the bytes are not a decodable image, so callers get null in both cases.
     */
    public Bitmap StringToBitMap(String encodedString) {
    	Bitmap bitmap;
    	try{
	    byte[] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);
	    bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
    }catch(Exception e){
    	e.getMessage();
    	return null;
    }
    return bitmap;
    
    }
}
