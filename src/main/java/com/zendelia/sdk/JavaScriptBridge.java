/*
 * Carries out the calls that ad HTML running in a WebView makes through @JavascriptInterface
 * methods, acting on the shared ad manager: it switches the ad between default, resized, expanded
 * and hidden states, opens URLs, manages the close button, reports sizes and positions, stores
 * pictures, creates calendar events and plays videos. Because JavaScript calls arrive off the UI
 * thread, every view change is posted with runOnUiThread. State lives mostly in manager fields
 * such as state, useCustomClose, resizeProperties and alertData, while this bridge keeps the views
 * it builds for an MRAID resize so that restoreFromResize can undo them. setResizeProperties must
 * run before resize, and after destroy the methods that check the active flag do nothing.
 */
package com.zendelia.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.zendelia.location.DeviceOrientationManager;
import com.zendelia.sdk.adview.LandingPageView;
import com.zendelia.sdk.adview.YocAdViewContainer;
import com.zendelia.sdk.mraid.EnhancedMraidProperties;
import com.zendelia.sdk.mraid.JavaScriptBridgeInterface;
import com.zendelia.sdk.mraid.MraidProperties;
import com.zendelia.sdk.mraid.NativeFeature;
import com.zendelia.sdk.mraid.StorePictureTask;
import com.zendelia.sdk.mraid.StorePictureTaskOutcome;
import com.zendelia.sdk.util.CalendarParser;
import com.zendelia.sdk.util.Constants;
import com.zendelia.sdk.util.ResizeAnimation;
import com.zendelia.sdk.util.Util;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.Date;

/**
 * Implements a bridge for methods that can be called from HTML code.
 */
