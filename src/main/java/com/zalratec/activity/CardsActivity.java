/*
 * Shows a list of cards, built either from the RSS feed in preferences or from the saved-article
 * database, and opens the tapped card in the article screen. load clears the adapter and the
 * parallel items list together and refills both through addCard, so card position and item index
 * stay equal for onItemClick. The feed is downloaded and parsed by getRssItems on a background
 * thread, and its cards are added back on the UI thread. The menu switches between the feed and
 * saved lists or opens settings, and returning from settings restarts the activity.
 */
package com.zalratec.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zalratec.R;
import com.zalratec.RssCard;
import com.zalratec.RssCardAdapter;
import com.zalratec.RssItem;
import com.zalratec.RssWidgetProvider;
import com.zalratec.fragment.RssItemDisplayerFragment;
import com.zalratec.lazy.ImageLoader;
import com.zalratec.saved.SavedArticle;
import com.zalratec.saved.SavedDBHelper;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The launcher activity: the feed at readitprefs "feedPref" as cards, or the saved articles.
 */
public class CardsActivity extends SherlockActivity implements AdapterView.OnItemClickListener {
	/**
	 * One RFC 822 pattern both shows dates on cards and stores them in saved articles, so
	 * parseDate can read back what formatDate wrote. For example, new Date(0) in UTC becomes "Thu,
	 * 01 Jan 1970 00:00:00 +0000".
	 */
	private static final String DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";
	/**
	 * Captures the double-quoted src of the first img tag; a src in single quotes or without
	 * quotes does not match.
	 */
	private static final Pattern IMAGE = Pattern.compile("<img[^>]+src=\"([^\"]+)\"");
	/**
	 * Only checks that an embed or iframe tag names youtube or player.vimeo before its closing
	 * bracket; no address is captured.
	 */
	private static final Pattern VIDEO = Pattern.compile("<(embed|iframe)[^>]+(youtube|player\\.vimeo)");
	private static final int REQUEST_ARTICLE = 1;
	private static final int REQUEST_SETTINGS = 2;
	private RssCardAdapter adapter;
	/**
	 * Kept parallel to the adapter's cards: addCard appends to both, so items.get(i) is the item
	 * behind card i.
	 */
	private ArrayList<RssItem> items = new ArrayList<RssItem>();
	private SavedDBHelper db;
	/**
	 * False shows the feed, true the saved articles; the saved menu item flips it.
	 */
	private boolean showSaved;

