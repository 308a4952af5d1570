/*
 * Checks the saved-article database helper: adding articles, looking them up by title, listing and
 * deleting them, and storing an optional thumbnail.
 */
package com.zalratec.saved;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.zalratec.RssItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SavedDBHelperTest {
	private SavedDBHelper db = new SavedDBHelper(RuntimeEnvironment.getApplication());

	private SavedArticle article(String title, String link) {
		// The content is the title wrapped in a paragraph, so each row's content can be predicted
		// from its title.
		return new SavedArticle(new RssItem(title, link, "<p>" + title + "</p>", "Ann", new Date(0)));
	}

	@Test
	public void savedArticlesAreFoundByTitleListedAndDeletedById() {
		SavedArticle first = article("First", "http://example.com/1");
		db.addArticle(first);
		db.addArticle(article("Second", "http://example.com/2"));

		// Lookup goes by title: a matching title with another link counts as saved, while a
		// matching link with another title does not.
		assertTrue(db.isArticleSaved(article("First", "http://example.com/other")));
		assertFalse(db.isArticleSaved(article("Third", "http://example.com/1")));
		assertEquals(2, db.getAllArticles().size());
		// The first row listed is the first one added, and its site is the host of its link.
		SavedArticle row = db.getAllArticles().get(0);
		assertEquals("<p>First</p>", row.getContent());
		assertEquals("example.com", row.getSite());

		// The same item made again gets the same id, so its row is found and removed.
		db.deleteArticle(article("Renamed", "http://example.com/1"));
		assertFalse(db.isArticleSaved(first));
		assertEquals(1, db.getAllArticles().size());
	}

	@Test
	public void thumbnailIsStoredOnlyWhenThereIsOne() {
		SavedArticle with = article("With", "http://example.com/w");
		with.thumbnail = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		db.addArticle(with);
		db.addArticle(article("Without", "http://example.com/o"));

		// Thumbnails are fetched by title; an article saved without a bitmap and a title never
		// saved both give null.
		assertNotNull(db.getBitmapForArticle("With"));
		assertNull(db.getBitmapForArticle("Without"));
		assertNull(db.getBitmapForArticle("Missing"));
	}
}
