/*
 * Wraps a centred VideoView in a black RelativeLayout and forwards playback, URI, controller,
 * prepared, error and click calls to it. The inner view has a single completion listener that fans
 * each completion out to every listener added through addOnCompletionListener, in the order they
 * were added. start, pause and stopPlayback also report onPlay or onPause to an optional
 * VideoViewListener. The first setVideoViewListener call adds a completion listener that reports
 * onPause.
 */
package com.zendelia.sdk.adview;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;

public class LegacyVideoViewContainer extends RelativeLayout {

	private final VideoView videoView;
	private VideoViewListener listener;
	private boolean pauseReporterAdded = false;
	/**
	 * No listener is ever removed, and one added twice runs twice.
	 */
	private final List<MediaPlayer.OnCompletionListener> completionListeners;
	private final MediaPlayer.OnCompletionListener completionDispatcher = new MediaPlayer.OnCompletionListener() {
		@Override
		public final void onCompletion(MediaPlayer mp) {
			for (MediaPlayer.OnCompletionListener listener : completionListeners)
				listener.onCompletion(mp);
		}
	};

	public LegacyVideoViewContainer(Context context) {
		super(context);
		
		this.setBackgroundColor(Color.BLACK);
		videoView = new VideoView(context);
		
		RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		videoView.setLayoutParams(relativeLayoutParams);

        /*
         * By registering a single OnCompletionListener that delegates to all it's registered listeners
         * we can prevent existing listeners from being overwritten by the 'addOnCompletionListener' method
         */
		completionListeners = new ArrayList<MediaPlayer.OnCompletionListener>();
		videoView.setOnCompletionListener(completionDispatcher);
		
		addView(videoView);
		
	}

	/**
	 * onPlay is reported right after playback is requested, whether or not the player is ready.
	 */
	public void start() {
		videoView.start();
		if (listener != null)
			listener.onPlay();
	}
	
	public void pause() {
		videoView.pause();
		if (listener != null)
			listener.onPause();
	}
	
	public void stopPlayback() {
		// The player is stopped and released in any state, and onPause is reported either way.
		videoView.stopPlayback();
		if (listener != null)
			listener.onPause();
	}

	public void setVideoURI(Uri uri) {
		videoView.setVideoURI(uri);
	}

	public void setMediaController(MediaController ctrl) {
		videoView.setMediaController(ctrl);
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener) {
		videoView.setOnPreparedListener(onPreparedListener);
	}

	/**
	 * Works before or after the URI is set, since the dispatcher is registered in the constructor.
	 */
	public void addOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
		completionListeners.add(onCompletionListener);
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener onErrorListener) {
		videoView.setOnErrorListener(onErrorListener);
	}
	
	public void setVideoViewListener(VideoViewListener listener) {
		this.listener = listener;
		// The first call registers one completion listener that reports onPause to the current
		// listener, if there is one.
		if (pauseReporterAdded)
			return;
		// The flag keeps later calls from adding a second pause reporter; those calls only swap
		// the listener it reads.
		pauseReporterAdded = true;
		this.completionListeners.add(new MediaPlayer.OnCompletionListener() {
			@Override
			public final void onCompletion(MediaPlayer mp) {
				if (LegacyVideoViewContainer.this.listener != null)
					LegacyVideoViewContainer.this.listener.onPause();
			}
		});
	}

	public interface VideoViewListener {
		public void onPlay();
		public void onPause();
	}

	/**
	 * Clicks go to the inner video view, not this layout, so taps on the black area around the
	 * video are not delivered.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		videoView.setOnClickListener(listener);
	}
	
}
