/*
 * Plays the video of an HTML ad template in a native view, only on Android below API 11. showVideo
 * pulls the first source URL out of the template's video element, lazily builds a
 * LegacyVideoViewContainer with controls and a loading spinner next to the ad view, lays it out
 * from the manager's videoWidth, videoHeight and a position rule, and starts playback. The other
 * methods pause, stop, release, collapse, expand or resize that container, mostly through 700 ms
 * ResizeAnimations, and several post their work to the UI thread through the manager's context.
 * The listeners report playback events back to the page by injecting JavaScript into the ad view.
 */
package com.zendelia.sdk;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zendelia.sdk.adview.LegacyVideoViewContainer;
import com.zendelia.sdk.media.MediaVolumeManager;
import com.zendelia.sdk.mraid.EnhancedMraidProperties;
import com.zendelia.sdk.mraid.MraidProperties;
import com.zendelia.sdk.util.LegacyVideoControls;
import com.zendelia.sdk.util.ResizeAnimation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class VideoAdHandler {
	// vars for the video workaround below API 11
	private final YocAdManager adManager;
	/**
	 * Created by the first showVideo call that finds a video source, and set back to null by
	 * releaseVideoView so a later showVideo builds a new one.
	 */
	private LegacyVideoViewContainer videoView;
	/**
	 * Kept so a color set before the controls exist is applied when showVideo creates them.
	 */
	private String muteButtonColor;
	/**
	 * Set once the player reports it is prepared; the resize animation listener reads it to decide
	 * whether the spinner still needs showing.
	 */
	private boolean prepared = false;
	private LegacyVideoControls videoControls;
	/**
	 * Captures the src value of the first source tag inside a video element; DOTALL lets the match
	 * span line breaks. Example: '<video autoplay><source src="a.mp4"></video>' gives group 1 as
	 * 'a.mp4'.
	 */
	private final static Pattern videoSourcePattern = Pattern.compile(
			"<video.*?>.*?<source.*?src=\"(.*?)\".*?</video>", Pattern.DOTALL);
	/**
	 * Vertical placement rule for the video layout params, changed by setPosition and applied
	 * again by showVideo and restoreSavedLayout.
	 */
	private int videoRule = RelativeLayout.ALIGN_TOP; // default to top
	/**
	 * Copy of the layout taken by expandToScreen before going full screen, applied again by
	 * restoreSavedLayout.
	 */
	private RelativeLayout.LayoutParams savedLayoutParams; // for use when
															// expanding to the
															// full screen

	private final ProgressBar loadingSpinner;

	/**
	 * The spinner is built here but only added to the video container when showVideo creates it;
	 * its params centre it there.
	 */
	public VideoAdHandler(YocAdManager manager) {
		adManager = manager;

		loadingSpinner = new ProgressBar(adManager.context, null, android.R.attr.progressBarStyleInverse);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		loadingSpinner.setLayoutParams(lp);
	}

	/**
	 * Maps the position string to a RelativeLayout rule. null or "top" gives ALIGN_TOP, "middle"
	 * gives CENTER_VERTICAL, and any other value gives ALIGN_PARENT_BOTTOM. The new rule takes
	 * effect on the next showVideo call.
	 */
	final void setPosition(String position) {
		if (position == null || position.equals("top")) {
			videoRule = RelativeLayout.ALIGN_TOP;
		} else if (position.equals("middle")) {
			videoRule = RelativeLayout.CENTER_VERTICAL;
		} else {
			videoRule = RelativeLayout.ALIGN_PARENT_BOTTOM;
		}
	}

	/**
	 * Returns without action on API 11 and above, or when the template has no video element with a
	 * source src. shouldStart is only read once the player is prepared: playback is always
	 * requested, then paused on prepare when shouldStart is false.
	 */
	final void showVideo(final boolean shouldStart) {
		// Only needed below API 11
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			return;

		String videoFile = null;
		// Reads adManager.adTemplate directly, so a template must be set before this runs; a null
		// template throws NullPointerException here.
		if (adManager.adTemplate.indexOf("<video") >= 0) {
			Matcher matcher = videoSourcePattern.matcher(adManager.adTemplate);
			if (matcher.find()) {
				videoFile = matcher.group(1);
			} else
				return;
		}
		// a template without a video element has nothing to show
		if (videoFile == null)
			return;

		if (videoView == null) {
			// Create the video view and insert it into the web view
			videoView = new LegacyVideoViewContainer(adManager.context);
			// Controls get a size of 50 dp in pixels through the manager's density, e.g. 100 px at
			// density 2.0.
			videoControls = new LegacyVideoControls(adManager.context, videoView, (int) (50 * adManager.density));
			videoControls.setVideoControlsListener(controlsListener);
			// The controls are told about each play and pause of the container, so their state
			// follows playback.
			videoView.setVideoViewListener(videoControls);

			videoView.setOnClickListener(videoClickListener);
			if (muteButtonColor != null)
				videoControls.setMuteButtonColor(muteButtonColor);
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				videoView.setMediaController(null);
				videoView.setOnClickListener(null);
			}
			
			// The container is added as a sibling of the ad view, so the ad view must already sit
			// in a ViewGroup.
			final ViewGroup parent = (ViewGroup) adManager.adView.getParent();
			parent.addView(videoView);

			// Insert and initially hide the loading spinner over the video view
			loadingSpinner.setVisibility(View.GONE);
			videoView.addView(loadingSpinner);
			// Non-inline ads show the spinner at once; inline ads show it when the resize
			// animation ends, unless the video is prepared by then.
			if (!adManager.inlineAd)
				loadingSpinner.setVisibility(View.VISIBLE);

			// Notify the ad when the video has ended
			videoView.addOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public final void onCompletion(MediaPlayer arg0) {
					// Calls the page's videoEnded function only if the page defines it.
					adManager.adView.injectJs("if(videoEnded){videoEnded()}");
				}
			});

			videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
					// Returning false lets VideoView carry on with its own error handling.
					return false;
				}
			});
		}

		// Recreate videoView layout params
		RelativeLayout.LayoutParams videoLayoutParams = new RelativeLayout.LayoutParams(
				adManager.videoWidth,
				adManager.videoHeight);
		// The params are rebuilt on every call, so a changed position takes effect.
		videoLayoutParams.addRule(videoRule);
		videoView.setLayoutParams(videoLayoutParams);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			if (videoView != null && videoView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
				// Inline ads start at height 0 and width videoWidth. In the RESIZED state a 700 ms
				// ResizeAnimation runs with the ad view's current layout width and pendingAdSpace,
				// and its listener handles the spinner. Other ads get the full video size at once.
				if (adManager.inlineAd) {
					layoutParams.height = 0;
					layoutParams.width = adManager.videoWidth;
					videoView.setLayoutParams(layoutParams);
					if (adManager.state == MraidProperties.State.RESIZED) {
						ResizeAnimation anim = new ResizeAnimation(
								videoView,
								// Use current adView width (or old ad width) for
								// initial animation
								adManager.adView.getLayoutParams().width,
								adManager.pendingAdSpace);
						anim.setDuration(700);
						videoView.startAnimation(anim);
						anim.setAnimationListener(resizeAnimationListener);
					}
				} else {
					layoutParams.height = adManager.videoHeight;
					layoutParams.width = adManager.videoWidth;
					videoView.setLayoutParams(layoutParams);
				}
			}
		}

		videoView.setMediaController(null);

		// The prepared listener below hides the spinner, starts the ad's duration timer in the
		// page and sets prepared.
		videoView.setVideoURI(Uri.parse(videoFile));
		videoView.start();
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public final void onPrepared(MediaPlayer mp) {
				adManager.adView.injectStartDurationTimer();
				loadingSpinner.setVisibility(View.GONE);
				prepared = true;
				if (!shouldStart)
					videoView.pause();
			}
		});
	}

	/**
	 * Non-inline ads go through showVideo each time, which reuses an existing container but sets
	 * the URI again. Inline ads only call showVideo when no container exists, and otherwise resume
	 * the current player.
	 */
	public final void resume() {
		if (!adManager.inlineAd)
			// Expandable ads need to create the videoView first
			showVideo(true);
		else {
			if (videoView == null) {
				showVideo(true);
				return;
			}
			videoView.start();
		}
	}

	final void stop() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && videoView != null) {
			videoView.stopPlayback();
		}
	}

	/**
	 * The bound GINGERBREAD_MR1 and below is the same range as below HONEYCOMB. The work is posted
	 * to the UI thread, which needs the manager's context to be an Activity.
	 */
	final void pauseVideo() {
		// Only needed below API 11
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			((Activity) adManager.context).runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					if (videoView != null)
						videoView.pause();
					if (loadingSpinner != null)
						loadingSpinner.setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * On API levels below 11, videoView is null afterwards, so the next showVideo builds a new
	 * container.
	 */
	final void release() {
		if (videoView == null)
			return;
		videoView.stopPlayback();
		releaseVideoView();
	}

	private void releaseVideoView() {
		// Release the video view used for <11 devices.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && videoView != null) {
			videoView.stopPlayback();
			// A failed removal is ignored, so the reference is still cleared below.
			try {
				((ViewGroup) videoView.getParent()).removeView(videoView);
			} catch (IllegalStateException e) {
			}
			videoView = null;
		}
	}

	/**
	 * Pauses, then animates the container with videoWidth and 0 over 700 ms. The container stays
	 * attached, so resizeToAd can bring it back.
	 */
	final void collapse() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && videoView != null) {
			videoView.pause();

			ResizeAnimation collapse = new ResizeAnimation(
					videoView,
					adManager.videoWidth,
					0);

			collapse.setDuration(700);
			videoView.startAnimation(collapse);
		}
	}

	/**
	 * Saves a copy of the current params, then sizes the container to the full display in pixels,
	 * centred vertically, on the UI thread.
	 */
	final void expandToScreen() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			((Activity) adManager.context).runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					if (videoView == null)
						return;

					if (videoView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
						DisplayMetrics metrics = adManager.context
								.getResources().getDisplayMetrics();

						savedLayoutParams = new RelativeLayout.LayoutParams(
								videoView.getLayoutParams());

						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
								metrics.widthPixels, metrics.heightPixels);
						lp.addRule(RelativeLayout.CENTER_VERTICAL);
						videoView.setLayoutParams(lp);
					}
				}
			});
		}
	}

	/**
	 * Applies the saved params again with the current position rule. The copy is kept, so repeated
	 * calls restore the same layout.
	 */
	final void restoreSavedLayout() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && savedLayoutParams != null) {
			if (savedLayoutParams != null && videoView != null) {
				((Activity) adManager.context).runOnUiThread(new Runnable() {
					@Override
					public final void run() {
						savedLayoutParams.addRule(videoRule);
						videoView.setLayoutParams(savedLayoutParams);
					}
				});
			}
		}
	}

	/**
	 * Only a non-null option that is blank after trimming, such as "  ", hides the play button;
	 * any other value leaves it as it is.
	 */
	final void updatePlayButton(final String option) {
		((Activity) adManager.context).runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				if (option != null && option.trim().isEmpty()) {
					// Don't show the play button
					if (videoView != null && Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
						videoControls.hidePlayButton();
				}
			}
		});
	}

	/**
	 * Animates the container with videoWidth and videoHeight over 700 ms. For bottom-positioned
	 * ads it first sets a top margin of 20 dp, e.g. 40 px at density 2.0. When the animation ends,
	 * the spinner is shown unless the video is prepared.
	 */
	final void resizeToAd() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && videoView != null) {
			ResizeAnimation resize = new ResizeAnimation(
					videoView,
					adManager.videoWidth,
					adManager.videoHeight);

			resize.setDuration(700);

			if (adManager.adPosition == EnhancedMraidProperties.AdPosition.BOTTOM) {
				// adjust margin to show clickable video play button
				RelativeLayout.LayoutParams videoLayoutParams = (RelativeLayout.LayoutParams) videoView
						.getLayoutParams();
				videoLayoutParams.setMargins(0, (int) (20 * adManager.density),
						0, 0);
			}

			resize.setAnimationListener(resizeAnimationListener);
			videoView.startAnimation(resize);
		}
	}

	final void setMuteButtonColor(String color) {
		if (videoControls != null)
			videoControls.setMuteButtonColor(color);

		// Stored even when controls exist, so a container built later gets the same color.
		muteButtonColor = color;
	}

	// Callbacks and listeners
	private final Animation.AnimationListener resizeAnimationListener = new Animation.AnimationListener() {
		@Override
		public final void onAnimationEnd(Animation animation) {
			// Show the loading spinner after the animation completes,
			// unless the video is already prepared
			if (!prepared)
				loadingSpinner.setVisibility(View.VISIBLE);
		}

		@Override
		public final void onAnimationRepeat(Animation animation) {
		}

		@Override
		public final void onAnimationStart(Animation animation) {
		}
	};

	/**
	 * Passes taps on the native video to the page by clicking its first video element through
	 * JavaScript.
	 */
	private final View.OnClickListener videoClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View v) {
			adManager.adView
					.injectJs("(function() { document.querySelector('video').click(); })();");
		}
	};

	/**
	 * Mute sets the device volume to 0.0 and unmute always sets 0.5, whatever the level was before
	 * muting. Play and pause act on the container directly.
	 */
	private final LegacyVideoControls.VideoControlsListener controlsListener = new LegacyVideoControls.VideoControlsListener() {
		@Override
		public final void onMuteClick() {
			MediaVolumeManager.getInstance(adManager.context).setDeviceVolume(0.0f);
		}

		@Override
		public final void onUnmuteClick() {
			MediaVolumeManager.getInstance(adManager.context).setDeviceVolume(0.5f);
		}

		@Override
		public final void onPlayClick() {
			videoView.start();
		}

		@Override
		public final void onPauseClick() {
			videoView.pause();
		}
	};
}
