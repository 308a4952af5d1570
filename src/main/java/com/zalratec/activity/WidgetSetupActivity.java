/*
 * Lists the bundled feed names. Picking one stores that row's address and name under the widget's
 * id, draws the widget at once through RssWidgetProvider.onUpdate, and returns the id as a
 * successful result. feed_names and feed_addresses must have the same order and length, since one
 * position indexes both.
 */
package com.zalratec.activity;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalratec.R;
import com.zalratec.RssWidgetProvider;

/**
 * Started by Android when a widget is added: the picked feed's address and name become the
 * widget's "<id>link" and "<id>title".
 */
public class WidgetSetupActivity extends ListActivity {
	private int id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Falls back to INVALID_APPWIDGET_ID when the extra is missing.
		id = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		// The result stays cancelled until a feed is picked, so leaving without a choice returns
		// RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		setListAdapter(ArrayAdapter.createFromResource(this, R.array.feed_names,
				android.R.layout.simple_list_item_1));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long rowId) {
		// For example, id 7 and position 1 store the keys "7link" and "7title", as
		// RssWidgetProviderTest checks.
		getSharedPreferences(RssWidgetProvider.WIDGET_PREFS, MODE_PRIVATE).edit()
				.putString(id + "link", getResources().getStringArray(R.array.feed_addresses)[position])
				.putString(id + "title", getResources().getStringArray(R.array.feed_names)[position])
				.commit();
		// Runs after commit, so onUpdate reads the new address for this single id.
		new RssWidgetProvider().onUpdate(this, AppWidgetManager.getInstance(this), new int[] { id });
		setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		finish();
	}
}
