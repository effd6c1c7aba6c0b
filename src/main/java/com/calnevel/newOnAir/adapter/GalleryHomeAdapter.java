/*
 * Builds the home screen's header gallery cells. Each cell is a framed ImageView filled
 * asynchronously by the shared Universal Image Loader from a base URL plus size parameters. The
 * constructor fixes sizes and display options and initialises the loader singleton. getView
 * inflates and sizes a cell only when no recycled view is given, blanks its image, and stores a
 * ViewHolder in the tag for later reuse.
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

public class GalleryHomeAdapter extends BaseAdapter {
	/**
	 * Public, and the same singleton instance that ImageLoader.getInstance() hands to the other
	 * adapters.
	 */
	public ImageLoader nostraLoader;
	private final Context context;
	private ArrayList<String> listImageUrl;
	private DisplayImageOptions options;
	private int width, height;
	private float density;

	public class ViewHolder {
		public ImageView imageItem;
		public RelativeLayout areaImage;
	}

	public GalleryHomeAdapter(Context c, ArrayList<String> listImageUrl, int w, int h, float d) {
		this.context = c;
		this.listImageUrl = listImageUrl;
		this.width = w;
		this.height = h;
		this.density = d;
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.transparent)
				.showImageForEmptyUri(R.drawable.transparent).cacheInMemory()
				.cacheOnDisc().build();

		final ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context).build();
		nostraLoader = ImageLoader.getInstance();
		nostraLoader.init(config);
	}

	public int getCount() {
		return listImageUrl.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// Requests the "small" variant, e.g. "&w=300&h=120&s=small" for a 300 by 120 cell; the
		// stored URL needs an existing query string for the ampersand to join correctly.
		final String url = listImageUrl.get(position) + "&w=" + width + "&h="
				+ height + "&s=small";
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.gallery_adapter_item, null);
			// configure view holder
			final ViewHolder viewHolder = new ViewHolder();
			viewHolder.imageItem = (ImageView) rowView.findViewById(R.id.iv);
			viewHolder.areaImage = (RelativeLayout) rowView.findViewById(R.id.areaimage);
			viewHolder.imageItem.getLayoutParams().height = height;
			viewHolder.imageItem.getLayoutParams().width = width;
			// Clears the new cell to transparent so nothing shows before the asynchronous load
			// completes.
			viewHolder.imageItem.setImageResource(android.R.color.transparent);
			nostraLoader.displayImage(url, viewHolder.imageItem, options);
			// Horizontal and vertical insets differ: at density 2 the margin is 46 and the padding
			// 18, so the framed area is width+92 by height+36.
			int marsize = Math.round(23 * density);
			int padsize = Math.round(9 * density);
			viewHolder.areaImage.getLayoutParams().width = width + (marsize * 2);
			viewHolder.areaImage.getLayoutParams().height = height + (padsize * 2);
			viewHolder.areaImage.setPadding(marsize, padsize, marsize, padsize);
			viewHolder.areaImage.setBackgroundResource(R.drawable.header_frame_home);
			rowView.setTag(viewHolder);
		}
		// Every path reaches here with a tagged view, since fresh views get their holder set just
		// above.
		final ViewHolder holder = (ViewHolder) rowView.getTag();
		nostraLoader.displayImage(url, holder.imageItem, options);
		return rowView;
	}
}
