/*
 * Applies image loader results to a NetworkImageView: a bitmap is set directly, and a missing
 * bitmap or an error falls back to a nonzero resource id read from the view. With animate set, an
 * immediate result is re-posted and handled later as non-immediate.
 */
package com.android.volley.toolbox;

import com.android.volley.VolleyError;

final class NetworkImageView$1 implements ImageLoader.ImageListener {
	final NetworkImageView imageView;

	final boolean animate;
	
	
	NetworkImageView$1(NetworkImageView imageView, boolean animate) {
		this.imageView = imageView;
		this.animate = animate;
	}
	
	@Override
	public final void onErrorResponse(VolleyError error) {
		if (imageView.c != 0) {
			imageView.setImageResource(imageView.c);
		}
	}

	@Override
	public final void onResponse(final ImageLoader.ImageContainer response, final boolean isImmediate) {
		// Immediate responses are delivered again from the view's message queue.
		if (isImmediate && animate) {
			imageView.post(  new Runnable() { @Override public void run() {
					onResponse(response, false);
				}
			});
			return;
		}

		if (response.getBitmap() != null) {
			imageView.setImageBitmap(response.getBitmap());
		} else if (imageView.b != 0) {
			imageView.setImageResource(imageView.b);
		}
	}
}