	/**
	 * The preference is stored as a string, so only "true" in any letter case turns the dark theme
	 * on. A missing value gives false.
	 */
	public static boolean isDark(Context context) {
		return Boolean.parseBoolean(context.getSharedPreferences("readitprefs", MODE_PRIVATE)
				.getString("darkPref", "false"));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate so that the views are built with it.
		setTheme(isDark(this) ? R.style.Theme_Sherlock : R.style.Theme_Sherlock_Light);
		super.onCreate(savedInstanceState);
		db = new SavedDBHelper(this);
		adapter = new RssCardAdapter(this, new ImageLoader(this), db);
		ListView list = new ListView(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		setContentView(list);
		load();
	}

	private void load() {
		// Both lists are cleared together so their indexes stay aligned.
		adapter.clearCards();
		items.clear();
		if (showSaved) {
			for (SavedArticle article : db.getAllArticles()) {
				addCard(new RssItem(article.getTitle(), article.getLink(), article.getContent(),
						article.getAuthor(), parseDate(article.getDate())), "saved");
			}
		} else {
			// Returns at once, so in this branch the notify below only shows the emptied list; the
			// feed's cards arrive later.
			loadFeed();
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Fetches the feed at readitprefs "feedPref" off the UI thread, then adds its cards.
	 */
	private void loadFeed() {
		// Read on the calling thread and captured as final for the worker.
		final String feed = getSharedPreferences("readitprefs", MODE_PRIVATE).getString("feedPref",
				RssWidgetProvider.DEFAULT_FEED);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Network access and parsing run here, off the UI thread. Null means the feed
				// could not be fetched or parsed.
				final ArrayList<RssItem> feedItems = getRssItems(feed);
				// The cards and items are changed only on the UI thread, because the adapter backs
				// the ListView.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A failed feed leaves the list as load emptied it and only shows a toast.
						if (feedItems == null) {
							Toast.makeText(CardsActivity.this, R.string.feed_failed, Toast.LENGTH_SHORT).show();
							return;
						}
						for (RssItem item : feedItems) {
							// The address is worked out once per item here, so each card is given
							// an address rather than the HTML.
							addCard(item, imageUrl(item.getDescription()));
						}
						adapter.notifyDataSetChanged();
					}
				});
			}
		}, "Feed Download Thread").start();
	}

	private void addCard(RssItem item, String imageUrl) {
		// formatDate gives null for an item without a date.
		RssCard card = new RssCard(item.getTitle(), item.getAuthor(), formatDate(item.getPubDate()));
		card.imageUrl = imageUrl;
		adapter.addCard(card);
		items.add(item);
	}

	/**
	 * The date as the cards and the saved articles show it, which the saved list reads back.
	 */
	public static String formatDate(Date date) {
		// A new formatter each call means no SimpleDateFormat instance is shared between threads.
		// Locale.US keeps the day and month names in English whatever the device locale.
		return date != null ? new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date) : null;
	}

	/**
	 * Reads an RFC 822 date, as feeds and the saved articles give it; null when there is none.
	 */
	private static Date parseDate(String date) {
		try {
			// Any failure gives null instead of an exception, including a null date (trim throws)
			// and text in another format.
			return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date.trim());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The card thumbnail's address: the first image, else "video" for an embedded YouTube or Vimeo
	 * video, else null.
	 */
	public static String imageUrl(String content) {
		Matcher image = IMAGE.matcher(content);
		if (image.find()) {
			return image.group(1);
		}
		return VIDEO.matcher(content).find() ? "video" : null;
	}

	/**
	 * Downloads and parses an RSS 2.0 feed. Returns null when it can't be fetched or read.
	 */
	public static ArrayList<RssItem> getRssItems(String url) {
		try {
			InputStream in = new URL(url).openStream();
			try {
				XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
				// With a null encoding, the parser works out the encoding from the XML declaration
				// itself.
				parser.setInput(in, null);
				ArrayList<RssItem> items = new ArrayList<RssItem>();
				// Non-null only between an item's start and end tags, so the channel's own title
				// and link are ignored.
				HashMap<String, String> fields = null;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					// getName is null for text events, so every check below tests the event type
					// before it uses name.
					String name = parser.getName();
					if (event == XmlPullParser.START_TAG && name.equals("item")) {
						fields = new HashMap<String, String>();
					} else if (event == XmlPullParser.START_TAG && fields != null
							&& name.matches("title|link|description|author|dc:creator|pubDate")) {
						fields.put(name, parser.nextText());
					} else if (event == XmlPullParser.END_TAG && name.equals("item")) {
						// author wins over dc:creator. In the test feed, the first item has only
						// dc:creator Ann and the second has author Bob.
						String author = fields.containsKey("author") ? fields.get("author") : fields.get("dc:creator");
						items.add(new RssItem(fields.get("title"), fields.get("link"), fields.get("description"),
								author, parseDate(fields.get("pubDate"))));
						fields = null;
					}
				}
				// Reached only at END_DOCUMENT. A truncated feed makes the parser throw, and the
				// outer catch then returns null instead of the items read so far.
				return items;
			} finally {
				// The stream is closed even when parsing throws.
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The first image in the content, downloaded and scaled to about width; null when there is
	 * none or it fails.
	 */
	public static Bitmap newGetBitmapForArticle(int width, String content) {
		Matcher image = IMAGE.matcher(content);
		return image.find() ? ImageLoader.getBitmap(image.group(1), width) : null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, RssItemDisplayerFragmentActivity.class);
		// position indexes items directly, which relies on items staying aligned with the
		// adapter's cards.
		intent.putExtra("item", items.get(position));
		startActivityForResult(intent, REQUEST_ARTICLE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SETTINGS) {
			// Starts again, so that the theme, the cards and the feed follow the new settings.
			finish();
			// getIntent reuses the launch intent, so the new instance starts the same way this one
			// did.
			startActivity(getIntent());
		} else if (showSaved && resultCode == RssItemDisplayerFragment.RESULT_REMOVED) {
			// Only the saved list is reloaded, and only when the article screen reports a removal,
			// so the removed card disappears.
			load();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.cards, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.saved) {
			showSaved = !showSaved;
		} else if (item.getItemId() == R.id.settings) {
			startActivityForResult(new Intent(this, SettingsActivity.class), REQUEST_SETTINGS);
			// Returns before load; the restart on return from settings does the reload.
			return true;
		}
		// Reached for the saved toggle and any other item, and rebuilds the list for the current
		// mode.
		load();
		return true;
	}
}
