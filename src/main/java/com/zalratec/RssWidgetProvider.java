/*
 * Drives a home-screen widget that shows one item of an RSS feed at a time. A refresh, from a
 * system update or the widget's refresh button, resets the stored position to 0, fetches the
 * widget's feed on a background thread and posts the result back through a Handler to updateText
 * or updateFailed. updateText draws the item and attaches broadcasts for refresh, back and next,
 * the last two carrying the whole fetched list; handlePosition reads that list back from the
 * intent, steps the stored position and redraws. Per-widget state lives in the WidgetPrefs
 * preferences: the id as key holds the position, id plus "link" the feed URL and id plus "title"
 * the label.
 */
package com.zalratec;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.RemoteViews;

import com.zalratec.activity.CardsActivity;
import com.zalratec.activity.RssItemDisplayerFragmentActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class RssWidgetProvider extends AppWidgetProvider {
	public static final String URI_SCHEME = "readit_widget";
	SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy");
	SimpleDateFormat stf = new SimpleDateFormat("h:mmaa");
	private AppWidgetManager appWidgetManager;
	private Handler mHandler;
	public static final String WIDGET_PREFS = "WidgetPrefs";
	/**
	 * Feed fetched when no link has been stored for a widget id.
	 */
	public static final String DEFAULT_FEED = "http://feeds.gawker.com/gizmodo/excerpts";
	/**
	 * Action strings that onReceive matches to route the broadcasts sent by the widget's own
	 * buttons.
	 */
	public static String ACTION_WIDGET_REFRESH = "ActionReceiverRefresh";
	public static String ACTION_WIDGET_NEXT = "ActionReceiverNext";
	public static String ACTION_WIDGET_BACK = "ActionReceiverBack";
	public static String INDEX = "index";
	public static String FEED = "feed";
	public static String LOG_TAG = "RssWidgetProvider";

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	/**
	 * Each id gets a refresh; the intent carries only the id, which is all handleRefresh reads
	 * from it.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		for (int id : appWidgetIds) {
			Intent intent = new Intent(context, RssWidgetProvider.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
			handleRefresh(context, intent);
		}

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Shows the base appwidget layout at once, replacing the loaded or failed view while the
		// feed is fetched.
		if (intent.getAction().equals(ACTION_WIDGET_REFRESH)) {
			int id = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
			RemoteViews remoteView = new RemoteViews(
					context.getPackageName(), R.layout.appwidget);
			if (appWidgetManager == null) {
				appWidgetManager = AppWidgetManager
						.getInstance(context);
			}
			appWidgetManager.updateAppWidget(id,
					remoteView);
			handleRefresh(context, intent);
		} else if (intent.getAction().equals(ACTION_WIDGET_NEXT)) {
			handlePosition(context, intent, true);
		} else if (intent.getAction().equals(ACTION_WIDGET_BACK)) {
			handlePosition(context, intent, false);
		} else {
			super.onReceive(context, intent);
		}
	}

	/**
	 * Without extras the id falls back to 0. The position is reset to 0 and committed before the
	 * fetch, matching the first item that updateText is given.
	 */
	public void handleRefresh(final Context context, Intent intent) {
		Log.i(this.toString(), "Handling a refresh");
		int id = 0;
		Bundle extras = intent.getExtras();
		if (extras != null) {
			id = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
		} else {
			Log.i(this.toString(), "Extras was null");
		}
		if (appWidgetManager == null) {
			appWidgetManager = AppWidgetManager.getInstance(context);
		}
		// The Handler is tied to the thread calling this, the main thread for broadcasts, so the
		// posts below run the RemoteViews updates there.
		if (mHandler == null) {
			mHandler = new Handler();
		}

		RemoteViews remoteView = new RemoteViews(
				context.getPackageName(), R.layout.appwidget);
		appWidgetManager.updateAppWidget(id,
				remoteView);
		final SharedPreferences settings = context.getSharedPreferences(
				WIDGET_PREFS, Context.MODE_PRIVATE);
		final String blog = settings.getString(
				Integer.toString(id) + "link",
				DEFAULT_FEED);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putInt(Integer.toString(id), 0);
		editor.commit();
		final int finalId = id;
		Thread refreshThread = new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<RssItem> newItems = CardsActivity.getRssItems(blog);
				// A null or empty list counts as failure and brings up the failed layout with its
				// refresh button.
				if (newItems != null && newItems.size() > 0) {
					final RssItem item = newItems.get(0);

					mHandler.post(new Runnable() {
						@Override
						public void run() {
							updateText(newItems, context, item, finalId);
						}
					});
				} else {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							updateFailed(context, finalId);
						}
					});
				}
			}
		});
		refreshThread.start();
	}

	public void handlePosition(Context context, Intent intent,
			boolean increment) {
		Log.i(this.toString(), "Handling a position change");
		// -1 marks a missing id; with no id or no list nothing is changed.
		int id = -1;
		ArrayList<RssItem> list = null;
		Bundle extras = intent.getExtras();
		if (extras != null) {
			id = intent
					.getExtras()
					.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
			list = (ArrayList<RssItem>) extras
					.get(FEED);
		} else {
			Log.i(this.toString(), "Extras was null");
		}
		if (id == -1 || list == null) {
			return;
		}

		final SharedPreferences settings = context.getSharedPreferences(
				WIDGET_PREFS, Context.MODE_PRIVATE);
		int index = settings.getInt(
				Integer.toString(id), 0);
		if (increment) {
			index++;
		} else {
			index--;
		}
		// Steps past either end are ignored and not saved: with 3 items at position 2, next gives
		// 3, which is not below 3, so the widget stays on the last item.
		if (index >= list.size()) {
			return;
		} else if (index < 0) {
			return;
		}

		RssItem item = list.get(index);
		updateText(list, context, item, id);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(Integer.toString(id), index);
		editor.commit();
	}

	/**
	 * The data URI holds only the widget id, so each widget gets its own refresh broadcast back to
	 * onReceive.
	 */
	public void updateFailed(Context context, int id) {
		RemoteViews remoteView = new RemoteViews(context.getPackageName(),
				R.layout.appwidget_failed);
		Intent active = new Intent(context, RssWidgetProvider.class);
		active.setAction(ACTION_WIDGET_REFRESH);
		active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		active.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME
				+ "://widget/id/"), String.valueOf(id)));
		PendingIntent actionPendingIntent = PendingIntent
				.getBroadcast(context, 0, active, 0);
		remoteView.setOnClickPendingIntent(R.id.refresh, actionPendingIntent);
		if (appWidgetManager == null) {
			appWidgetManager = AppWidgetManager.getInstance(context);
		}
		appWidgetManager.updateAppWidget(id, remoteView);
	}

	public void updateText(ArrayList<RssItem> items, Context context,
			RssItem item, int id) {
		if (appWidgetManager == null) {
			appWidgetManager = AppWidgetManager.getInstance(context);
		}

		RemoteViews remoteView = new RemoteViews(context.getPackageName(),
				R.layout.appwidget_loaded);
		String date = sdf.format(item.getPubDate());
		String time = stf.format(item.getPubDate());
		SharedPreferences settings = context.getSharedPreferences(
				WIDGET_PREFS, Context.MODE_PRIVATE);
		String blog = settings.getString(Integer.toString(id) + "title",
				null);
		// The label is the date and time from the two formats joined by " at ", prefixed with the
		// stored title and ": " when one exists.
		String dateWithBlog = date + " at " + time;
		if (blog != null)
			dateWithBlog = blog + ": " + date + " at " + time;
		remoteView.setTextViewText(R.id.date, dateWithBlog);
		remoteView.setTextViewText(R.id.title, item.getTitle());
		Intent active = new Intent(context, RssWidgetProvider.class);
		active.setAction(ACTION_WIDGET_REFRESH);
		active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		active.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME
				+ "://widget/id/"), String.valueOf(id)));
		PendingIntent actionPendingIntent = PendingIntent
				.getBroadcast(context, 0, active, 0);
		remoteView.setOnClickPendingIntent(R.id.refresh, actionPendingIntent);

		Intent backIntent = new Intent(context, RssWidgetProvider.class);
		backIntent.setAction(ACTION_WIDGET_BACK);
		backIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		// The random part makes each back intent differ under Intent.filterEquals, so getBroadcast
		// with flags 0 creates a new PendingIntent holding the current list rather than returning
		// an older one with stale extras.
		backIntent.setData(Uri.withAppendedPath(
				Uri.parse(URI_SCHEME + "://widget/id/" + Math.random()),
				String.valueOf(id)));
		backIntent.putParcelableArrayListExtra(FEED, items);
		actionPendingIntent = PendingIntent.getBroadcast(context, 0, backIntent,
				0);
		remoteView.setOnClickPendingIntent(R.id.back, actionPendingIntent);

		Intent nextIntent = new Intent(context, RssWidgetProvider.class);
		nextIntent.setAction(ACTION_WIDGET_NEXT);
		nextIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		// Made unique in the same way as the back intent, so next also carries the current list.
		nextIntent.setData(Uri.withAppendedPath(
				Uri.parse(URI_SCHEME + "://widget/id/" + Math.random()),
				String.valueOf(id)));
		nextIntent.putParcelableArrayListExtra(FEED, items);
		actionPendingIntent = PendingIntent.getBroadcast(context, 0,
				nextIntent, 0);
		remoteView.setOnClickPendingIntent(R.id.next, actionPendingIntent);

		Intent displayIntent = new Intent(context,
				RssItemDisplayerFragmentActivity.class);
		displayIntent.putExtra("item", item);
		displayIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent, so a tap opens the
		// item now shown. The widget id as request code keeps one PendingIntent per widget.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, id,
				displayIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		remoteView.setOnClickPendingIntent(R.id.mainLayout, pendingIntent);
		Log.d("RssWidgetProvider", "Setting pending intent: " + pendingIntent
				+ " which contains intent: " + displayIntent);
		appWidgetManager.updateAppWidget(id, remoteView);
	}
}
