package com.zalratec.lazy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads images off the UI thread and keeps the decoded bitmaps in memory by address. A
 * recycled ImageView only gets the bitmap of the address it asked for last, while its tag is still
 * that address.
 */
public class ImageLoader {

	public interface OnDisplayCompleteListener {
		void onDisplayComplete(boolean bitmapIsValid);
	}

	private Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * At most three downloads run at once. Further requests wait in the queue.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(3);
	private Handler handler;

	public ImageLoader(Context context) {
		// Posts results to the main looper, the only thread that may touch the views.
		handler = new Handler(context.getMainLooper());
	}

	public void DisplayImage(final String url, final ImageView imageView, final int width,
			final OnDisplayCompleteListener listener) {
		// The tag marks this address as the view's latest request. An older download finishing
		// later is dropped at the check below.
		imageView.setTag(url);
		Bitmap cached = cache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			// On a cache hit, the listener runs at once on the caller's thread.
			listener.onDisplayComplete(true);
			return;
		}
		// Clears the previous bitmap so that a recycled view doesn't show it while loading.
		imageView.setImageBitmap(null);
		executor.submit(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = getBitmap(url, width);
				// Failures are not cached, so a later request tries again.
				if (bitmap != null) {
					cache.put(url, bitmap);
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						// When the view has moved on to another address, neither the bitmap nor
						// the listener call happens.
						if (url.equals(imageView.getTag())) {
							imageView.setImageBitmap(bitmap);
							listener.onDisplayComplete(bitmap != null);
						}
					}
				});
			}
		});
	}

	/**
	 * Downloads the image at url and decodes it down to about width pixels (no scaling when width
	 * is not positive). Returns null when it can't be fetched or decoded.
	 */
	public static Bitmap getBitmap(String url, int width) {
		try {
			InputStream in = new URL(url).openStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// The whole body is kept in memory because it is decoded twice and the stream cannot
			// rewind.
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			in.close();
			byte[] data = out.toByteArray();
			BitmapFactory.Options options = new BitmapFactory.Options();
			// This pass reads only the dimensions, without allocating pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			int sample = 1;
			// The sample is kept a power of two and the result is never narrower than width. For
			// example, outWidth 1000 and width 200 give 2, then 4 (250 ≥ 200), and stop before 8
			// (125).
			while (width > 0 && options.outWidth / (sample * 2) >= width) {
				sample *= 2;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (Exception e) {
			return null;
		}
	}
}
