/*
 * Renders one RSS item as styled HTML in a WebView and lets the user save, share or open it.
 * setItem takes the item; unless loadLinkDirectly is set, generateContent cleans its description
 * into the content field, and loadContent wraps that with the title, date, author, font sizes and
 * text colors, then loads it. setDark and setFontSize store their values and re-render only once
 * content exists. onCreateView must run before setItem because setItem uses the WebView, and save
 * does nothing until onAttach has created the database helper.
 */
package com.zalratec.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.zalratec.R;
import com.zalratec.RssItem;
import com.zalratec.activity.CardsActivity;
import com.zalratec.saved.SavedArticle;
import com.zalratec.saved.SavedDBHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RssItemDisplayerFragment extends SherlockFragment
{
	private WebView contentWv;
	private RssItem item;
	private View parent;
	private String content;
	private String day;
	private String time;
	
	/**
	 * Nothing in this class sets it to false, so generateContent always turns embedded YouTube and
	 * Vimeo players into plain links.
	 */
	private boolean hideVideos = true;
	/**
	 * Picks the whiteText or blackText style in loadContent, and picks which save icon is restored
	 * when a saved article is removed.
	 */
	private boolean dark;
	
	// When set, the article link is loaded directly instead of the generated content
	private static boolean loadLinkDirectly = false;
	
	/**
	 * Style blocks put at the front of the page, whiteText for dark mode and blackText otherwise;
	 * each sets the body text and link colors.
	 */
	private static String whiteText = "<style type=\"text/css\">body{color: #ffffff;} a:link{color: #00ffff;}a:visited{color: #00ffff;}a:active{color: #00ffff;}</style>";
	
	private static String blackText = "<style type=\"text/css\">>body{color: #000000;} a:link{color: #0000ff;}a:visited{color: #0000ff;}a:active{color: #0000ff;}</style>";
			
	private static String titleStyle = "<div style=\"font-family: sans-serif-light; font-size:fontPrefpt; font-weight: bold;\">";
	private static String contentStyle = "<div style=\"font-family: sans-serif-light; font-size:fontPrefpt;\">";
	/**
	 * Shown in place of an article when setItem receives null.
	 */
	private static String loadingText = "</br></br><div style=\"font-size:20px\" align=\"center\">Article loading or unavailable.</br></br></br> </div>";
	private static String resizeJavascript = "<script type=\"text/javascript\">function resize(image) {var differenceHeight = document.body.clientHeight - image.clientHeight;var differenceWidth  = document.body.clientWidth  - image.clientWidth;if (differenceHeight < 0) differenceHeight = differenceHeight * -1;if (differenceWidth  < 0) differenceWidth  = differenceWidth * -1;if (differenceHeight > differenceWidth){image.style['height'] = document.body.clientHeight + 'px';}else{image.style['width'] = document.body.clientWidth + 'px';}image.style['margin'] = 0;document.body.style['margin'] = 0;}</script>";
	
	private int fontSize = 12;
	
	private SavedArticle article;
	private SavedDBHelper db;
	/**
	 * Formats for the day and time in the posted line; the US locale keeps month names and the
	 * AM/PM marker in English.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.US); 
	private SimpleDateFormat stf = new SimpleDateFormat("h:mmaa", Locale.US); 

	
	/**
	 * Set as the activity result when save() deletes the stored copy.
	 */
	public static final int RESULT_REMOVED = 5;
	
	/**
	 * The background changes at once if the view exists, but a re-render with the new text colors
	 * happens only after content has been generated, because loadContent needs both item and
	 * content.
	 */
	public void setDark(boolean dark)
	{
		this.dark = dark;
		if (contentWv != null) contentWv.setBackgroundColor(dark?Color.BLACK:Color.WHITE);
		if (content != null) loadContent();
	}
	
	public void setFontSize(int fontSize)
	{
		this.fontSize = fontSize;
		if (content != null) loadContent();
	}
	
	/**
	 * A new item is rendered when its title differs from the current one, or when either title is
	 * missing. The same title keeps what is shown.
	 */
	public void setItem(RssItem newItem)
	{
		// Clearing article and content means a later setDark or setFontSize does not re-render,
		// and isSaved returns false.
		if (newItem == null)
		{
			item = newItem;
			article = null;
			content = null;
			contentWv.loadData(Uri.encode(titleStyle + loadingText + "</div>"), "text/html; charset=UTF-8", null);
		}
	
		else if (item == null || newItem == null || item.getTitle() == null || newItem.getTitle() == null || !item.getTitle().equals(newItem.getTitle()))
		{
			item = newItem;
			// A SavedArticle is built in both display modes, so save() works whether the feed text
			// or the remote page is shown.
			article = new SavedArticle(item);
			
			if (loadLinkDirectly)
			{
				contentWv.loadUrl(item.getLink());
			}
			
			else
			{
				generateContent();
				loadContent();
			}
		}
	}
	
	private void generateContent()
	{
		content = item.getDescription();
		// If there is no publication date or formatting throws, day and time keep the previous
		// item's values.
		if (item.getPubDate() != null)
		{
			try
			{
				Date d = item.getPubDate();
				day = sdf.format(d);
				time = stf.format(d);
				
			}
			catch (Exception e){}
		}
		
		if (hideVideos)
		{
			// Each pass swaps one embedded video block for a link to its first "http..." URL. The
			// loop stops when no <object>/<iframe> start, closing tag or URL can be found, so it
			// cannot spin on unmatched markup.
			while (content.contains("<embed src=\"http://www.youtube.com") || (content.contains("<iframe") && content.contains("youtube")))
			{
				// An <object> block is handled before an <iframe>. end points at the closing tag's
				// slash, so end+8 covers all of "/object>" or "/iframe>", since both are eight
				// characters.
				int start = content.indexOf("<object ");
				int end;
				
				if (start == -1)
				{
					start = content.indexOf("<iframe ");
					end = content.indexOf("/iframe>", start);
				}
				else
				{
					end = content.indexOf("/object>", start);
				}
				if (start > -1 && end > -1)
				{
					String object = content.substring(start, end+8);
					int url_start = object.indexOf("http");
					int url_end = object.indexOf("\"", url_start);
					if (url_start > -1 && url_end > -1)
					{
						String url = object.substring(url_start, url_end);
						// String.replace swaps every identical copy of this block in one pass.
						content = content.replace(object, "</br></br><div style=\"font-size:20px\" align=\"center\"> <a href=\"" + url + "\"> Click for Video! </a> </br></br></br> </div>");
					}
					else
					{
						break;
					}
				}
				else
				{
					// Nothing left that can be replaced
					break;
				}
			}
		}
		
		if (hideVideos)
		{
			while (content.contains("<iframe src=\"http://player.vimeo"))
			{
				// A Vimeo iframe is cut from its start through the next "/p>", with end+3 covering
				// those three characters.
				int start = content.indexOf("<iframe src=\"http://player.vimeo");
				int end = content.indexOf("/p>", start);
				if (end == -1) break;
				String object = content.substring(start, end+3);
				int url_start = object.indexOf("http");
				int url_end = object.indexOf("\"", url_start);
				if (url_start > -1 && url_end > -1)
				{
					String url = object.substring(url_start, url_end);
					content = content.replace(object, "</br></br><div style=\"font-size:20px\" align=\"center\"> <a href=\"" + url + "\"> Click for Video! </a> </br></br></br> </div>");
				}
			}
		}
		
		// Only the first matching image gets two line breaks after it.
		if (content.contains("<img src=\"http://img.gawkerassets.com"))
		{
			int start = content.indexOf("<img src=\"http://img.gawkerassets.com");
			int end = content.indexOf(">", start);
			
			if (start > -1 && end > -1)
			{
				String image = content.substring(start, end + 1);
				content = content.replace(image, (image + "<br><br>"));
			}
		}
		
		// Every img gets max-width 100% so it fits the view. Then the text height= and width= is
		// removed wherever it appears in the content, not only inside tags, so images scale to the
		// width cap.
		content = content.replaceAll("<img ", "<img style=\"max-width:100%\" ");
		content = content.replaceAll("height=", "");
		content = content.replaceAll("width=", "");
		content = content.replaceAll("More&nbsp;&raquo;", "");
		content = content.replaceAll("</embed>", "");
	}
	
	private void loadContent()
	{
		// If no date was ever formatted, day and time are null, and string concatenation prints
		// them as "null".
		String title = titleStyle.replace("fontPref", Integer.toString(fontSize + 2)) + item.getTitle() + "</div>" + contentStyle.replace("fontPref", Integer.toString(fontSize - 1)) + "Posted " + day + " at " + time + "<br>" + "By " + item.getAuthor() + "</div>";
		String toDisplay = blackText + title + contentStyle.replace("fontPref", Integer.toString(fontSize))  + content + "</div>";
		if (dark) toDisplay = whiteText + title + contentStyle.replace("fontPref", Integer.toString(fontSize))  + content + "</div>";
		// Uri.encode percent-encodes the page because loadData without base64 treats the data as
		// URL-encoded, where a raw # or % would be misread.
		contentWv.loadData(Uri.encode(toDisplay), "text/html; charset=UTF-8", null);
	}
	
	public RssItem getItem()
	{
		return item;
	}
	
	public SavedArticle getArticle()
	{
		return article;
	}
	
	public String getLink()
	{
		return item!=null?item.getLink():null;
	}
	
	public boolean isSaved()
	{
		// The lookup matches by title through SavedDBHelper.getArticle.
		return (db!=null && article!=null)?db.isArticleSaved(article):false;
	}
	
	/**
	 * Toggles the saved state. A saved article is deleted, the activity result is set and the
	 * theme's plain save icon comes back; an unsaved one is inserted on a background thread.
	 */
	public void save(MenuItem item)
	{
		if (db != null && article != null)
		{
			if (db.isArticleSaved(article))
			{
				db.deleteArticle(article);
				getActivity().setResult(RESULT_REMOVED);
				
				if (dark)
				{
					item.setIcon(R.drawable.ic_menu_save);
				}
				else
				{
					item.setIcon(R.drawable.ic_menu_save_holo_light);
				}
				
				Toast.makeText(getActivity(), "Removed saved article.", Toast.LENGTH_SHORT).show();
			}
			else
			{
				// The thumbnail is built and the row inserted off the UI thread. The icon and
				// toast update right away, before the insert has finished. The article is taken
				// now, so a later setItem cannot change what is saved.
				final SavedArticle article = this.article;
				Thread saveThread = new Thread(new Runnable()
				{
					public void run()
					{
						// The inflated layout's current width sets the thumbnail size, and a null
						// thumbnail leaves the article's own field unchanged.
						Bitmap thumbnail = CardsActivity.newGetBitmapForArticle(parent.getWidth(), article.content);
						if (thumbnail != null)
						{
							article.thumbnail = thumbnail;
						}
						
						db.addArticle(article);
					}
				});
				saveThread.start();
				
				item.setIcon(R.drawable.ic_menu_saved);
				Toast.makeText(getActivity(), "Article saved for offline viewing.", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	public void share()
	{
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		// Only the article link is shared, as plain text; item must not be null.
		shareIntent.putExtra(Intent.EXTRA_TEXT, item.getLink());
		startActivity(Intent.createChooser(shareIntent, "Share Article"));
	}
	
	public void view()
	{
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink()));
		startActivity(browserIntent);
	}
	
	public void onAttach (Activity activity)
	{
		super.onAttach(activity);
		// The helper is created on every attach and uses the activity as its context.
		db = new SavedDBHelper(activity);
	}
	
	@SuppressLint({"NewApi", "SetJavaScriptEnabled"})
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated with no container and returned as the fragment's root; the same view also gives
		// the thumbnail width in save().
		parent = inflater.inflate(R.layout.rss_item_displayer, null);
		contentWv = (WebView) parent.findViewById(R.id.contentWebView);
		contentWv.setWebChromeClient(new WebChromeClient());
		WebSettings settings = contentWv.getSettings();
		// Single-column layout fits text to the screen width, and LOAD_NO_CACHE makes loads skip
		// the WebView cache.
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		settings.setDefaultTextEncodingName("UTF-8");
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
	    return parent;
	}
	
}
