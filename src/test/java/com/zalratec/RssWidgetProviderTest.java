/*
 * Drives RssWidgetProvider against Robolectric's AppWidgetManager for a single bound widget id,
 * serving feeds from TestFeed's local server. Each test writes the widget's "<id>link" and
 * "<id>title" preferences and runs onUpdate. It then reads and clicks the views the manager
 * reports for that id, idling the main looper so the provider's work is done before each assert.
 * The tests cover stepping through items, opening the shown item, a dead feed's retry layout, and
 * WidgetSetupActivity storing a picked feed.
 */
package com.zalratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zalratec.activity.RssItemDisplayerFragmentActivity;
import com.zalratec.activity.WidgetSetupActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class RssWidgetProviderTest {
	/**
	 * Any id works as long as bindWidget binds it; the preference keys are built from it, such as
	 * "7link".
	 */
	private static final int ID = 7;
	private Application app = RuntimeEnvironment.getApplication();
	private SharedPreferences widgetPrefs = app.getSharedPreferences(RssWidgetProvider.WIDGET_PREFS, 0);
	private AppWidgetManager manager = AppWidgetManager.getInstance(app);
	private ShadowAppWidgetManager shadowManager = shadowOf(manager);

	@Before
	public void bindWidget() {
		// The widget shows dates in the default time zone, so fixing UTC makes "15:04:05 +0000"
		// read as 3:04PM.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		// Without this binding, the manager has no view to return for ID.
		shadowManager.bindAppWidgetId(ID, new ComponentName(app, RssWidgetProvider.class));
	}

	private View shown() {
		return shadowManager.getViewFor(ID);
	}

	private String text(int id) {
		return ((TextView) shown().findViewById(id)).getText().toString();
	}

	/** Stores feed as the widget's address, updates it and waits for the loaded or failed layout. */
	private void update(String feed) throws Exception {
		widgetPrefs.edit().putString(ID + "link", feed).putString(ID + "title", "Test").commit();
		new RssWidgetProvider().onUpdate(app, manager, new int[] { ID });
		// The refresh view exists in both the loaded and the failed layout, so this returns on
		// either outcome, waiting at most ten seconds.
		TestFeed.waitFor(() -> shown().findViewById(R.id.refresh) != null);
	}

	private void click(int id) {
		shown().findViewById(id).performClick();
		// Lets whatever the click posted run on the main looper before the next assert.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsTheFirstItemStepsThroughTheFeedAndOpensTheShownItem() throws Exception {
		update(TestFeed.serve(TestFeed.RSS));
		assertEquals("First", text(R.id.title));
		// The widget title "Test" stored by update, then the item's date and time in UTC.
		assertEquals("Test: 01/02/12 at 3:04PM", text(R.id.date));

		// back on the first item keeps it shown, just as next on the last item does below.
		click(R.id.back);
		assertEquals("First", text(R.id.title));
		click(R.id.next);
		assertEquals("Second", text(R.id.title));
		assertEquals("Test: 01/03/12 at 9:30AM", text(R.id.date));
		click(R.id.next);
		assertEquals("Second", text(R.id.title));

		// Tapping the body opens the article screen with the item currently shown. The second tap
		// checks that opening does not move to another item.
		click(R.id.mainLayout);
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(RssItemDisplayerFragmentActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("Second", ((RssItem) opened.getParcelableExtra("item")).getTitle());
		click(R.id.mainLayout);
		assertEquals("Second", ((RssItem) shadowOf(app).getNextStartedActivity().getParcelableExtra("item")).getTitle());

		click(R.id.back);
		assertEquals("First", text(R.id.title));
	}

	@Test
	public void deadFeedShowsRetryWhoseRefreshLoadsAgain() throws Exception {
		update(TestFeed.DEAD);
		// The failed layout has no mainLayout.
		assertNull(shown().findViewById(R.id.mainLayout));

		// The address changes to a live feed before refresh, so this only passes if refresh reads
		// the preference again.
		widgetPrefs.edit().putString(ID + "link", TestFeed.serve(TestFeed.RSS)).commit();
		click(R.id.refresh);
		TestFeed.waitFor(() -> shown().findViewById(R.id.mainLayout) != null);
		assertEquals("First", text(R.id.title));
	}

	@Test
	public void setupStoresThePickedFeedForItsWidget() {
		Intent intent = new Intent(app, WidgetSetupActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID);
		WidgetSetupActivity setup = Robolectric.buildActivity(WidgetSetupActivity.class, intent).setup().get();
		// Picks row 1; the asserts compare the stored values with index 1 of both arrays.
		setup.getListView().performItemClick(null, 1, 1);
		assertEquals(app.getResources().getStringArray(R.array.feed_addresses)[1], widgetPrefs.getString(ID + "link", null));
		assertEquals(app.getResources().getStringArray(R.array.feed_names)[1], widgetPrefs.getString(ID + "title", null));
		assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
		assertEquals(ID, shadowOf(setup).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertTrue(setup.isFinishing());
	}
}
