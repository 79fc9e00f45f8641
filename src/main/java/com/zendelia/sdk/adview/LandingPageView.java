/*
 * Shows a landing page in a WebView inside a RelativeLayout, with a centred progress bar that is
 * hidden once loading reaches 100 percent. Links are loaded in the same web view. When expanded is
 * true, a bottom bar of four equal-width buttons (back, forward, refresh, close) is added, and the
 * web view keeps a 50 dp bottom margin for it. The back, forward and refresh buttons are dimmed at
 * each page start and finish when they can't navigate. Close has no action of its own; the caller
 * sets one through setOnCloseButtonClickListener, which needs the bar to exist.
 */
package com.zendelia.sdk.adview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zendelia.sdk.util.ResourceLoader;

import java.util.Random;

/**
 * A custom view using a webview to open landing pages, optionally with
 * browser controls.
 */
public class LandingPageView extends RelativeLayout {

	private WebView webView;
	private Context context;
	private ProgressBar progressBar;
	private NavigationButton backButton;
	private NavigationButton forwardButton;
	private NavigationButton refreshButton;
	private NavigationButton closeButton;

	@SuppressLint("SetJavaScriptEnabled")
	public LandingPageView(Context context, boolean expanded) {
		super(context);
		this.context = context;

		this.webView = new WebView(context);
		// Random ids are drawn until no view found under this layout has the id.
		this.webView.setId(generateUniqueId());

		// Transparent background
		this.webView.setBackgroundColor(Color.TRANSPARENT);

		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public final void onProgressChanged(WebView view, int progress) {
				super.onProgressChanged(view, progress);
				// Progress runs from 0 to 100. The bar is hidden at 100 and is not shown again for
				// later pages.
				if (progress == 100)
					progressBar.setVisibility(View.GONE);
			}
		});
		this.webView.setWebViewClient(new WebViewClient() {
			// A URL containing "about:blank" is dropped. Any other URL loads in this same web
			// view, and returning true marks the load as handled here.
			public final boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(url.contains("about:blank"))
					return true;

				view.loadUrl(url);
				return true;
			}

			@Override
			public final void onPageFinished(WebView view, String url){
				super.onPageFinished(view, url);
				// Full alpha 255 when canNavigate is true, 127 (about half) when not; refresh
				// always reports true, so it stays at full alpha.
				for(NavigationButton button : new NavigationButton[]{backButton, forwardButton, refreshButton}) {
					// Buttons only exist when browser controls are shown
					if (button == null)
						continue;
					button.getDrawable().setAlpha(button.canNavigate() ? 255 : 127);
					button.invalidate();
				}
			}
			
			@Override
			public final void onPageStarted(WebView view, String url, Bitmap favicon){
				super.onPageStarted(view, url, favicon);
				for(NavigationButton button : new NavigationButton[]{backButton, forwardButton, refreshButton}) {
					// Buttons only exist when browser controls are shown
					if (button == null)
						continue;
					// The same update runs at page start, so the buttons match the history while
					// the new page loads.
					button.getDrawable().setAlpha(button.canNavigate() ? 255 : 127);
					button.invalidate();
				}
			}
		});
		
		final float d = context.getResources().getDisplayMetrics().density;
		
		RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// 50 dp matches the button height set in styleButton, so the web view ends just above the
		// bar.
		if(expanded){
			// Provide space for the browser controls
			webViewParams.setMargins(0, 0, 0, (int)(50*d));
		}
		this.webView.setLayoutParams(webViewParams);

		progressBar = new ProgressBar(context);
		RelativeLayout.LayoutParams pb = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		pb.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setLayoutParams(pb);
		progressBar.setVisibility(VISIBLE);
		
		// The progress bar is added before the web view, so it sits beneath it in drawing order.
		addView(progressBar);
		addView(this.webView);

		if (expanded)
			initBrowserControls(context);
	}

	@SuppressLint("NewApi")
	public void initBrowserControls(Context context) {
		setBackgroundColor(Color.WHITE);

		LinearLayout controls = new LinearLayout(context);
		controls.setId(generateId());
		BrowserControlBackground bcb = new BrowserControlBackground();
		// One dp in pixels, truncated: density 2.0 gives 2 px and density 1.5 gives 1 px.
		bcb.setBorderHeight((int)context.getResources().getDisplayMetrics().density);
		// setBackground exists from API 16; older versions use setBackgroundDrawable.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
			controls.setBackground(bcb);
		else
			controls.setBackgroundDrawable(bcb);
		controls.setOrientation(LinearLayout.HORIZONTAL);
		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		controls.setLayoutParams(layoutParams);

		backButton = new NavigationButton(context){@Override boolean canNavigate(){return webView.canGoBack();}};
		forwardButton = new NavigationButton(context){@Override boolean canNavigate(){return webView.canGoForward();}};
		refreshButton = new NavigationButton(context){@Override boolean canNavigate(){return true;}};
		closeButton = new NavigationButton(context){@Override boolean canNavigate(){return true;}};

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				webView.goBack();
			}
		});
		forwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				webView.goForward();
			}
		});
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				webView.reload();
			}
		});
		
		styleButton(backButton, "ic_menu_back", context);
		styleButton(forwardButton, "ic_menu_forward", context);
		styleButton(refreshButton, "ic_menu_refresh", context);
		styleButton(closeButton, "ic_menu_close_clear_cancel", context);
		
		controls.addView(backButton);
		controls.addView(forwardButton);
		controls.addView(refreshButton);
		controls.addView(closeButton);

		addView(controls);
	}

	public void loadUrl(String url) {
		webView.loadUrl(url);
	}

	public void setOnCloseButtonClickListener(OnClickListener clickListener) {
		// closeButton exists only after initBrowserControls, so this needs a view built with
		// expanded set to true.
		closeButton.setOnClickListener(clickListener);
	}
	
	/*
	 * Helper method to make consistent images/styles
	 */
	private void styleButton(ImageButton button, String baseDrawingName, Context context){
		// guess an appropriate drawable by button width
		float density = context.getResources().getDisplayMetrics().density;
		// The 32 dp width in pixels picks the image file below: above 48 px gives xhdpi, above 32
		// gives hdpi, otherwise mdpi. Density 1.0 gives exactly 32, so mdpi; density 1.5 gives 48,
		// so hdpi; density 2.0 gives 64, so xhdpi.
		int width = (int)(32 * density);
		
		button.setBackgroundColor(Color.TRANSPARENT);
		
		// Width 0 with weight 1 splits the bar equally between the buttons, each 50 dp high.
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, (int)(50 * density));
		buttonParams.weight = 1;
		button.setLayoutParams(buttonParams);
		
		button.setOnTouchListener(new View.OnTouchListener() {
			// New color for the button when pressing.
			private final int color = 0x22000000;
			/**
			 * Darken the button while pressing.
			 */
			@Override
			public final boolean onTouch(View view, MotionEvent event) {
				try {
					// Each button styled here is a NavigationButton; the catch covers any other
					// view.
					NavigationButton button = ((NavigationButton) view);
					// Only buttons that can navigate are darkened on press; a release or an
					// outside touch sets the background back to transparent.
					if(event.getAction() == MotionEvent.ACTION_DOWN && button.canNavigate())
						view.setBackgroundColor(color);
					else if (event.getAction() == MotionEvent.ACTION_OUTSIDE
							|| event.getAction() == MotionEvent.ACTION_UP)
						view.setBackgroundColor(Color.TRANSPARENT);
				} catch (ClassCastException e) {
					// Do nothing
				}
				// Returning false leaves the touch to the normal handling, so click listeners
				// still fire.
				return false;
			}
		});
		String drawingName = baseDrawingName + (width > 48 ? "_xhdpi.png" : width > 32 ? "_hdpi.png" : "_mdpi.png");
		button.setImageBitmap(ResourceLoader.loadBitmap(drawingName));
	}
	
	/**
	 * An abstract base class for the buttons of the browser controls.
	 * Shown dimmed whenever the webview can't navigate in this direction.
	 */
	private static abstract class NavigationButton extends ImageButton {
		public NavigationButton(Context context) {
			super(context);
		}

		/**
		 * Should return true, if the webview can currently navigate in the
		 * direction represented by this button.
		 *
		 * @return true, if this button should be clickable.
		 */
		abstract boolean canNavigate();
	}

	/**
	 * Starts at a random int and counts up until no view under this layout has that id; the count
	 * wraps around at the int limit.
	 */
	private int generateId() {
		// Try to find an id that isn't in use yet and return it.
		for (int n = new Random().nextInt(); true; n++) {
			if (findViewById(n) == null)
				return n;
		}
	}

	/**
	 * Draws a new random int on each pass until one is free under this layout.
	 */
	private int generateUniqueId() {
		int n;
		do {
			n = new Random().nextInt();
		} while (findViewById(n) != null);
		return n;
	}

	@Override
	protected void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// The parent must supply RelativeLayout.LayoutParams, or the cast below throws. The web
		// view is then sized to the full display in the new orientation, above the controls.
		if ((config.orientation == Configuration.ORIENTATION_LANDSCAPE || config.orientation == Configuration.ORIENTATION_PORTRAIT) && context != null && webView != null) {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();

			RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) this.getLayoutParams();

			// The layout itself wraps its content, so its size follows the web view params set
			// below.
			rl.width = LayoutParams.WRAP_CONTENT;
			rl.height = LayoutParams.WRAP_CONTENT;

			this.setLayoutParams(rl);

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					metrics.widthPixels, metrics.heightPixels);
			// the space kept for the browser controls stays
			lp.bottomMargin = ((RelativeLayout.LayoutParams) webView.getLayoutParams()).bottomMargin;
			webView.setLayoutParams(lp);
		}
	}
}
