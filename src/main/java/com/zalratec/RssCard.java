/*
 * Builds the list row view for one feed article: it reuses or inflates a layout chosen by the
 * stored dark and thumbnail preferences, fills in title, author and date, and shows an image from
 * one of three sources. The sources are a bundled drawable, a bitmap read from the saved-articles
 * database on a background thread, or a download through the ImageLoader, and each reports its
 * outcome through setHasImage, which shows or hides the image view and, for the modern layout,
 * tints the text panel. The dark and contentLayout fields are set by getCardContent and read by
 * setHasImage, including from callbacks that run after it has returned.
 */
package com.zalratec;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalratec.lazy.ImageLoader;
import com.zalratec.saved.SavedDBHelper;

public class RssCard {
	private static final int video_id = R.drawable.video;
	private String title;
	private String author;
	private String date;
	/**
	 * Null means no image; the markers "video" and "saved" pick the bundled drawable or the
	 * database copy, and any other value is passed to the loader as a URL.
	 */
	public String imageUrl;
	private LinearLayout contentLayout;
	private boolean dark;

	public RssCard(String title, String author, String date) {
		this.title = title;
		this.author = author;
		this.date = date;
	}

	/**
	 * The CC alpha gives a partly see-through panel over the picture and FF an opaque one when
	 * there is none; while contentLayout is null, only the visibility changes.
	 */
	private void setHasImage(boolean hasImage, ImageView imageView) {
		if (hasImage) {
			imageView.setVisibility(View.VISIBLE);
		} else {
			imageView.setVisibility(View.GONE);
		}

		if (contentLayout != null) {
			if (dark) {
				if (hasImage) {
					contentLayout.setBackgroundColor(Color
							.parseColor("#CC111111"));
				} else {
					contentLayout.setBackgroundColor(Color
							.parseColor("#FF444444"));
				}
			} else {
				if (hasImage) {
					contentLayout.setBackgroundColor(Color
							.parseColor("#CCEEEEEE"));
				} else {
					contentLayout.setBackgroundColor(Color
							.parseColor("#FFFFFFFF"));
				}
			}
		}
	}

	/**
	 * A non-null convertView is reused whatever layout it was inflated with; otherwise one of six
	 * layouts is inflated from the dark flag and the value large, small or modern.
	 */
	public View getCardContent(final Context context, View convertView,
			View viewParent, final ImageLoader loader, final SavedDBHelper dbHelper) {

		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"readitprefs", Context.MODE_PRIVATE);
		dark = Boolean.parseBoolean(sharedPrefs.getString(
				"darkPref", "false"));
		final String thumbnailPref = sharedPrefs.getString(
				"thumbnailPref", "large");

		View cardContent = null;

		if (convertView != null) {
			cardContent = convertView;
		} else {

			if (dark) {
				if (thumbnailPref.equals("large")) {
					cardContent = LayoutInflater.from(context).inflate(
							R.layout.card_dark, null);
				} else if (thumbnailPref.equals("small")) {
					cardContent = LayoutInflater.from(context).inflate(
							R.layout.card_small_dark, null);
				} else if (thumbnailPref.equals("modern")) {
					cardContent = LayoutInflater.from(context).inflate(
							R.layout.new_card_dark, null);
				}
			} else {
				if (thumbnailPref.equals("large")) {
					cardContent = LayoutInflater.from(context).inflate(
							R.layout.card, null);
				} else if (thumbnailPref.equals("small")) {
					cardContent = LayoutInflater.from(context).inflate(
							R.layout.card_small, null);
				} else if (thumbnailPref.equals("modern")) {
					cardContent = LayoutInflater.from(context).inflate(
							R.layout.new_card, null);
				}
			}

		}
		TextView titleView = (TextView) cardContent.findViewById(R.id.title);
		titleView.setText(title);
		final ImageView imageView = (ImageView) cardContent.findViewById(R.id.imageView);
		// The tag marks what the view shows now (this card, or the loader's address), so late
		// results for a recycled view are dropped.
		imageView.setTag(this);
		// Only the modern layouts have a contentLayout panel for setHasImage to tint.
		if (thumbnailPref.equals("modern")) {
			contentLayout = (LinearLayout) cardContent.findViewById(R.id.contentLayout);
		}
		if (imageUrl != null) {
			if (imageUrl.equals("video")) {
				Log.d("RssCard", "Getting image video");
				imageView.setImageResource(R.drawable.video);
				setHasImage(true, imageView);
			} else if (imageUrl.equals("saved")) {
				Log.d("RssCard", "Getting image from DB");

				// The Handler belongs to the calling thread, the UI thread for adapter calls, so
				// the database read runs off it while the view update is posted back to it.
				final Handler handler = new Handler();
				Thread getBitmapThread = new Thread(new Runnable() {
					@Override
					public void run() {
						if (dbHelper != null) {
							final Bitmap bitmap = dbHelper.getBitmapForArticle(title);
							handler.post(new Runnable() {
								@Override
								public void run() {
									// If the row was recycled for another card during the read,
									// the tag no longer matches and the bitmap is dropped.
									if (imageView.getTag() != RssCard.this) {
										return;
									}
									if (bitmap != null) {
										imageView.setImageBitmap(bitmap);
										setHasImage(true, imageView);
									} else {
										setHasImage(false, imageView);
									}
								}
							});
						}
					}
				}, "DB Download Thread");
				getBitmapThread.start();
			} else {
				Log.d("RssCard", "Getting image for URL");

				int width;
				// Large and modern thumbnails ask for the full parent width; otherwise, or with no
				// parent, 75dp is converted to pixels, for example 150 px at density 2.0.
				if ((thumbnailPref.equals("large") || thumbnailPref.equals("modern")) && viewParent != null) {
					width = viewParent.getWidth();
				} else {
					width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75,
							context.getResources().getDisplayMetrics());
				}

				loader.DisplayImage(imageUrl, imageView, width,
						new ImageLoader.OnDisplayCompleteListener() {
							@Override
							public void onDisplayComplete(boolean bitmapIsValid) {
								// A false result hides the image view and makes the panel opaque.
								setHasImage(bitmapIsValid, imageView);
							}
						});
			}
		} else {
			Log.d("RssCard", "No image");
			setHasImage(false, imageView);
		}

		TextView authorView = (TextView) cardContent.findViewById(R.id.author);
		authorView.setText(author);
		TextView dateView = (TextView) cardContent.findViewById(R.id.date);
		dateView.setText(date);
		cardContent.setClickable(false);
		return cardContent;
	}
}
