/*
 * Produces list rows that pair a text label with an icon loaded asynchronously from a URL through
 * the shared Universal Image Loader. The icon size is derived once in the constructor from the
 * screen width relative to 480 pixels. It is appended to thumbnail-service URLs only. Rows are
 * inflated anew on every getView call, and the label and URL lists are read at the same position.
 */
package com.calnevel.newOnAir.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnevel.newOnAir.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ListAdapterWithIcon extends ArrayAdapter {
	private Context context;
	private ArrayList listText;
	private ArrayList listUrlImage;
	private DisplayImageOptions options;
	private ImageLoader nostraLoader;
	private int width, height;
	

	public ListAdapterWithIcon(Context context, ArrayList listText, ArrayList listUrlImage) {
		super(context, R.layout.list_icon, listText);
		this.context = context;
		this.listText = listText;
		this.listUrlImage = listUrlImage;
		
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		final int widthScreen = displayMetrics.widthPixels;
		// Scales a 64-pixel icon to the screen: 720 pixels wide gives 1.5 and 96 pixels, 480 wide
		// gives 64.
		float dens = widthScreen/480f;
		width = Math.round(64 * dens); 
		height = Math.round(64 * dens);
		
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.iconlist)
		.showImageForEmptyUri(R.drawable.iconlist)
		.cacheInMemory()
		.cacheOnDisc()
		.build();
		
		final ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).build();
		nostraLoader = ImageLoader.getInstance();
		nostraLoader.init(config);
	}

	/**
	 * The count comes from the URL list, so listText must have at least as many entries or getView
	 * throws IndexOutOfBoundsException.
	 */
	public int getCount() {
		return listUrlImage.size();
	}

	/**
	 * Always null; callers must read the lists directly.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		String url =(String) listUrlImage.get(position);
		// thumbnail service URLs get the requested size appended
		Pattern p = Pattern.compile("(.*)(timthumb)(.*)");
		Matcher m = p.matcher(url);
		boolean b = m.find();
		if(b){
			url+="&w="+width+"&h="+height;
		}

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// convertView is ignored, so each call inflates a fresh row; attachToRoot false lets the
		// parent's layout parameters apply without adding the row twice.
		View rowView = inflater.inflate(R.layout.list_icon, parent, false);

		// toString accepts any element type, but a null element throws NullPointerException.
		String value = listText.get(position).toString();
		TextView tv = (TextView) rowView.findViewById(R.id.label);		
		tv.setText(value);
		
		ImageView iv = (ImageView) rowView.findViewById(R.id.icon);

		nostraLoader.displayImage(url, iv, options);

		return rowView;
	}

}
