/*
 * Holds one saved article's text fields and an optional thumbnail. content and thumbnail are
 * public and writable; the other fields are fixed by the constructor. The RssItem constructor
 * derives every field from the item: the date formatted by CardsActivity.formatDate, the link used
 * as both link and id, and the link's host as the site.
 */
package com.zalratec.saved;

import android.graphics.Bitmap;
import android.net.Uri;

import com.zalratec.RssItem;
import com.zalratec.activity.CardsActivity;

/**
 * One row of SavedDBHelper. The id is the article's link, so the same item always finds its row.
 */
public class SavedArticle
{
	private String date;
	private String title;
	public String content;
	private String link;
	private String articleId;
	private String author;
	private String site;
	/**
	 * Neither constructor sets this; callers assign it, as the tests do before addArticle.
	 */
	public Bitmap thumbnail;

	public SavedArticle(String date, String title, String content, String link, String articleId, String author, String site)
	{
		this.date = date;
		this.title = title;
		this.content = content;
		this.link = link;
		this.articleId = articleId;
		this.author = author;
		this.site = site;
	}

	public SavedArticle(RssItem item)
	{
		this(CardsActivity.formatDate(item.getPubDate()), item.getTitle(), item.getDescription(), item.getLink(),
				item.getLink(), item.getAuthor(), Uri.parse(item.getLink()).getHost());
	}

	public String getDate()
	{
		return date;
	}

	public String getTitle()
	{
		return title;
	}

	public String getContent()
	{
		return content;
	}

	public String getLink()
	{
		return link;
	}

	public String getId()
	{
		return articleId;
	}

	public String getAuthor()
	{
		return author;
	}

	public String getSite()
	{
		return site;
	}
}
