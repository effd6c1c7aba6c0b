/*
 * Launches the app at SplashActivity with a calendar content provider registered, follows the
 * splash to the home screen it starts, and waits until every gallery image has loaded at its
 * laid-out width. It then prints a text summary of the home screen and asserts nothing. The
 * summary lists each gallery image's url, caption and size, the six buttons' labels and the first
 * menu item. The urls and captions are read from private lists by reflection, so renaming those
 * fields breaks it.
 */
package com.calnevel.newOnAir;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.List;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.Menu;
import android.widget.Adapter;
import android.widget.Gallery;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import com.calnevel.standin.CalendarProviderStandIn;

/**
 * The README's start command: starts the app at its launcher, SplashActivity, against the backend in
 * stubs/, and prints what the home screen shows once it is there. Not a test of the suite.
 */
public class AppStart extends AppTestBase {
	@Test
	public void start() throws Exception {
		// The device's calendar, which the reminder writes to.
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
		// nextStarted waits for the splash to start its next screen, and launch builds that
		// intent's activity through setup, so home is already resumed here.
		HomeActivity home = launch(nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get()));
		Gallery gallery = (Gallery) home.findViewById(R.id.gallery);
		Adapter adapter = gallery.getAdapter();
		List<String> urls = ReflectionHelpers.getField(adapter, "listImageUrl");
		List<String> captions = ReflectionHelpers.getField(home, "highlightTitle");
		// Each ImageView is taken once, with no convertView, and the wait below polls these same
		// views for their images.
		ImageView[] images = new ImageView[adapter.getCount()];
		for (int i = 0; i < images.length; i++) {
			images[i] = (ImageView) adapter.getView(i, null, gallery).findViewById(R.id.iv);
		}
		// Each poll idles the looper another 100 ms on top of until's own 20 ms step. An image
		// counts as loaded only when it holds a BitmapDrawable whose bitmap width equals the
		// view's layout width, so a drawable of any other width keeps the wait going.
		until(() -> { // the gallery images arrive from the backend
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			for (ImageView image : images) {
				if (!(image.getDrawable() instanceof BitmapDrawable)
						|| ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() != image.getLayoutParams().width) return false;
			}
			return true;
		});

		StringBuilder out = new StringBuilder("\n=== " + home.getClass().getSimpleName() + " ===\n");
		out.append("Gallery: ").append(adapter.getCount()).append(" images, selected ")
				.append(gallery.getSelectedItemPosition() + 1).append("\n");
		for (int i = 0; i < images.length; i++) {
			Bitmap bitmap = ((BitmapDrawable) images[i].getDrawable()).getBitmap();
			out.append(String.format("  %d. %s  \"%s\"  (%dx%d image)%n", i + 1, urls.get(i), captions.get(i),
					bitmap.getWidth(), bitmap.getHeight()));
		}
		out.append("Buttons:");
		for (int id : new int[] { R.id.buttonWatchingNow, R.id.buttonHighlight, R.id.buttonSchedule,
				R.id.buttonWatchWin, R.id.buttonGroupDiscussion, R.id.buttonSpecialPromo }) {
			CharSequence label = home.findViewById(id).getContentDescription();
			// A button with no content description is shown by its resource entry name instead.
			out.append("  [").append(label != null ? label : home.getResources().getResourceEntryName(id)).append("]");
		}
		Menu menu = shadowOf(home).getOptionsMenu();
		// getOptionsMenu is null while no options menu exists, and "-" is printed then.
		out.append("\nMenu: ").append(menu != null ? menu.getItem(0).getTitle() : "-").append("\n");
		System.out.println(out);
	}
}
