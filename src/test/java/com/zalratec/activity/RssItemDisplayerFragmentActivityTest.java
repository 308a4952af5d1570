/*
 * Drives the article screen under Robolectric, starting it with an RssItem passed as the "item"
 * extra and checking what it loads into its WebView and what its menu does. The helper start
 * builds and sets up the activity, html reads back the last data given to the content WebView, and
 * saveIcon rebuilds the options menu to read the save button's current icon. The tests cover
 * styling taken from preferences, saving and unsaving through the database helper, the share and
 * view intents, and rewriting of embedded YouTube frames.
 */
package com.zalratec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.Window;
import android.webkit.WebView;

import com.zalratec.R;
import com.zalratec.RssItem;
import com.zalratec.TestFeed;
import com.zalratec.fragment.RssItemDisplayerFragment;
import com.zalratec.saved.SavedArticle;
import com.zalratec.saved.SavedDBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class RssItemDisplayerFragmentActivityTest {
	private Application app = RuntimeEnvironment.getApplication();
	/**
	 * Date(0) gives a fixed date, so every test renders the same item; its link is what the share
	 * and view intents are expected to pass on.
	 */
	private RssItem item = new RssItem("First", "http://example.com/first", "<p>One</p>", "Ann", new Date(0));

	private RssItemDisplayerFragmentActivity start(RssItem item) {
		Intent intent = new Intent(app, RssItemDisplayerFragmentActivity.class).putExtra("item", item);
		// setup() runs the lifecycle through resume, so the fragment has shown the item before the
		// helpers read the WebView or the menu.
		return Robolectric.buildActivity(RssItemDisplayerFragmentActivity.class, intent).setup().get();
	}

	private String html(RssItemDisplayerFragmentActivity activity) {
		WebView webView = (WebView) activity.findViewById(R.id.contentWebView);
		// Uri.decode undoes percent-encoding in the loaded data, so the checks can match plain
		// markup such as "<p>One</p>".
		return Uri.decode(shadowOf(webView).getLastLoadData().data);
	}

	private int saveIcon(RssItemDisplayerFragmentActivity activity) {
		// A new menu is filled on each call, so the icon reflects whether the item is saved at
		// that moment.
		Menu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		// getCreatedFromResId gives back the drawable resource the icon was made from, which is
		// compared with resource ids.
		return shadowOf(menu.findItem(R.id.save).getIcon()).getCreatedFromResId();
	}

	@Test
	public void showsTheItemWithDarkAndFontSizeFromThePreferences() {
		// Preferences are stored as strings; the test expects a stored size of 16 to render as
		// 18pt and dark mode to give white text.
		app.getSharedPreferences("readitprefs", 0).edit().putString("darkPref", "true")
				.putString("fontPref", "16").commit();
		String html = html(start(item));
		assertTrue(html, html.contains("First</div>"));
		assertTrue(html, html.contains("By Ann"));
		assertTrue(html, html.contains("<p>One</p>"));
		assertTrue(html, html.contains("color: #ffffff"));
		assertTrue(html, html.contains("font-size:18pt"));
	}

	@Test
	public void saveStoresTheArticleAndASecondSaveRemovesIt() throws Exception {
		SavedDBHelper db = new SavedDBHelper(app);
		RssItemDisplayerFragmentActivity activity = start(item);
		assertEquals(R.drawable.ic_menu_save_holo_light, saveIcon(activity));

		shadowOf(activity).clickMenuItem(R.id.save);
		// The check is waited on before it is asserted, so the test does not depend on the save
		// having finished when the click returns.
		TestFeed.waitFor(() -> db.isArticleSaved(new SavedArticle(item)));
		assertTrue(db.isArticleSaved(new SavedArticle(item)));
		assertEquals(R.drawable.ic_menu_saved, saveIcon(activity));

		// A second click on the same button removes the article and sets RESULT_REMOVED as the
		// activity's result code.
		shadowOf(activity).clickMenuItem(R.id.save);
		assertFalse(db.isArticleSaved(new SavedArticle(item)));
		assertEquals(RssItemDisplayerFragment.RESULT_REMOVED, shadowOf(activity).getResultCode());
	}

	@Test
	public void sameItemSetAgainStillRendersAndSaves() throws Exception {
		RssItemDisplayerFragmentActivity activity = start(item);
		RssItemDisplayerFragment fragment = (RssItemDisplayerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
		// Setting the item that is already shown and then changing the size must still re-render;
		// 20 is expected to come out as 22pt, the same +2 seen with 16 and 18pt.
		fragment.setItem(item);
		fragment.setFontSize(20);
		assertTrue(html(activity).contains("font-size:22pt"));
		shadowOf(activity).clickMenuItem(R.id.save);
		SavedDBHelper db = new SavedDBHelper(app);
		TestFeed.waitFor(() -> db.isArticleSaved(new SavedArticle(item)));
		assertTrue(db.isArticleSaved(new SavedArticle(item)));
	}

	@Test
	public void shareAndViewHandTheLinkOn() {
		RssItemDisplayerFragmentActivity activity = start(item);
		shadowOf(activity).clickMenuItem(R.id.share);
		// getNextStartedActivity hands back started intents in order, so the share chooser comes
		// first and the view intent second.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the actual send intent in EXTRA_INTENT, and the link travels in
		// EXTRA_TEXT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("http://example.com/first", share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(activity).clickMenuItem(R.id.view);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://example.com/first"), view.getData());
	}

	@Test
	public void embeddedYouTubeVideoBecomesALink() {
		String html = html(start(new RssItem("V", "http://example.com/v",
				"<p>Watch</p><iframe width=\"640\" src=\"http://www.youtube.com/embed/abc\"></iframe><p>End</p>", "Ann", new Date(0))));
		// The iframe is expected to be replaced by a link to its own src, and the content after it
		// must be kept.
		assertTrue(html, html.contains("<a href=\"http://www.youtube.com/embed/abc\"> Click for Video! </a>"));
		assertFalse(html, html.contains("<iframe"));
		assertTrue(html, html.contains("<p>End</p>"));
	}
}
