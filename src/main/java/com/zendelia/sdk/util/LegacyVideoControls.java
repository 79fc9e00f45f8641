package com.zendelia.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zendelia.sdk.adview.LegacyVideoViewContainer;
import com.zendelia.sdk.media.MediaVolumeManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * Video controls displayed over the video.
 */
public class LegacyVideoControls implements View.OnClickListener, LegacyVideoViewContainer.VideoViewListener {

	/** Listener for button click events. */
	public interface VideoControlsListener {
		void onPlayClick();
		void onPauseClick();
		void onMuteClick();
		void onUnmuteClick();
	}

	private enum ControlIcon {
		PLAY ("http://cdn.adsdk.example/DE/assets/play-icon.png"),
		PAUSE ("http://cdn.adsdk.example/DE/assets/pause-icon.png"),
		/**
		 * MUTE_* marks the state where a click mutes; UNMUTE_* marks the state where a click
		 * unmutes.
		 */
		MUTE_WHITE ("http://cdn.adsdk.example/DE/assets/unmute_white.png"),
		MUTE_BLACK ("http://cdn.adsdk.example/DE/assets/unmute_black.png"),
		UNMUTE_WHITE ("http://cdn.adsdk.example/DE/assets/mute_white.png"),
		UNMUTE_BLACK ("http://cdn.adsdk.example/DE/assets/mute_black.png");

		private final String url;
		private ControlIcon(String url) { this.url = url; }
	}

	// Values for javascript call
	public static final String COLOR_WHITE_JS = "white";
	public static final String COLOR_BLACK_JS = "black";
	public static final String COLOR_NONE_JS = "NONE";

	// Variables for image caching
	static HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
	
	// Buttons
	private final ControlButton playButton;
	private final ControlButton muteButton;

	// Listener
	private VideoControlsListener listener;
	
	/**
	 * Constructor.
	 * @param context Activity context.
	 * @param parent Container to add controls to
	 * @param size Size of the buttons displayed
	 */
	public LegacyVideoControls(Context context, ViewGroup parent, int size) {
		playButton = new ControlButton(context);
		muteButton = new ControlButton(context);
		
		// setIcon casts the context to Activity, so a non-Activity context fails here with
		// ClassCastException.
		playButton.setIcon(ControlIcon.PLAY);
		// Set initial mute state based on device volume
		muteButton.setIcon(MediaVolumeManager.getInstance(context).getDeviceVolume() > 0.0f ?
				ControlIcon.MUTE_WHITE : ControlIcon.UNMUTE_WHITE);
		
		// These rules take effect only when parent is a RelativeLayout: play sits bottom-left and
		// mute bottom-right, each size by size pixels.
		RelativeLayout.LayoutParams playParams = new RelativeLayout.LayoutParams(size, size);
		RelativeLayout.LayoutParams muteParams = new RelativeLayout.LayoutParams(size, size);
		playParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		muteParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		playParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		muteParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		playButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		muteButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		playButton.setLayoutParams(playParams);
		muteButton.setLayoutParams(muteParams);
		playButton.setBackgroundColor(Color.TRANSPARENT);
		muteButton.setBackgroundColor(Color.TRANSPARENT);
		playButton.setOnClickListener(this);
		muteButton.setOnClickListener(this);
		parent.addView(playButton);
		parent.addView(muteButton);
	}
	
	public void setVideoControlsListener(VideoControlsListener listener) {
		this.listener = listener;
	}