class JavaScriptBridge implements DeviceOrientationManager.Callback,
		JavaScriptBridgeInterface, StorePictureTask.Callback {
	/** Reference to parent ad manager. */
	final YocAdManager adManager;

	/** Whether the bridge still handles calls. */
	private boolean active = true;

	/** Root of the activity window. */
	ViewGroup decorView = null;

	/** Close button. */
	private Button closeButton = null;

	/** Layout embedding the resized ad. */
	RelativeLayout resizeLayout = null;

	/** Layout params of the advertisement before resizing. */
	private ViewGroup.LayoutParams originalLayoutParams = null;

	/**
	 * Creates new JS bridge.
	 * 
	 * @param yocAdManager
	 *            the parent ad manager
	 */
	JavaScriptBridge(final YocAdManager yocAdManager) {
		// The bridge holds only this reference, and every piece of ad state it reads or changes
		// goes through the manager.
		adManager = yocAdManager;
	}

	/**
	 * Detaches only the button that resize added to resizeLayout. Both fields start null, so
	 * before any MRAID resize this does nothing.
	 */
	public void removeCloseButtonFromParent() {

		if (!active) {
			return;
		}

		if (resizeLayout != null && closeButton != null) {
			resizeLayout.removeView(closeButton);
		}
	}

	/**
	 * The effect depends on adManager.state. EXPANDED shrinks back to the sizes saved by expand,
	 * RESIZED undoes either an MRAID resize or the custom resize, and DEFAULT hides the ad and
	 * moves it to HIDDEN. In any other state only the orientation reset and the video pause
	 * happen.
	 */
	@Override
	@JavascriptInterface
	public void close() {
		
		if (!active) {
			return;
		}

		// The manager's context must be an Activity, because all layout changes below are posted
		// through runOnUiThread.
		final Activity activity = (Activity) adManager.context;

		// reset forced rotation
		adManager.orientationHandler.resetScreenOrientation();

		// Playback is paused in every state before the layout changes, including when the call
		// ends up doing nothing else.
		adManager.videoAdHandler.pauseVideo();

		if (adManager.state == MraidProperties.State.EXPANDED) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The ad view's state and the manager's state are set together, so the
					// JavaScript side and the native side agree on DEFAULT.
					adManager.adView.setState(MraidProperties.State.DEFAULT);
					adManager.state = MraidProperties.State.DEFAULT;
					// do not directly apply changes any more
					adManager.orientationHandler.setDirectlyApplyChanges(false);
					adManager.orientationHandler.resetScreenOrientation();
					adManager.setCloseButtonLayoutVisible(false);

					RelativeLayout.LayoutParams adViewParams = (RelativeLayout.LayoutParams) adManager.adView
							.getLayoutParams();
					// defaultWidth and defaultHeight hold the container size that expand recorded
					// before it switched the container to WRAP_CONTENT.
					adManager.adContainer.getLayoutParams().width = adManager.defaultWidth;
					adManager.adContainer.getLayoutParams().height = adManager.defaultHeight;
					// The ad view goes back to its creative size scaled to pixels. For example,
					// adWidth 320 with scale 1.5 gives 480 px.
					adViewParams.width = (int) (adManager.adWidth * adManager.scale);
					adViewParams.height = (int) (adManager.adHeight * adManager.scale);
					adManager.adView.setLayoutParams(adViewParams);
				}
			});
		} else if (adManager.state == MraidProperties.State.RESIZED) {
			adManager.adBridge.resetExpandableVideo();

			activity.runOnUiThread(new Runnable() {
				public void run() {
					// resize sets isMraidResize to true and resizeOpen sets it to false, which
					// decides whether the wrapped views are torn down or the custom resize
					// animation runs back.
					if (adManager.isMraidResize) {
						restoreFromResize();
					} else {
						adManager.resizeAd("true");
					}
				}
			});
		} else if (adManager.state == MraidProperties.State.DEFAULT) {
			// Called before the hide is posted, while the ad is still in DEFAULT state.
			adManager.adView.resetViewableStateThread();

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adManager.pause();
					adManager.adView.setVisibility(View.GONE);
					adManager.setCloseButtonLayoutVisible(false);

					ViewGroup.LayoutParams layoutParams = adManager.adContainer
							.getLayoutParams();
					// A 0x0 container makes the hidden ad take no space in the host layout.
					layoutParams.width = 0;
					layoutParams.height = 0;
					adManager.adView.setState(MraidProperties.State.HIDDEN);
					adManager.state = MraidProperties.State.HIDDEN;

					// Stops the sensor listener that enableOrientationSensor may have started.
					DeviceOrientationManager.getInstance(adManager.context)
							.stopListening();

					// A 1x1 ad size is the same test useCustomClose uses to pick out
					// interstitials, so only those report an interstitial close.
					if (adManager.adWidth == 1 && adManager.adHeight == 1)
						adManager.adActionTracker.onInterstitialClosed();
				}
			});
		}
	}

	/**
	 * When setExitApplicationAlertData has stored alert texts, the user must confirm first, and
	 * the landing-page event and the browser launch happen only on OK. Cancel does nothing.
	 * Without alert data, the URL opens at once. The tracker gets true here and false from
	 * openInAppView.
	 */
	@Override
	@JavascriptInterface
	public void openInBrowser(final String url) {
		if (!active) {
			return;
		}

		final Context context = adManager.context;

		if (adManager.alertData != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(adManager.alertData.getTitle());
			builder.setMessage(adManager.alertData.getMessage());
			builder.setPositiveButton(adManager.alertData.getOKButtonLabel(),
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,
								final int which) {
							adManager.adActionTracker.onLandingPageOpened(true);
							// The URL is decoded only after confirmation, inside the OK handler.
							String decodedUrl = Util
									.decodeUrl(url);
							Util.openURLInBrowser(context, decodedUrl);
						}
					});
			builder.setNegativeButton(
					adManager.alertData.getCancelButtonLabel(),
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,
								final int which) {
							// cancel pressed, no action
						}
					});
			builder.show();
		} else {
			// The tracker is notified before the browser is launched, the same order the OK
			// handler uses.
			adManager.adActionTracker.onLandingPageOpened(true);
			final String finalUrl = Util.decodeUrl(url);
			Util.openURLInBrowser(context, finalUrl);
		}
	}

	/**
	 * Overlays a full-window layout on the activity's decor view that holds a LandingPageView
	 * below the status bar and action bar. Its close listener removes the overlay, and
	 * landingPageShown records whether it is on screen.
	 */
	@Override
	@JavascriptInterface
	public void openInAppView(final String url) {
		if (!active) {
			return;
		}

		final Activity activity = (Activity) adManager.context;
		// Decoded on the calling thread so the posted runnable captures a final copy.
		final String finalUrl = Util.decodeUrl(url);
		activity.runOnUiThread(new Runnable() {
			public void run() {
				final RelativeLayout layout = new RelativeLayout(
						adManager.context);
				layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				adManager.landingPageView = new LandingPageView(
						adManager.context, true);
				adManager.landingPageView.loadUrl(finalUrl);
				adManager.landingPageView
						.setOnCloseButtonClickListener(new View.OnClickListener() {
							public void onClick(final View v) {
								// The parent is null once the overlay has already been removed, so
								// a second click returns without firing another close event.
								ViewParent rootView = layout.getParent();
								if (rootView == null)
									return;
								((ViewGroup) rootView).removeView(layout);
								adManager.landingPageShown = false;
								adManager.adActionTracker.onLandingPageClosed();
							}
						});
				DisplayMetrics metrics = adManager.context.getResources()
						.getDisplayMetrics();
				int actionBarHeight = adManager.getActionBarHeight();
				int statusBarHeight = adManager.getStatusBarHeight();
				// Worked example: a status bar of 75 px and an action bar of 168 px give an offset
				// of 243. On a 2400 px tall screen the page is then 2157 px high with a 243 px top
				// margin.
				int offset = actionBarHeight + statusBarHeight;
				ViewGroup overlay = (ViewGroup) ((Activity) adManager.context)
						.getWindow().getDecorView();
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, metrics.heightPixels
								- offset);
				params.topMargin = offset;
				adManager.landingPageView.setLayoutParams(params);
				layout.addView(adManager.landingPageView);
				// The overlay is added to the decor view rather than the ad container, so it
				// covers the whole activity content and not just the banner.
				overlay.addView(layout);
				layout.bringToFront();
				adManager.landingPageShown = true;
				adManager.adActionTracker.onLandingPageOpened(false);
			}
		});
	}

	/**
	 * The flag is parsed and stored on the UI thread. The native button is shown only when the ad
	 * is a 1x1 interstitial or currently expanded, and only if the creative does not draw its own
	 * close control.
	 */
	@Override
	@JavascriptInterface
	public void useCustomClose(final String value) {
		
		if (!active) {
			return;
		}

		Activity activity = (Activity) adManager.context;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				adManager.useCustomClose = MraidProperties.createBoolean(value);

				if (adManager.adWidth == 1 && adManager.adHeight == 1
						|| adManager.state == MraidProperties.State.EXPANDED) {
					adManager.showCloseButton(!adManager.useCustomClose);
				}
			}
		});
	}

	/**
	 * DeviceOrientationManager is obtained per context, and this bridge becomes its callback, so
	 * tilt readings return through onOrientationChanged. close in DEFAULT state stops the
	 * listening again.
	 */
	@Override
	@JavascriptInterface
	public void enableOrientationSensor() {
		
		if (!active) {
			return;
		}

		DeviceOrientationManager orientationManager = DeviceOrientationManager
				.getInstance(adManager.context);
		orientationManager.setCallback(this);
		orientationManager.startListening();
	}

	/**
	 * Stores the ad position, trigger height and default-height flag on the manager, then asks the
	 * manager to run its resize with the anim string on the UI thread. The stored values are set
	 * before posting, so resizeAd sees them.
	 */
	@Override
	@JavascriptInterface
	public void resizeClose(final String anim, final String adPos,
			final String closeBtnPos, final String offscreen,
			final String creativeTriggerHeight,
			final String hasStandardTrigger) {
		
		if (!active) {
			return;
		}

		final Activity activity = (Activity) adManager.context;

		adManager.adPosition = EnhancedMraidProperties.AdPosition
				.create(adPos);
		adManager.resizeHeight = MraidProperties
				.createInteger(creativeTriggerHeight);
		// resizeOpen reads this flag to add 20 dp of padding to the opened height.
		adManager.useDefaultHeight = MraidProperties
				.createBoolean(hasStandardTrigger);

		activity.runOnUiThread(new Runnable() {
			public void run() {
				adManager.resizeAd(anim);
			}
		});
	}

	/**
	 * Runs the custom, non-MRAID resize: it animates the ad view's height to size dp plus optional
	 * padding, keeping the stored or current width.
	 */
	@Override
	@JavascriptInterface
	public void resizeOpen(final String anim, final String position,
			final String closePos, final String offscreen, final String size) {
		
		if (!active) {
			return;
		}

		final int adSpace;
		try {
			// A non-numeric size fires an error event and returns before any manager field
			// changes.
			adSpace = Integer.parseInt(size);
		} catch (NumberFormatException e) {
			adManager.adView.fireErrorEvent("Resize size is invalid.",
					"resizeOpen");
			return;
		}

		final Activity activity = (Activity) adManager.context;

		// Marks the resize as custom, so close later calls resizeAd instead of restoreFromResize.
		adManager.isMraidResize = false;
		adManager.adPosition = EnhancedMraidProperties.AdPosition
				.create(position);
		// The container's current size is recorded in defaultWidth and defaultHeight, as expand
		// and resize also do.
		adManager.defaultWidth = adManager.adContainer.getLayoutParams().width;
		adManager.defaultHeight = adManager.adContainer.getLayoutParams().height;
		// A resizeWidth of 0 means no width has been stored yet, so the ad view's current layout
		// width is used.
		if (adManager.resizeWidth == 0)
			adManager.resizeWidth = adManager.adView.getLayoutParams().width;

		final int extraPadding = adManager.useDefaultHeight ? 20 : 0;

		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Worked example: a size of "100", padding 20 and density 2 give a target height
				// of (100 + 20) * 2 = 240 px.
				Animation resizeAnimation = new ResizeAnimation(
						adManager.adView, adManager.resizeWidth,
						(int) ((adSpace + extraPadding) * adManager.density));
				// The same 700 ms duration as expand.
				resizeAnimation.setDuration(700);
				resizeAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(final Animation animation) {
						// Taps are blocked while the animation runs and restored in
						// onAnimationEnd.
						adManager.adView.setClickable(false);
						adManager.adView.setLongClickable(false);
					}

					@Override
					public void onAnimationRepeat(final Animation animation) {
					}

					@Override
					public void onAnimationEnd(final Animation animation) {
						adManager.adView.setClickable(true);
						adManager.adView.setLongClickable(true);
						adManager.showCloseButton(!adManager.useCustomClose);
						adManager.setCloseButtonLayoutVisible(true);
					}
				});
				adManager.adView.startAnimation(resizeAnimation);
				// Unlike expand, the RESIZED state is set right after the animation starts, not
				// when it ends.
				adManager.pendingAdSpace = adSpace;
				adManager.videoAdHandler.resizeToAd();
				adManager.adView.setState(MraidProperties.State.RESIZED);
				adManager.state = MraidProperties.State.RESIZED;
			}
		});
	}

	/**
	 * Parses the position, lets the manager rebuild the close button for it and shows the button
	 * unless the creative uses its own close control.
	 */
	@Override
	@JavascriptInterface
	public void setCloseButtonPosition(final String pos) {
		
		if (!active) {
			return;
		}

		final Activity activity = (Activity) (adManager.context);
		activity.runOnUiThread(new Runnable() {
			public void run() {
				adManager.updateCloseButton(EnhancedMraidProperties.CloseButtonPosition
						.create(pos));
				adManager.showCloseButton(!adManager.useCustomClose);
			}
		});
	}

	/**
	 * An enabled value that parses as true stores the dialog texts that openInBrowser shows before
	 * leaving the app. Any other value clears them, so links open without asking. Note the
	 * argument order: OK label before cancel label.
	 */
	@Override
	@JavascriptInterface
	public void setExitApplicationAlertData(final String enabled,
			final String title, final String message,
			final String cancelButton, final String okButton) {
		
		if (!active) {
			return;
		}

		if (MraidProperties.createBoolean(enabled)) {
			adManager.alertData = new EnhancedMraidProperties.AlertData(title,
					message, okButton, cancelButton);
		} else {
			adManager.alertData = null;
		}
	}

	/**
	 * Width, height and the custom-close flag are parsed with MraidProperties helpers. The flag is
	 * also copied to the manager, so expand and close-button display follow it.
	 */
	@Override
	@JavascriptInterface
	public void setExpandProperties(final String width, final String height,
			final String useCustomClose) {
		
		if (!active) {
			return;
		}

		adManager.expandProperties = new MraidProperties.ExpandProperties(
				MraidProperties.createInteger(width),
				MraidProperties.createInteger(height),
				MraidProperties.createBoolean(useCustomClose));

		adManager.useCustomClose = adManager.expandProperties.getUseCustomClose();
	}

	/**
	 * Records the container size, lets the container wrap its content, brings it to the front and
	 * animates the ad view to fill the visible window below the action bar.
	 */
	@Override
	@JavascriptInterface
	public void expand() {
		
		if (!active) {
			return;
		}

		final Activity activity = (Activity) adManager.context;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// These saved values are what close restores when it leaves EXPANDED.
				adManager.defaultWidth = adManager.adContainer
						.getLayoutParams().width;
				adManager.defaultHeight = adManager.adContainer
						.getLayoutParams().height;

				adManager.adContainer.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
				adManager.adContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

				adManager.adContainer.bringToFront();

				final int width;
				final int height;
				final Rect rectangle = new Rect();
				Window window = ((Activity) adManager.context).getWindow();
				// The visible display frame excludes the status bar, and the action bar is
				// subtracted separately. For example, a 1080x2280 frame with a 168 px action bar
				// gives a target of 1080x2112.
				window.getDecorView().getWindowVisibleDisplayFrame(rectangle);

				Point size = new Point(rectangle.width(), rectangle.height()
						- adManager.getActionBarHeight());

				width = size.x;
				height = size.y;
				Animation resizeAnimation = new ResizeAnimation(
						adManager.adView, width, height);
				resizeAnimation.setDuration(700);
				resizeAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(final Animation animation) {
						adManager.adView.setClickable(false);
						adManager.adView.setLongClickable(false);
					}

					@Override
					public void onAnimationRepeat(final Animation animation) {
					}

					@Override
					public void onAnimationEnd(final Animation animation) {
						adManager.adView.setClickable(true);
						adManager.adView.setLongClickable(true);
						// The state becomes EXPANDED only when the animation ends, so during the
						// 700 ms the ad still reports its previous state.
						adManager.adView.setState(MraidProperties.State.EXPANDED);
						adManager.state = MraidProperties.State.EXPANDED;

						// The requested orientation is applied now, and later orientation property
						// changes take effect at once until close turns this off.
						adManager.orientationHandler.applyScreenOrientation();
						adManager.orientationHandler
								.setDirectlyApplyChanges(true);
						adManager.setCloseButtonLayoutVisible(true);
						adManager.showCloseButton(!adManager.useCustomClose);
					}
				});
				// The button is hidden at the start so it cannot be tapped mid-animation, then
				// shown in onAnimationEnd unless the creative uses custom close.
				adManager.showCloseButton(false);
				adManager.adView.startAnimation(resizeAnimation);
			}
		});
	}

	/**
	 * Receives readings from DeviceOrientationManager after enableOrientationSensor and forwards
	 * the three tilt values to the ad view, but only while both the manager and its view exist.
	 */
	@Override
	@JavascriptInterface
	public void onOrientationChanged(final float tx, final float ty,
			final float tz) {
		
		if (!active) {
			return;
		}

		if (adManager != null && adManager.adView != null) {
			adManager.adView.updateTiltValues(tx, ty, tz);
		}
	}

	/**
	 * Returns the ad view's position and size in density-independent units as a JSON string, or
	 * null after destroy. y is measured from below the status bar and action bar.
	 */
	@Override
	@JavascriptInterface
	public String getCurrentPosition() {
		
		if (!active) {
			return null;
		}

		int[] coords = new int[2];
		adManager.adView.getLocationOnScreen(coords);

		int height = Math.round(adManager.adView.getLayoutParams().height
				/ adManager.density);
		int width = Math.round(adManager.adView.getLayoutParams().width
				/ adManager.density);
		int x = Math.round(coords[0] / adManager.density);
		// Worked example: density 2, a screen y of 400, a status bar of 50 and an action bar of
		// 112 give y = round(238 / 2) = 119.
		int y = Math.round((coords[1] - adManager.getStatusBarHeight() - adManager
				.getActionBarHeight()) / adManager.density);

		return "{ \"x\" : " + x + " , \"y\" : " + y + " , \"width\" : "
				+ width + " , \"height\" : " + height + " }";
	}

	// returns the visible screen size, not the size of the ad view
	@Override
	@JavascriptInterface
	public String getMaxSize() {
		// Worked example: a 1080x2400 display at density 3, with a 72 px status bar and 168 px
		// action bar, gives a width of 360 and a height of round(2160 / 3) = 720.
		int statusBar = adManager.getStatusBarHeight();
		int actionBar = adManager.getActionBarHeight();

		Display display = ((Activity) adManager.context).getWindowManager()
				.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		int maxSizeX = Math.round(metrics.widthPixels / metrics.density);
		// exclude status bar and action bar height
		int maxSizeY = Math.round((metrics.heightPixels - actionBar - statusBar)
				/ metrics.density);

		return "{\"width\":" + maxSizeX + ", \"height\": " + maxSizeY + "}";
	}

	@Override
	@JavascriptInterface
	@SuppressLint("NewApi")
	public String getScreenSize() {
		// Reports the full display size in density-independent units. On API 17 and later
		// getRealSize includes the system bars, unlike getMaxSize. The result is divided by the
		// manager's density rather than the display metrics density.
		Display display = ((Activity) adManager.context).getWindowManager()
				.getDefaultDisplay();
		Point size = new Point();
		// public API since API level 17: Display.getRealSize(Point)
		// or since API level 13 (fallback): Display.getSize(Point)
		// or older API level (fallback).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			display.getRealSize(size);
		} else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                display.getSize(size);
            } else {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                display.getMetrics(displayMetrics);
                size.x = displayMetrics.widthPixels;
                size.y = displayMetrics.heightPixels;
            }
        }

		// Worked example: a 1080x2400 real size at density 3 gives 360x800.
		size.x = Math.round(size.x / adManager.density);
		size.y = Math.round(size.y / adManager.density);

		return "{\"width\":" + size.x + ", \"height\": " + size.y + "}";
	}

	@Override
	@JavascriptInterface
	public void setOrientationProperties(final String allowOrientationChange,
			final String forceOrientation) {
		// Boolean.parseBoolean yields true only for "true" in any letter case; null or any other
		// text gives false. forceOrientation is passed on as the raw string.
		boolean allowOrientationChangeBoolean = Boolean
				.parseBoolean(allowOrientationChange);
		adManager.orientationHandler
				.setOrientationProperties(allowOrientationChangeBoolean,
						forceOrientation);
	}

	@Override
	@JavascriptInterface
	public void storePicture(final String url) {
		
		if (!active) {
			return;
		}

		// Null texts make the four-argument overload fall back to its default message and button
		// labels.
		storePicture(url, null, null, null);
	}

	@Override
	@JavascriptInterface
	public void storePicture(final String urlStr, final String message,
			final String buttonYes, final String buttonNo) {
		
		if (!active) {
			return;
		}

		// A null or empty URL returns quietly without an error event, unlike a malformed one.
		if (urlStr == null || urlStr.length() <= 0) {
			return; // fast fail
		}

		// Feature support is looked up by the feature's string name, and a disabled feature also
		// returns without an event.
		if (!adManager.featureSupport.get(NativeFeature.STORE_PICTURE
				.toString())) {
			// disabled feature
			return;
		}

		final URL imageUrl;
		try {
			imageUrl = new URL(urlStr);
		} catch (MalformedURLException e) {
			adManager.adView.fireErrorEvent("Image URL is malformed.",
					"storePicture");
			return;
		}
		String realMessage = message;
		if (realMessage == null) {
			realMessage = "Do you want to save this picture to your device?";
		}
		String realButtonYes = buttonYes;
		if (realButtonYes == null) {
			realButtonYes = "yes";
		}
		String realButtonNo = buttonNo;
		if (realButtonNo == null) {
			realButtonNo = "no";
		}
		// The positive button starts the download task, whose outcome returns through
		// onTaskFinished. Both the negative button and cancelling the dialog fire the same refusal
		// error, so the creative always gets an event once the dialog is dismissed.
		AlertDialog alertDialog = new AlertDialog.Builder(adManager.context)
				.create();
		alertDialog.setMessage(realMessage);
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, realButtonYes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
						StorePictureTask task = new StorePictureTask(
								adManager.context, JavaScriptBridge.this);
						// The parsed URL is handed to the task. This bridge is its callback, so
						// completion reaches onTaskFinished.
						task.execute(imageUrl);
						// on task finished, result is delivered via callback
					}
				});
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, realButtonNo,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
						adManager.adView.fireErrorEvent(
								"User does not permit storing this picture.",
								"storePicture");
					}
				});
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				adManager.adView.fireErrorEvent(
						"User does not permit storing this picture.",
						"storePicture");
			}
		});
		alertDialog.show();
	}

	/**
	 * Reports the task outcome to the ad view: success fires a success event, and any other
	 * outcome fires an error with the outcome's own message. After destroy the result is dropped.
	 */
	@Override
	public void onTaskFinished(final StorePictureTaskOutcome result) {
		
		if (!active) {
			return;
		}

		if (result == StorePictureTaskOutcome.SUCCESS) {
			adManager.adView.fireSuccessEvent("storePicture");
		} else {
			adManager.adView.fireErrorEvent(result.getErrorMessage(),
					"storePicture");
		}
	}

	/**
	 * The creative calls this when it registers a tilt listener, and the sensor starts only then.
	 */
	@JavascriptInterface
	public void addedTiltEvenetListener() {
		
		if (!active) {
			return;
		}

		// if an ad has a tilt event listener, start accelerometer
		enableOrientationSensor();
	}

	/**
	 * Writes the message to standard error after a fixed prefix.
	 */
	@JavascriptInterface
	public void logMessage(final String msg) {
		
		if (!active) {
			return;
		}

		System.err.println("HAGANQ = " + msg);
	}

	/**
	 * tokenStr is appended to url with no separator, and the result goes through openInBrowser, so
	 * the exit alert and URL decoding apply as usual. For example, a url ending in a query
	 * parameter name and a tokenStr holding its value are joined directly.
	 */
	@JavascriptInterface
	public void open(final String url, final String external, final String tokenStr) {
		
		if (!active) {
			return;
		}

		openInBrowser(url + tokenStr);
	}

	/**
	 * All four numbers must parse. One bad value fires an error and leaves the previous
	 * resizeProperties in place. Values are in density-independent units, and resize scales them
	 * by density.
	 */
	@Override
	@JavascriptInterface
	public void setResizeProperties(final String width, final String height,
			final String customClosePosition, final String offsetX,
			final String offsetY, final String allowOffscreen) {
		
		if (!active) {
			return;
		}

		final int parsedWidth;
		final int parsedHeight;
		final int parsedOffsetX;
		final int parsedOffsetY;
		try {
			parsedWidth = Integer.parseInt(width);
			parsedHeight = Integer.parseInt(height);
			parsedOffsetX = Integer.parseInt(offsetX);
			parsedOffsetY = Integer.parseInt(offsetY);
		} catch (NumberFormatException e) {
			adManager.adView.fireErrorEvent(
					"Resize properties contain an invalid number.",
					"setResizeProperties");
			return;
		}

		adManager.resizeProperties = new MraidProperties.ResizeProperties(
				parsedWidth, parsedHeight,
				EnhancedMraidProperties.CloseButtonPosition
						.create(customClosePosition), parsedOffsetX,
				parsedOffsetY,
				EnhancedMraidProperties.createBoolean(allowOffscreen));
	}

	/**
	 * Reverses what resize built: the ad view and close button leave resizeLayout, the layout
	 * leaves the decor view, and the ad view returns to its container with its pre-resize layout
	 * params. This requires resize to have wrapped the ad first, so that resizeLayout, decorView
	 * and originalLayoutParams are set.
	 */
	final void restoreFromResize() {
		
		if (!active) {
			return;
		}

		final Activity activity = (Activity) (adManager.context);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				resizeLayout.removeView(adManager.adView);
				resizeLayout.removeView(closeButton);
				decorView.removeView(resizeLayout);
				// originalLayoutParams is not cleared here, so a later resize keeps restoring to
				// the size captured before the first one.
				adManager.adView.setLayoutParams(originalLayoutParams);
				adManager.adContainer.addView(adManager.adView);
				adManager.adView.setState(MraidProperties.State.DEFAULT);
				adManager.state = MraidProperties.State.DEFAULT;
				adManager.adActionTracker.onResizedAdClosed();
			}
		});
	}

	/**
	 * Performs an MRAID resize from the stored resizeProperties, which setResizeProperties must
	 * have filled. It places the ad at the container's screen location plus the offsets. Without
	 * allowOffscreen, the size must fit the screen and the position is clamped into it. With
	 * allowOffscreen, only the 50 dp close region must stay on screen. Checks run on the calling
	 * thread, and view changes are posted.
	 */
	@Override
	@JavascriptInterface
	public void resize() {
		
		if (!active) {
			return;
		}

		adManager.isMraidResize = true;

		// Worked example: at density 2 an offsetX of 10 becomes 20 px.
		final int offsetX = (int) (adManager.resizeProperties.getOffsetX() * adManager.density);
		final int offsetY = (int) (adManager.resizeProperties.getOffsetY() * adManager.density);
		final boolean allowOffscreen = adManager.resizeProperties
				.getAllowOffscreen();
		final int width = (int) (adManager.resizeProperties.getWidth() * adManager.density);
		final int height = (int) (adManager.resizeProperties.getHeight() * adManager.density);
		final EnhancedMraidProperties.CloseButtonPosition position = adManager.resizeProperties
				.getCustomClosePosition();
		// The 50 dp square is the close region, the same size createCloseButton gives the button.
		final int bannerButtonWidth = (int) (50 * adManager.density);
		final int bannerButtonHeight = (int) (50 * adManager.density);
		final DisplayMetrics metrics = adManager.context.getResources()
				.getDisplayMetrics();

		int viewCoords[] = new int[2];
		viewCoords[0] = 0;
		viewCoords[1] = 0;
		// The container's location is used rather than the ad view's, so offsets are relative to
		// where the banner sits in the host layout.
		adManager.adContainer.getLocationOnScreen(viewCoords);
		int left = viewCoords[0] + offsetX;
		int top = viewCoords[1] + offsetY;

		final Activity activity = (Activity) adManager.context;

		// The container size is recorded in defaultWidth and defaultHeight.
		adManager.defaultWidth = adManager.adContainer.getLayoutParams().width;
		adManager.defaultHeight = adManager.adContainer.getLayoutParams().height;

		int statusBarHeight = 0;
		int actionBarHeight = 0;

		if (!allowOffscreen) {
			statusBarHeight = adManager.getStatusBarHeight();
			actionBarHeight = adManager.getActionBarHeight();

			int screenWidth = metrics.widthPixels;
			int screenHeight = metrics.heightPixels - actionBarHeight
					- statusBarHeight;

			// For example, a 1200 px wide resize on a 1080 px screen fires this error and leaves
			// the ad untouched.
			if (width > screenWidth || height > screenHeight) {
				// width and height must not be larger than screen
				adManager.adView.fireErrorEvent(
						"The given resize dimensions are larger than the screen.",
						"resize");
				return;
			}

			// Worked example: screen width 1080, width 600 and left 700 give an overflow of 220,
			// so left moves to 480.
			if (left < 0) {
				left = 0;
			} else if (left + width > screenWidth) {
				int difference = (left + width) - screenWidth;
				left = left - difference;
			}
			// The top edge is kept below both bars. For example, with 240 px of bars a top of 100
			// becomes 240.
			if (top < statusBarHeight + actionBarHeight) {
				top = statusBarHeight + actionBarHeight;
			} else if (top + height > screenHeight + statusBarHeight
					+ actionBarHeight) {
				int difference = (top + height)
						- (screenHeight + statusBarHeight + actionBarHeight);
				top = top - difference;
			}
		} else {
			// The final else branch puts the region at the top right, which covers TOP_RIGHT and
			// any other position value.
			int offsetViewX = 0;
			int offsetViewY = 0;
			if (position == EnhancedMraidProperties.CloseButtonPosition.TOP_LEFT) {
				offsetViewX = offsetViewY = 0;
			} else if (position == EnhancedMraidProperties.CloseButtonPosition.BOTTOM_LEFT) {
				offsetViewX = 0;
				offsetViewY = height - bannerButtonHeight;
			} else if (position == EnhancedMraidProperties.CloseButtonPosition.BOTTOM_RIGHT) {
				offsetViewX = width - bannerButtonWidth;
				offsetViewY = height - bannerButtonHeight;
			} else if (position == EnhancedMraidProperties.CloseButtonPosition.CENTER) {
				// Worked example: width 600 and a 100 px button give offsetViewX = 300 - 50 = 250.
				offsetViewX = (width / 2) - (bannerButtonWidth / 2);
				offsetViewY = (height / 2) - (bannerButtonHeight / 2);
			} else if (position == EnhancedMraidProperties.CloseButtonPosition.BOTTOM_CENTER) {
				offsetViewX = (width / 2) - (bannerButtonWidth / 2);
				offsetViewY = height - bannerButtonHeight;
			} else if (position == EnhancedMraidProperties.CloseButtonPosition.TOP_CENTER) {
				offsetViewX = (width / 2) - (bannerButtonWidth / 2);
				offsetViewY = 0;
			} else {
				offsetViewX = width - bannerButtonWidth;
				offsetViewY = 0;
			}
			int currentCloseEventRegionLeft = offsetViewX + left;
			int currentCloseEventRegionTop = offsetViewY + top;
			int screenWidth = metrics.widthPixels;
			int screenHeight = metrics.heightPixels;

			// Here the whole display is used, bars included, since offscreen placement is allowed
			// for the ad itself.
			if (currentCloseEventRegionLeft < 0 || currentCloseEventRegionTop < 0
					|| currentCloseEventRegionLeft + bannerButtonWidth > screenWidth
					|| currentCloseEventRegionTop + bannerButtonHeight > screenHeight) {
				// close event region should not be off the screen
				adManager.adView
						.fireErrorEvent(
								"Resize must not move the MRAID close event region off the screen.",
								"resize");
				return;
			}
		}

		// Final copies let the posted runnable capture the possibly clamped position.
		final int finalLeft = left;
		final int finalTop = top;

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// store original layout params
				if (originalLayoutParams == null) {
					// Captured only on the first resize, so repeated resizes all restore to the
					// pre-resize params.
					originalLayoutParams = new ViewGroup.LayoutParams(adManager.adView.getLayoutParams());
				}

				// set the new dimensions (could happen several times)
				RelativeLayout.LayoutParams adParams = (RelativeLayout.LayoutParams) adManager.adView
						.getLayoutParams();
				adParams.setMargins(finalLeft, finalTop, Integer.MIN_VALUE,
						Integer.MIN_VALUE);
				adParams.width = width;
				adParams.height = height;

				// already wrapped - no need to wrap again
				if (!(adManager.adView.getParent() instanceof YocAdViewContainer)) {
					// refresh the layout of the wrapped ad view
					adManager.adView.getParent().requestLayout();

					// The ad is already inside resizeLayout, so only new margins and size need a
					// layout pass.
					adManager.adView.requestLayout();

					// remove the close button to be able to position it
					// relatively to AdView
					resizeLayout.removeView(closeButton);
					// The button is recreated because its align rules and margins depend on the
					// new position and size.
					closeButton = createCloseButton(position);
					resizeLayout.addView(closeButton);
				} else {
					// First resize: the ad view moves out of its container into a full-window
					// layout on the decor view, so it can extend beyond the banner's bounds.
					resizeLayout = new RelativeLayout(adManager.context);
					resizeLayout.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));

					adManager.adContainer.removeView(adManager.adView);
					resizeLayout.addView(adManager.adView);

					decorView = (ViewGroup) ((Activity) adManager.context)
							.getWindow().getDecorView();
					decorView.addView(resizeLayout);
					resizeLayout.bringToFront();
					resizeLayout.bringChildToFront(adManager.adView);

					adManager.adView.measure(width, height);
					adManager.adView.requestLayout();
					resizeLayout.requestLayout();
					adManager.adView.requestFocus();

					// The button is added after the ad view and brought to the front, so it sits
					// above the ad.
					closeButton = createCloseButton(position);
					resizeLayout.addView(closeButton);
					resizeLayout.bringChildToFront(closeButton);
				}

				// The tracker receives pixel sizes and the final clamped position.
				adManager.adActionTracker.onAdResized(width, height, finalLeft,
						finalTop, position);
				adManager.adView.setState(MraidProperties.State.RESIZED);
				adManager.state = MraidProperties.State.RESIZED;
			}
		});
	}

	/**
	 * Creates the close button positioned relative to the resized ad view.
	 */
	private Button createCloseButton(
			final EnhancedMraidProperties.CloseButtonPosition position) {

		if (!active) {
			return null;
		}

		// An empty, transparent button acts as an invisible tap region over the creative. Tapping
		// it runs the same close path as JavaScript. It returns null after destroy.
		Button button = new Button(adManager.context);
		button.setText("");
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				adManager.jsBridge.close();
			}
		});

		// A 50 dp square. For example, at density 2 it is 100 px on each side.
		int x = (int) (50 * adManager.density);
		int y = (int) (50 * adManager.density);

		int resizeWidth = (int) (adManager.resizeProperties
				.getWidth() * adManager.density);
		int resizeHeight = (int) (adManager.resizeProperties
				.getHeight() * adManager.density);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				x, y);
		RelativeLayout.LayoutParams adParams = (RelativeLayout.LayoutParams) adManager.adView
				.getLayoutParams();

		// The align rules anchor to the ad view's id, so the ad view and the button must share
		// resizeLayout for the rules to take effect.
		int topId = adManager.adView.getId();

		if (position == EnhancedMraidProperties.CloseButtonPosition.TOP_LEFT) {
			params.addRule(RelativeLayout.ALIGN_TOP, topId);
			params.addRule(RelativeLayout.ALIGN_LEFT, topId);
		} else if (position == EnhancedMraidProperties.CloseButtonPosition.BOTTOM_LEFT) {
			params.addRule(RelativeLayout.ALIGN_BOTTOM, topId);
			params.addRule(RelativeLayout.ALIGN_LEFT, topId);
		} else if (position == EnhancedMraidProperties.CloseButtonPosition.BOTTOM_RIGHT) {
			params.addRule(RelativeLayout.ALIGN_BOTTOM, topId);
			params.addRule(RelativeLayout.ALIGN_RIGHT, topId);
		} else if (position == EnhancedMraidProperties.CloseButtonPosition.CENTER) {
			// Centered positions use margins computed from the ad's own left margin. For example,
			// a leftMargin of 480, a resizeWidth of 600 and a 100 px button give 480 + 300 - 50 =
			// 730.
			params.leftMargin = adParams.leftMargin
					+ (resizeWidth / 2) - (x / 2);
			params.topMargin = adParams.topMargin
					+ (resizeHeight / 2) - (y / 2);
		} else if (position == EnhancedMraidProperties.CloseButtonPosition.BOTTOM_CENTER) {
			params.addRule(RelativeLayout.ALIGN_BOTTOM,
					adManager.adView.getId());
			params.leftMargin = adParams.leftMargin
					+ (resizeWidth / 2) - (x / 2);
		} else if (position == EnhancedMraidProperties.CloseButtonPosition.TOP_CENTER) {
			params.addRule(RelativeLayout.ALIGN_TOP, topId);
			params.leftMargin = adParams.leftMargin
					+ (resizeWidth / 2) - (x / 2);
		} else {
			params.addRule(RelativeLayout.ALIGN_TOP, topId);
			params.addRule(RelativeLayout.ALIGN_RIGHT, topId);
		}

		button.setLayoutParams(params);
		return button;
	}

	/**
	 * Sets the position for the ad.
	 */
	@Override
	@JavascriptInterface
	public void setAdPosition(final String pos) {
		
		if (!active) {
			return;
		}

		// Only stores the parsed position on the manager, and later resize calls read it from
		// there.
		adManager.adPosition = EnhancedMraidProperties.AdPosition.create(pos);
	}

	@Override
	@JavascriptInterface
	public void createCalendarEvent(final String description,
			final String location, final String summary, final String start,
			final String end, final String status, final String transparency,
			final String recurrence, final String reminder) {
		if (!active) {
			return;
		}

		// Builds an ACTION_EDIT intent for a calendar event. Empty fields are skipped, and nothing
		// is launched without a start time. Any date or recurrence that fails to parse fires an
		// error and returns before the activity starts.
		final Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setType("vnd.android.cursor.item/event");

		if (!location.equals("")) {
			intent.putExtra(Constants.EVENT_LOCATION, location);
		}
		if (!summary.equals("")) {
			intent.putExtra(Constants.EVENT_TITLE, summary);
		}
		if (!description.equals("")) {
			intent.putExtra(Constants.EVENT_DESCRIPTION, description);
		}
		// the event is only created when a start time is given
		if (!start.equals("")) {
			try {
				Date startTime = CalendarParser.parseDate(start);
				intent.putExtra(Constants.EVENT_START, startTime.getTime());
			} catch (ParseException e) {
				adManager.adView.fireErrorEvent(
						"Date format for start time is invalid.",
						"createCalendarEvent");
				return;
			}

			if (!end.equals("")) {
				try {
					Date endTime = CalendarParser.parseDate(end);
					intent.putExtra(Constants.EVENT_END, endTime.getTime());
				} catch (ParseException e) {
					adManager.adView.fireErrorEvent(
							"Date format for end time is invalid.",
							"createCalendarEvent");
					return;
				}
			}

			// "pending", empty or unrecognised status values add no status extra. The other three
			// map to the calendar's constants.
			if (!status.equals("") && !status.equals("pending")) {
				if (status.equals("tentative")) {
					intent.putExtra(Constants.EVENT_STATUS,
							Constants.EVENT_STATUS_ANDROID_TENTATIVE);
				} else if (status.equals("confirmed")) {
					intent.putExtra(Constants.EVENT_STATUS,
							Constants.EVENT_STATUS_ANDROID_CONFIRMED);
				} else if (status.equals("cancelled")) {
					intent.putExtra(Constants.EVENT_STATUS,
							Constants.EVENT_STATUS_ANDROID_CANCELED);
				}
			}

			if (!transparency.equals("")) {
				// transparency is not passed to the calendar
			}

			if (!recurrence.equals("")) {
				try {
					// The recurrence text is converted to an RRULE string, and a bad expiry date
					// inside it fails the whole call.
					String rrule = CalendarParser.convertRecurrence(recurrence);
					intent.putExtra(Constants.EVENT_RRULE, rrule);
				} catch (ParseException e) {
					adManager.adView
							.fireErrorEvent(
									"Date format for recurrence expiration date is invalid.",
									"createCalendarEvent");
					return;
				}
			}

			if (!reminder.equals("")) {
				// reminders are not passed to the calendar
			}

			// Started with the manager's context, so the user edits and saves the event in the
			// calendar app.
			adManager.context.startActivity(intent);
		}
	}

	/**
	 * Plays a video in an external video player.
	 * 
	 * @param uriStr
	 *            the URI string
	 */
	@Override
	@JavascriptInterface
	public void playVideo(final String uriStr) {
		if (!active) {
			return;
		}

		// A null or whitespace-only URI returns without any event.
		if (uriStr == null || uriStr.trim().length() <= 0) {
			return; // fast fail
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(uriStr), "video/*");
		adManager.context.startActivity(intent);
	}

	/**
	 * Destroys the bridge.
	 */
	public void destroy() {
		// ignore all further calls
		active = false;
	}
}
