/*
 * Holds RssCard objects in insertion order and serves them to a list view; each row's view is
 * built by the card itself, which receives the recycled view and parent along with the adapter's
 * context, image loader and database helper.
 */
package com.zalratec;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zalratec.lazy.ImageLoader;
import com.zalratec.saved.SavedDBHelper;

import java.util.ArrayList;

public class RssCardAdapter extends BaseAdapter {

	private ArrayList<RssCard> mCards = new ArrayList<RssCard>();
	private Context mContext;
	private ImageLoader loader;
	private SavedDBHelper dbHelper;

	public RssCardAdapter(Context context, ImageLoader loader, SavedDBHelper dbHelper) {
		mContext = context;
		this.loader = loader;
		this.dbHelper = dbHelper;
	}

	public int getCount() {
		return mCards.size();
	}

	public RssCard getItem(int position) {
		return mCards.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	public void clearCards() {
		mCards.clear();
	}

	public void addCard(RssCard card) {
		mCards.add(card);
	}

	public void removeCard(RssCard card) {
		mCards.remove(card);
	}

	/**
	 * ArrayList.get throws for a position outside the list, and null comes back only if a null
	 * card was added.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		RssCard card = getItem(position);
		if (card != null) {
			return card.getCardContent(mContext, convertView, parent, loader, dbHelper);
		} else {
			return null;
		}
	}
}