	/**
	 * Update the color of the mute image.
	 * Image will switch between "mute_white", "mute_black" and "hidden".
	 * @param color The name of the new color or "NONE" to hide the button.
	 */
	public void setMuteButtonColor(String color) {
		// Names are matched exactly and case-sensitively; any other value is ignored, and a null
		// color throws. Color changes keep the current mute state, and a hidden button is not
		// shown again here.
		if (color.equals(COLOR_NONE_JS)) {
			// Hide button
			((Activity)muteButton.context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					muteButton.setVisibility(View.GONE);
				}
			});

		} else if (color.equals(COLOR_WHITE_JS)) {
			// Make sure button is white
			if (muteButton.icon == ControlIcon.MUTE_BLACK) {
				muteButton.setIcon(ControlIcon.MUTE_WHITE);
			} else if (muteButton.icon == ControlIcon.UNMUTE_BLACK) {
				muteButton.setIcon(ControlIcon.UNMUTE_WHITE);
			}

		} else if (color.equals(COLOR_BLACK_JS)) {
			// Make sure button is black
			if (muteButton.icon == ControlIcon.MUTE_WHITE) {
				muteButton.setIcon(ControlIcon.MUTE_BLACK);
			} else if (muteButton.icon == ControlIcon.UNMUTE_WHITE) {
				muteButton.setIcon(ControlIcon.UNMUTE_BLACK);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The listener is called without a null check, so it must be set before the first click.
		if (v == playButton) {
			// The play icon is not changed here; onPlay and onPause switch it when playback
			// actually changes.
			switch (playButton.icon) {
			case PLAY:
				listener.onPlayClick();
				break;
			case PAUSE:
				listener.onPauseClick();
				break;
			default:
				break;
			}
		} else if (v == muteButton) {
			// The mute button flips its icon at once and keeps its color.
			switch (muteButton.icon) {
			case MUTE_BLACK:
				listener.onMuteClick();
				muteButton.setIcon(ControlIcon.UNMUTE_BLACK);
				break;
			case MUTE_WHITE:
				listener.onMuteClick();
				muteButton.setIcon(ControlIcon.UNMUTE_WHITE);
				break;
			case UNMUTE_BLACK:
				listener.onUnmuteClick();
				muteButton.setIcon(ControlIcon.MUTE_BLACK);
				break;
			case UNMUTE_WHITE:
				listener.onUnmuteClick();
				muteButton.setIcon(ControlIcon.MUTE_WHITE);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Internal class for creating on-video controls.
	 */
	final class ControlButton extends ImageButton {
		/**
		 * Kept for the Activity casts in setIcon.
		 */
		Context context;

		private ControlIcon icon;

		public ControlButton(Context context) {
			super(context);
			this.context = context;
		}

		/**
		 * The icon is stored before the image arrives, so clicks and color changes act on the new
		 * state at once. The static bitmapCache is shared by all instances and keyed by URL. A
		 * failed fetch stores null, which reads as a miss, so the next call fetches again.
		 */
		public final void setIcon(ControlIcon icon) {
			this.icon = icon;
			// Check if we have cached the desired bitmap
			final Bitmap bitmap = bitmapCache.get(this.icon.url);
			if (bitmap == null) {
				// Need to fetch bitmap so store it in memory for reuse
				new AsyncTask<String, Void, Bitmap>() {
					private String url;

					@Override
					protected void onPostExecute(final Bitmap result) {
						super.onPostExecute(result);
						bitmapCache.put(this.url, result);
						// a later setIcon has changed the icon, whose image stays
						if (!this.url.equals(ControlButton.this.icon.url))
							return;
						((Activity)context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ControlButton.this.setImageBitmap(result);
							}
						});

					}

					@Override
					protected Bitmap doInBackground(String... params) {
						// The URL is kept on the task so that onPostExecute caches under the same
						// key.
						this.url = params[0];
						return LegacyVideoControls.fetchBitmap(this.url);
					}
				}.execute(this.icon.url);
			} else {
				// Already have the bitmap, no need to download it again
				((Activity)context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ControlButton.this.setImageBitmap(bitmap);
					}
				});

			}
		}
	}

	/**
	 * Fetches a bitmap from a URL.
	 * Must be called from a background thread.
	 * @param target URL to fetch.
	 * @return Bitmap.  Null if an exception occurred.
	 */
	static Bitmap fetchBitmap(String target) {
		// This is a blocking network call. It also returns null when the data cannot be decoded as
		// an image.
		try {
			URL url = new URL(target);
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			try {
				c.setDoInput(true);
				c.connect();
				InputStream is = c.getInputStream();
				Bitmap bit = BitmapFactory.decodeStream(is);
				is.close();
				return bit;
			} finally {
				c.disconnect();
			}
		} catch (MalformedURLException e) {
			YocLog.d("RemoteImageHandler", "fetchImage passed invalid URL: " + target);
		} catch (IOException e) {
			YocLog.d("RemoteImageHandler", "fetchImage IO exception: " + e);
		}
		return null;
	}

	/**
	 * Shows the pause icon once the video plays.
	 */
	@Override
	public void onPlay() {
		this.playButton.setIcon(ControlIcon.PAUSE);
	}

	/**
	 * Shows the play icon once the video is paused.
	 */
	@Override
	public void onPause() {
		this.playButton.setIcon(ControlIcon.PLAY);
	}

	/**
	 * Unlike the hide in setMuteButtonColor, this is not posted to the UI thread, so call it from
	 * the UI thread.
	 */
	public void hidePlayButton() {
		this.playButton.setVisibility(View.GONE);
	}

	public void hideMuteButton() {
		this.muteButton.setVisibility(View.GONE);
	}
}
