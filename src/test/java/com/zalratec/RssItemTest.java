/*
 * Checks that an RssItem comes out of a Parcel equal field by field, once with every field set and
 * once with a null author and date.
 */
package com.zalratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class RssItemTest {
	private RssItem roundTrip(RssItem item) {
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// Rewinds the parcel so createFromParcel starts reading at the first written value.
		parcel.setDataPosition(0);
		return RssItem.CREATOR.createFromParcel(parcel);
	}

	@Test
	public void survivesAParcelWithOrWithoutDateAndAuthor() {
		RssItem copy = roundTrip(new RssItem("T", "http://l", "D", "A", new Date(1234)));
		assertEquals("T", copy.getTitle());
		assertEquals("http://l", copy.getLink());
		assertEquals("D", copy.getDescription());
		assertEquals("A", copy.getAuthor());
		assertEquals(new Date(1234), copy.getPubDate());

		// A null author and date check that both writeString and writeSerializable carry null.
		RssItem bare = roundTrip(new RssItem("T", "http://l", "D", null, null));
		assertNull(bare.getAuthor());
		assertNull(bare.getPubDate());
		assertEquals("D", bare.getDescription());
	}
}
