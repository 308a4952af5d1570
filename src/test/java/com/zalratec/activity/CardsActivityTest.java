/*
 * Runs CardsActivity under Robolectric against feeds served by TestFeed and against the
 * saved-article database. start writes feedPref before building the activity, because onCreate
 * loads at once, and TestFeed.waitFor then pumps the main looper until the feed thread's cards
 * arrive. The tests cover card contents and thumbnails, tapping a card, a dead feed's toast,
 * getRssItems and imageUrl called directly, the card layout preferences, the saved list and its
 * reload after a removal, a recycled card view's thumbnail, and the settings round trip.
 */
package com.zalratec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalratec.R;
import com.zalratec.RssCard;
import com.zalratec.RssItem;
import com.zalratec.TestFeed;
import com.zalratec.fragment.RssItemDisplayerFragment;
import com.zalratec.saved.SavedArticle;
import com.zalratec.saved.SavedDBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CardsActivityTest {
	private Application app = RuntimeEnvironment.getApplication();
	private SharedPreferences prefs = app.getSharedPreferences("readitprefs", 0);

	@Before
	public void utc() {
		// Card dates are compared as text, so the zone is fixed; for example, new Date(0) must
		// read "Thu, 01 Jan 1970 00:00:00 +0000".
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

	private CardsActivity start(String feed) {
		prefs.edit().putString("feedPref", feed).commit();
		return Robolectric.buildActivity(CardsActivity.class).setup().get();
	}

	private ListView list(CardsActivity activity) {
		// The activity's ListView is the content frame's only child.
		return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private String text(View card, int id) {
		return ((TextView) card.findViewById(id)).getText().toString();
	}

	@Test
	public void feedShowsOneCardPerItemWithThumbnailAndOpensTheTappedOne() throws Exception {
		CardsActivity activity = start(TestFeed.serve(TestFeed.RSS));
		ListView list = list(activity);
		TestFeed.waitFor(() -> list.getCount() == 2);
		assertEquals(2, list.getCount());
		View card = list.getAdapter().getView(0, null, list);
		assertEquals("First", text(card, R.id.title));
		assertEquals("Ann", text(card, R.id.author));
		// The feed's pubDate passes through parseDate and formatDate, which in UTC reproduce the
		// feed's own text.
		assertEquals("Mon, 02 Jan 2012 15:04:05 +0000", text(card, R.id.date));
		ImageView image = (ImageView) card.findViewById(R.id.imageView);
		// The first item's image is the test server's /image.png, fetched on ImageLoader's
		// threads, so the test waits for the drawable.
		TestFeed.waitFor(() -> image.getDrawable() != null);
		assertNotNull(image.getDrawable());
		assertEquals(View.VISIBLE, image.getVisibility());
		// The second item's description has neither an image nor a video, so imageUrl is null and
		// its thumbnail view is gone.
		assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.imageView).getVisibility());

		// Passes position 1 with the first card's view. The opened item follows the position, not
		// the view, so it is Second.
		list.performItemClick(card, 1, 0);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(RssItemDisplayerFragmentActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("Second", ((RssItem) opened.getParcelableExtra("item")).getTitle());
	}

	@Test
	public void deadFeedShowsNoCardAndSaysSo() throws Exception {
		CardsActivity activity = start(TestFeed.DEAD);
		TestFeed.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(app.getString(R.string.feed_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(0, list(activity).getCount());
	}

	@Test
	public void getRssItemsReadsAuthorsAndDatesAndRefusesABadFeed() throws Exception {
		ArrayList<RssItem> items = CardsActivity.getRssItems(TestFeed.serve(TestFeed.RSS));
		assertEquals(2, items.size());
		assertEquals("Ann", items.get(0).getAuthor());
		assertEquals("Bob", items.get(1).getAuthor());
		// "Tue, 03 Jan 2012 09:30:00 +0000" in epoch milliseconds: 2012-01-03 is 1325548800
		// seconds, plus 9.5 hours (34200 s) gives 1325583000, times 1000.
		assertEquals(1325583000000L, items.get(1).getPubDate().getTime());
		assertEquals("http://example.com/second", items.get(1).getLink());
		// The unclosed title makes the parser throw, so the whole result is null rather than an
		// empty or partial list.
		assertNull(CardsActivity.getRssItems(TestFeed.serve("<rss><channel><item><title>Cut</item></channel></rss>")));
	}

	@Test
	public void imageUrlIsTheFirstImageElseVideoElseNone() {
		// The first of two images wins, even when another attribute comes before src.
		assertEquals("http://x/a.jpg", CardsActivity.imageUrl("<p><img alt=\"a\" src=\"http://x/a.jpg\"><img src=\"http://x/b.jpg\">"));
		assertEquals("video", CardsActivity.imageUrl("<iframe width=\"5\" src=\"http://www.youtube.com/embed/x\"></iframe>"));
		assertEquals("video", CardsActivity.imageUrl("<iframe src=\"http://player.vimeo.com/video/1\"></iframe>"));
		// Plain text mentioning youtube, without an embed or iframe tag, is not a video.
		assertNull(CardsActivity.imageUrl("<p>a youtube link</p>"));
	}

	@Test
	public void cardLayoutFollowsThumbnailAndDarkPreferences() {
		prefs.edit().putString("thumbnailPref", "small").commit();
		View small = new RssCard("T", "A", "D").getCardContent(app, null, null, null, null);
		// A small thumbnail is 75dp wide, turned into pixels by the display density; the small
		// layout has no contentLayout.
		assertEquals(Math.round(75 * app.getResources().getDisplayMetrics().density),
				small.findViewById(R.id.imageView).getLayoutParams().width);
		assertNull(small.findViewById(R.id.contentLayout));

		// "TRUE" checks that darkPref is read without regard to letter case.
		prefs.edit().putString("thumbnailPref", "modern").putString("darkPref", "TRUE").commit();
		View modern = new RssCard("T", "A", "D").getCardContent(app, null, null, null, null);
		assertEquals(Color.WHITE, ((TextView) modern.findViewById(R.id.title)).getCurrentTextColor());
		// In the dark modern layout the title is white on a 0xFF444444 panel.
		assertEquals(0xFF444444, ((ColorDrawable) modern.findViewById(R.id.contentLayout).getBackground()).getColor());
	}

	@Test
	public void savedListShowsSavedArticlesAndReloadsWhenOneIsRemoved() throws Exception {
		SavedDBHelper db = new SavedDBHelper(app);
		db.addArticle(new SavedArticle(new RssItem("Kept", "http://example.com/k", "<p>k</p>", "Ann", new Date(0))));
		SavedArticle gone = new SavedArticle(new RssItem("Gone", "http://example.com/g", "<p>g</p>", "Bob", new Date(0)));
		db.addArticle(gone);
		// A dead feed keeps the feed list empty. Waiting for its toast makes sure the feed thread
		// has finished before switching to the saved list.
		CardsActivity activity = start(TestFeed.DEAD);
		TestFeed.waitFor(() -> ShadowToast.getLatestToast() != null);
		shadowOf(activity).clickMenuItem(R.id.saved);
		ListView list = list(activity);
		assertEquals(2, list.getCount());
		// The test expects the second article added to appear in row 1.
		View card = list.getAdapter().getView(1, null, list);
		assertEquals("Gone", text(card, R.id.title));
		// The stored date text reads as the epoch in UTC.
		assertEquals("Thu, 01 Jan 1970 00:00:00 +0000", text(card, R.id.date));

		list.performItemClick(card, 1, 0);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		RssItem item = opened.getParcelableExtra("item");
		// The saved content, and the date read back by parseDate, reach the RssItem that is passed
		// on.
		assertEquals("<p>g</p>", item.getDescription());
		assertEquals(new Date(0), item.getPubDate());
		// The removal is done on the database directly; RESULT_REMOVED only makes onActivityResult
		// reload the saved list, which then counts one card.
		db.deleteArticle(gone);
		shadowOf(activity).receiveResult(opened, RssItemDisplayerFragment.RESULT_REMOVED, null);
		assertEquals(1, list.getCount());
	}

	@Test
	public void recycledCardIgnoresTheThumbnailOfTheSavedCardBeforeIt() throws Exception {
		SavedDBHelper db = new SavedDBHelper(app);
		SavedArticle saved = new SavedArticle(new RssItem("Saved", "http://example.com/s", "", "Ann", new Date(0)));
		// A 4x4 bitmap is enough to give the saved article a thumbnail.
		saved.thumbnail = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		db.addArticle(saved);
		RssCard savedCard = new RssCard("Saved", "Ann", "D");
		savedCard.imageUrl = "saved";
		// A null convertView builds a new view; the saved card's thumbnail work then posts its
		// result back to the main looper.
		View view = savedCard.getCardContent(app, null, null, null, db);
		// Waits, at most ten seconds, until that work has posted something to the main looper,
		// without running it yet.
		for (int i = 0; i < 400 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(25);
		}
		RssCard videoCard = new RssCard("Video", "Bob", "D");
		videoCard.imageUrl = "video";
		// Reuses the same view for a video card before the saved card's posted result runs. Once
		// the looper runs, that result must not replace the video icon.
		videoCard.getCardContent(app, view, null, null, db);
		shadowOf(Looper.getMainLooper()).idle();
		ImageView image = (ImageView) view.findViewById(R.id.imageView);
		assertEquals(R.drawable.video, shadowOf(image.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void settingChosenOnTheSettingsScreenReachesReaditprefsAndRestartsTheList() throws Exception {
		CardsActivity activity = start(TestFeed.DEAD);
		shadowOf(activity).clickMenuItem(R.id.settings);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		// Settings row 0 is taken to be the dark-theme list preference and dialog row 1 its "true"
		// entry, as the assert below checks.
		settings.getListView().performItemClick(null, 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getListView().performItemClick(null, 1, 1);
		// ListPreference posts its dismiss, which stores the value, to a window that never runs here.
		dialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("true", prefs.getString("darkPref", null));
		// Any result code for the settings request restarts the list: the activity finishes and
		// starts CardsActivity again.
		shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
		assertTrue(activity.isFinishing());
		assertEquals(CardsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
