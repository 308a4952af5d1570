/*
 * Hosts the article fragment from its layout and passes it the item from the intent, the theme and
 * the font size. The save, share and view menu items are passed on to fragment calls. The save
 * icon shows whether the fragment reports the item as saved; otherwise it shows an outline icon
 * matching the theme.
 */
package com.zalratec.activity;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zalratec.R;
import com.zalratec.RssItem;
import com.zalratec.fragment.RssItemDisplayerFragment;

/**
 * The article screen: hosts RssItemDisplayerFragment for the RssItem in extra "item".
 */
public class RssItemDisplayerFragmentActivity extends SherlockFragmentActivity {
	private RssItemDisplayerFragment fragment;
	private boolean dark;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Kept in a field because the menu picks its save icon by the same theme.
		dark = CardsActivity.isDark(this);
		setTheme(dark ? R.style.Theme_Sherlock : R.style.Theme_Sherlock_Light);
		super.onCreate(savedInstanceState);
		// The fragment's view is created while the layout is inflated, so setItem may follow.
		setContentView(R.layout.rss_item_displayer_activity);
		fragment = (RssItemDisplayerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
		fragment.setItem((RssItem) getIntent().getParcelableExtra("item"));
		fragment.setDark(dark);
		// fontPref is stored as a string and parsed to an integer here; without the preference the
		// size is 12.
		fragment.setFontSize(Integer.parseInt(getSharedPreferences("readitprefs", MODE_PRIVATE)
				.getString("fontPref", "12")));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.article, menu);
		// Relies on fragment having been set in onCreate, and on the article menu holding a save
		// item.
		menu.findItem(R.id.save).setIcon(fragment.isSaved() ? R.drawable.ic_menu_saved
				: dark ? R.drawable.ic_menu_save : R.drawable.ic_menu_save_holo_light);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.save) {
			fragment.save(item);
		} else if (item.getItemId() == R.id.share) {
			fragment.share();
		} else if (item.getItemId() == R.id.view) {
			fragment.view();
		}
		// Every item is reported as handled, including ones that match no branch.
		return true;
	}
}
