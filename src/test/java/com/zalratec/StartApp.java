/*
 * Writes the -Dfeed address to feedPref before building CardsActivity, because onCreate starts
 * loading straight away. It waits for cards, prints each row from a freshly built card view, and
 * gives the thumbnails time to arrive before drawing the whole window to a PNG.
 */
package com.zalratec;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalratec.activity.CardsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Not a test: starts the app at CardsActivity under Robolectric, the host here, with the feed at
 * -Dfeed. Prints each card and draws the screen to target/cards.png.
 * mvn -q test -Dtest=StartApp -Dfeed=http://example.com/rss
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		// Without -Dfeed this stores null, which removes the key, so CardsActivity falls back to
		// RssWidgetProvider.DEFAULT_FEED.
		RuntimeEnvironment.getApplication().getSharedPreferences("readitprefs", 0).edit()
				.putString("feedPref", System.getProperty("feed")).commit();
		CardsActivity activity = Robolectric.buildActivity(CardsActivity.class).setup().get();
		// CardsActivity sets a bare ListView as its content view, so the list is the content
		// frame's only child.
		ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// Gives up after ten seconds even with no cards, in which case the loop below prints
		// nothing.
		TestFeed.waitFor(() -> list.getCount() > 0);
		for (int i = 0; i < list.getCount(); i++) {
			// A null convertView builds a fresh card for each row, whatever the list has laid out
			// on screen.
			View card = list.getAdapter().getView(i, null, list);
			System.out.println(((TextView) card.findViewById(R.id.title)).getText() + " | "
					+ ((TextView) card.findViewById(R.id.author)).getText() + " | "
					+ ((TextView) card.findViewById(R.id.date)).getText());
		}
		// The real sleep gives ImageLoader's threads time to download the thumbnails; the idle
		// afterwards then delivers the results they posted.
		Thread.sleep(2000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View screen = activity.getWindow().getDecorView();
		// Uses the decor view's laid-out size; native graphics mode makes draw produce real
		// pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// A relative path, so the run must start where the target folder exists.
		FileOutputStream out = new FileOutputStream("target/cards.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
