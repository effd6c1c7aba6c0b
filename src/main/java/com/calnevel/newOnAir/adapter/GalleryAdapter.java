/*
 * Supplies gallery cells built from a list of image base URLs, each cell a framed ImageView whose
 * picture is fetched asynchronously by the shared Universal Image Loader. The constructor fixes
 * the cell size and display options and initialises the loader singleton. getView appends size
 * parameters to the URL, inflates and sizes a cell only when no recycled view is offered, and
 * keeps the cell's views in a ViewHolder tag for reuse. getItemWidth and getItemHeight report the
 * stored size scaled by density.
 */
package com.calnevel.newOnAir.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calnevel.newOnAir.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

public class GalleryAdapter extends BaseAdapter{

	private ImageLoader nostraLoader;
	private final Context context;
	private ArrayList<String> listImageUrl;
	private DisplayImageOptions options;
	/**
	 * Used unscaled as pixel sizes for the ImageView and in the URL; only getItemWidth and
	 * getItemHeight multiply them by density.
	 */
	private int width,height;
	private final float density;
	public class ViewHolder {
        public ImageView imageItem;
        public RelativeLayout areaImage;
    }

	public GalleryAdapter(Context c, ArrayList<String> listImageUrl, int ITEM_WIDTH, int ITEM_HEIGHT, float d) {
		this.context = c;
		this.listImageUrl = listImageUrl;
		this.width =ITEM_WIDTH;
		this.height=ITEM_HEIGHT;
		this.density=d;
		 // Both the placeholder during loading and the image for an empty URI are the transparent
		 // drawable, and results are cached in memory and on disc.
		 options = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.transparent)
			.showImageForEmptyUri(R.drawable.transparent)
			.cacheInMemory()
			.cacheOnDisc()
			.build();
		 
		 final ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).build();
		 // getInstance returns a process-wide singleton, so every adapter that calls init here
		 // shares one loader.
		 nostraLoader = ImageLoader.getInstance();
		 nostraLoader.init(config);
	}


	public int getCount() {
		return listImageUrl.size();
	}


	/**
	 * Returns the position as a boxed Integer, not the URL.
	 */
	public Object getItem(int position) {
		return position;
	}


	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView = convertView;
		// For width 200 and height 150 the suffix is "&w=200&h=150&s=med"; the leading ampersand
		// assumes each stored URL already carries a query string.
		final String url = listImageUrl.get(position)+"&w="+width+"&h="+height+"&s=med";
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.gallery_adapter_item, null);
			// configure view holder
			final ViewHolder viewHolder = new ViewHolder();
			viewHolder.imageItem = (ImageView) rowView.findViewById(R.id.iv);
			viewHolder.areaImage = (RelativeLayout) rowView.findViewById(R.id.areaimage);
			viewHolder.imageItem.getLayoutParams().height = height;
	        viewHolder.imageItem.getLayoutParams().width = width;
			nostraLoader.displayImage(url, viewHolder.imageItem, options);
			
			// With density 1.5 both values are 15, so the framed area is width+30 by height+30 and
			// the image sits inside a 15-pixel padding on each side.
			int marsize = Math.round(10 * density);
			int padsize = Math.round(10 * density);
			viewHolder.areaImage.getLayoutParams().width = width + (marsize*2);
			viewHolder.areaImage.getLayoutParams().height = height + (marsize*2);			
			viewHolder.areaImage.setPadding(marsize, padsize, marsize, padsize);
			viewHolder.areaImage.setBackgroundResource(R.drawable.gallery_frame);
			rowView.setTag(viewHolder);
		}
		// A recycled view already carries its holder, and reloading into its ImageView replaces
		// the previous item's picture.
		final ViewHolder holder = (ViewHolder) rowView.getTag();
		nostraLoader.displayImage(url, holder.imageItem, options);
		return rowView;
	}
	
	public int getItemWidth() {
		// The cast truncates: width 100 at density 1.33 gives 133.
		return (int) (width * density);
	}
	
	public int getItemHeight() {
		return (int) (height * density);
	}
	

}
