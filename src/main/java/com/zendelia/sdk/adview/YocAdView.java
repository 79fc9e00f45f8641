/*
 * A WebView that hosts an MRAID ad creative and drives it with JavaScript. Nearly every public
 * method builds a script string and hands it to injectJs, which posts it to the view's queue and
 * runs it through loadUrl with a javascript: prefix. The page calls back through the bridge object
 * registered as mraid_bridge. Visibility changes start or stop a ViewableStateThread, whose
 * callbacks push the viewable flag into the page. Size changes and animation ends push sizeChange
 * events in density-independent units, and listeners added with addListener are told when the view
 * leaves its window.
 */
package com.zendelia.sdk.adview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zendelia.sdk.mraid.JavaScriptBridgeInterface;
import com.zendelia.sdk.mraid.MraidProperties;
import com.zendelia.sdk.util.Util;
import com.zendelia.sdk.util.YocLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class YocAdView extends WebView implements ViewableStateThread.ViewableChangeListener {
        /**
         * Kind of page element last reported as focused. It is set through setFocusedElementType
         * and read by loadUrl before KitKat to decide whether to show the soft keyboard.
         */
        private enum FocusType {
            INPUT,
            SELECT;

            /**
             * Checks for "input" before "select", so a string holding both gives INPUT. Any other
             * string gives null, and a null argument throws NullPointerException.
             */
            static FocusType fromString(final String _elementType) {
                if (_elementType.contains("input")) {
                    return INPUT;
                } else if (_elementType.contains("select")) {
                    return SELECT;
                } else {
                    return null;
                }
            }
        }
        /**
         * Screen density from the constructor's context, used by fireSizeChangeEvent to turn pixel
         * sizes into density-independent ones.
         */
        private float density;
        private Context context;
        /**
         * True between onAnimationStart and onAnimationEnd, so onSizeChanged holds back sizeChange
         * events until the animation finishes. It is volatile so that writes are seen by reads on
         * other threads.
         */
        private volatile boolean animating = false;
        private FocusType focusType;
        /**
         * Tracks whether loadUrl has shown the soft keyboard, so a later load with INPUT focus
         * marks it hidden instead of showing it again.
         */
        private boolean keyboardVisible;
        // reports viewable state changes while the view is visible
        private ViewableStateThread viewableStateThread;

        /**
         * interface for listening the whole YOC Ad View state
         */
        public interface YocAdViewListener {
                void onDetached();
        }

        /**
         * Notified in insertion order from onDetachedFromWindow. A listener must not add or remove
         * listeners from inside onDetached, because the for-each iterator over this ArrayList
         * fails on such a change.
         */
        private final List<YocAdViewListener> listeners = new ArrayList<>();

        // constructor for the YOC ad view
        public YocAdView(final Context _context, final JavaScriptBridgeInterface _mraidJsInterface) {
                super(_context);

                context = _context;

                // reset data
                focusType = null;
                keyboardVisible = false;

                this.setVerticalScrollBarEnabled(false);
                this.setHorizontalScrollBarEnabled(false);

                WebSettings _settings = this.getSettings();
                _settings.setJavaScriptEnabled(true);
                // Serves cached resources even when stale and goes to the network only on a cache
                // miss.
                _settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                _settings.setPluginState(WebSettings.PluginState.ON);

                // setup javascript bridge
                this.addJavascriptInterface(_mraidJsInterface, "mraid_bridge");

                // The view starts hidden; showing it later goes through onVisibilityChanged, which
                // starts the viewable thread.
                this.setVisibility(INVISIBLE);

                // Jelly Bean needs a nearly transparent background instead of a fully transparent one
                if(Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
                    setBackgroundColor(Color.argb(1, 0, 0, 0));
                } else {
                    setBackgroundColor(Color.TRANSPARENT);
                }

                // adjust webview for viewable change
                if (getVisibility() == VISIBLE) {
                        viewableStateThread = new ViewableStateThread(this, this, false);
                        viewableStateThread.start();
                }

                // initialize density
                density = _context.getResources().getDisplayMetrics().density;
        }

        /**
         * Before KitKat, every load is filtered by focus state, including scripts from injectJs.
         * With INPUT focus and the keyboard hidden, the URL loads and the keyboard is shown. With
         * SELECT focus, or INPUT with the keyboard shown, the URL is not loaded and the keyboard
         * is marked hidden. Otherwise the URL loads and the keyboard is marked hidden. From KitKat
         * on, the URL always loads.
         */
        @Override
        public void loadUrl(String _url) {
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        if (this.focusType == FocusType.INPUT && !keyboardVisible) {
                                YocLog.i("Edittext should be focused, and focus is: " + this.focusType);
                                super.loadUrl(_url);
                                Util.toggleSoftKeyBoard(context, this, true);
                                keyboardVisible = true;
                        } else if (this.focusType == FocusType.SELECT || (keyboardVisible && this.focusType == FocusType.INPUT)) {
                                YocLog.i("focus is NOT selected or keyboard must be hidden. Focus is " + this.focusType);
                                keyboardVisible = false;
                        } else {
                                YocLog.i("any other case with _focus =  " + this.focusType);
                                super.loadUrl(_url);
                                keyboardVisible = false;
                        }
                } else {
                        super.loadUrl(_url);
                }
        }

        /**
         * Stops and interrupts the running viewable thread and drops the reference. If the thread
         * has already ended, the reference is kept and nothing happens.
         */
        public void resetViewableStateThread() {
                if (viewableStateThread != null && viewableStateThread.isAlive()) {
                        viewableStateThread.setStopped();
                        viewableStateThread.interrupt();
                        viewableStateThread = null;
                }
        }

        /**
         * Implements ViewableStateThread.ViewableChangeListener; the new state goes straight into
         * the page through setViewable.
         */
        @Override
        public void onViewableChange(boolean isViewable) {
                setViewable(isViewable);
        }

        //call on javascript function and fires on mraid ready
        public void checkReady() {
                // The state is set before ready fires, so page handlers for ready already see the
                // default state. Both scripts are posted in this order, and the queue keeps that
                // order.
                this.setState(MraidProperties.State.DEFAULT);
                fireEvent("ready");
        }

        //update TILT values of YOC Ad View
        public void updateTiltValues(float _x, float _y, float _z) {
                // Each axis is passed as a quoted string, so 0.5, -1.0 and 9.8 become
                // mraid.setTiltValues('0.5','-1.0','9.8'). The tiltChange event fires in the same
                // script.
                injectJs(new StringBuilder("mraid.setTiltValues('")
                        .append(_x)
                        .append("',")
                        .append("'")
                        .append(_y)
                        .append("',")
                        .append("'")
                        .append(_z)
                        .append("'); mraid.fireEvent('tiltChange');")
                        .toString());
        }

        /**
         * Only builds the script; the caller must inject it. The same holds for the other create
         * methods below.
         */
        public String createAbsSizeJS(int _x, int _y) {
                return new StringBuilder("non_mraid.setAbsSize('")
                        .append(String.valueOf(_x))
                        .append("',")
                        .append("'")
                        .append(String.valueOf(_y))
                        .append("');")
                        .toString();
        }

        public String createDensityJS(float _density) {
                return new StringBuilder("mraid.setDensity('")
                        .append(String.valueOf(_density))
                        .append("');")
                        .toString();
        }

        public String createExpandPropertiesJS(MraidProperties.ExpandProperties _expandProperties) {
                return new StringBuilder("internal.setExpandProperties(")
                        .append(_expandProperties.getWidth())
                        .append(",")
                        .append(_expandProperties.getHeight())
                        .append(", false);")
                        .toString();
        }

        public String createFeatureSupportJS(HashMap<String, Boolean> _featureSupport) {
                // Map entries become JSON members, so a map of sms to true yields
                // internal.setFeatureSupport({"sms":true});
                final JSONObject _json = new JSONObject(_featureSupport);
                return new StringBuilder("internal.setFeatureSupport(")
                        .append(_json.toString())
                        .append(");")
                        .toString();
        }

        public String createPlacementTypeJS(String _placementType) {
                // JSONObject.quote escapes quotes and backslashes and wraps the value in double
                // quotes, so the placement type stays a single JavaScript string literal.
                return new StringBuilder("internal.setPlacementType(")
                        .append(JSONObject.quote(_placementType))
                        .append(");")
                        .toString();
        }

        public void setVolumeAndFireEvent(int _vol) {
                // The volume is set before volumeChange fires, so handlers read the new value;
                // both scripts are posted in order.
                injectJs(new StringBuilder("mraid.setVolumeValue(")
                        .append(String.valueOf(_vol))
                        .append(");")
                        .toString());
                fireEvent("volumeChange");
        }

        /**
         * The success event carries an object whose action key holds the given action.
         */
        public void fireSuccessEvent(final String _action) {
                final HashMap<String, String> _hm = new HashMap<String, String>();
                _hm.put("action", _action);
                fireEventWithData("success", _hm);
        }

        public void fireErrorEvent(final String _reason, final String _action) {
                final HashMap<String, String> _hm = new HashMap<String, String>();
                _hm.put("message", _reason);
                _hm.put("action", _action);
                fireEventWithData("error", _hm);
        }

        public void hideCustomControls() {
                injectJs("mraid.hideCustomControls();");
        }

        public void setViewable(boolean isViewable) {
                // The typeof guard keeps the script from throwing when the page has not defined
                // non_mraid.
                injectJs(new StringBuilder("if(typeof non_mraid !== 'undefined') \tnon_mraid.setViewable(")
                        .append(isViewable)
                        .append(");")
                        .toString());
        }

        //call for starting duration timer
        public void injectStartDurationTimer() {
                // Requires non_mraid to exist on the page; only a missing startDurationTimer
                // method is tolerated. The stop variant below follows the same rule.
                injectJs("if (non_mraid.startDurationTimer) { non_mraid.startDurationTimer(); }");
        }

        //call for stopping duration timer
        public void injectStopDurationTimer() {
                injectJs("if (non_mraid.stopDurationTimer) { non_mraid.stopDurationTimer(); }");
        }

        public void invalidateBody() {
                // Drops the body opacity to 0.99 and restores it after 10 ms from the page
                // variable body_opac_org, a brief change that makes the page repaint. The page
                // must define body_opac_org.
                injectJs("var body = document.querySelector('body');" +
                        "body.style.opacity = 0.99;" +
                        "setTimeout(function() {" +
                        "body.style.opacity = body_opac_org;" +
                        "}, 10);");
        }

        /**
         * Reports the view's frame in density-independent units, with y measured from below the
         * status bar. For example, at density 2.0 with screen location (40, 350), a 50 px status
         * bar and 640x100 px layout params, it reports x=20, y=150, width=320 and height=50.
         * Layout params must be set; MATCH_PARENT and WRAP_CONTENT are negative and come out as 0
         * or -1.
         */
        public void setDefaultPosition(Context _activity, int _statusBarHeight) {

                DisplayMetrics _metrics = _activity.getResources().getDisplayMetrics();

                float _pixelDensity = _metrics.density;
                int[] _viewablePosition = new int[2];

                getLocationOnScreen(_viewablePosition);
                int _height = Math.round(getLayoutParams().height / _pixelDensity);
                int _width = Math.round(getLayoutParams().width / _pixelDensity);
                int _x = Math.round(_viewablePosition[0] / _pixelDensity);
                int _y = Math.round((_viewablePosition[1] - _statusBarHeight) / _pixelDensity);

                String json = new StringBuilder("{ \"x\" : ").append(_x).append(" , \"y\" : ")
                        .append(_y).append(" , \"width\" : ").append(_width).append(" , \"height\" : ")
                        .append(_height).append(" }").toString();
                // The JSON is passed as a single-quoted string, so the page receives text rather
                // than an object; it holds only numbers, so no escaping is needed.
                injectJs(new StringBuilder("non_mraid.setDefaultPosition('")
                        .append(json)
                        .append("');")
                        .toString());
        }

        /**
         * The enum's toString is inserted inside quotes, so the page receives whatever
         * MraidProperties.State prints.
         */
        public void setState(final MraidProperties.State _state) {
                injectJs(new StringBuilder("mraid.setState('")
                        .append(_state)
                        .append("');")
                        .toString());
        }

        public void setFocusedElementType(final String _elementType) {
                // A null result clears the focus, which sends loadUrl to its default branch.
                this.focusType = FocusType.fromString(_elementType);
        }

        public void injectJs(final String _jsCode) {
                // Posting defers the load to the view's UI-thread queue, so callers on other
                // threads are served and scripts run in queue order. Each script then goes through
                // the overridden loadUrl and its focus handling.
                post(new Runnable() {
                        @Override
                        public void run() {
                                YocAdView.this.loadUrl(new StringBuilder("javascript:")
                                        .append(_jsCode)
                                        .toString());
                        }
                });
        }

        public void addListener(final YocAdViewListener _listener) {
                listeners.add(_listener);
        }

        public boolean removeListener(final YocAdViewListener _listener) {
                return listeners.remove(_listener);
        }

        /**
         * Any running viewable thread is told to stop first. Becoming visible then starts a fresh
         * thread, while any other visibility tells the page at once that the ad is not viewable.
         */
        @Override
        protected void onVisibilityChanged(final View _changedView, final int _visibility) {  //change for viewableStateThread
                if (viewableStateThread != null && viewableStateThread.isAlive()) {
                        viewableStateThread.setStopped();
                        viewableStateThread = null;
                }
                if (_visibility == View.VISIBLE) {
                        viewableStateThread = new ViewableStateThread(this, this, false);
                        viewableStateThread.start();
                } else {
                        this.onViewableChange(false);
                }
        }

        @Override
        protected void onAttachedToWindow() {
                super.onAttachedToWindow();
        }

        @Override
        protected void onDetachedFromWindow() {
                // Listeners hear about the detach before the WebView's own detach handling runs.
                for (final YocAdViewListener _listener : listeners) {
                        _listener.onDetached();
                }
                super.onDetachedFromWindow();
        }

        @Override
        protected void onSizeChanged(final int _w, final int _h, final int _oldw, final int _oldh) {
                super.onSizeChanged(_w, _h, _oldw, _oldh);

                // A change from a zero size, such as the first layout, sends no event.
                if (_oldw == 0 || _oldh == 0) {
                        return;
                }

                if (animating) {
                        //fired and calculated with onAnimationEnd()
                } else {
                        fireSizeChangeEvent(_w, _h);
                }
        }

        @Override
        protected void onAnimationStart() {
                super.onAnimationStart();

                animating = true;
        }

        @Override
        protected void onAnimationEnd() {
                super.onAnimationEnd();

                // The flag is cleared first, then the size after the animation is reported,
                // covering any sizeChange held back while animating.
                animating = false;
                fireSizeChangeEvent(getWidth(), getHeight());
        }

        /**
         * The event name goes into a single-quoted literal as is, so callers pass plain names.
         */
        private void fireEvent(final String _event) {
                injectJs(new StringBuilder("mraid.fireEvent('")
                        .append(_event)
                        .append("');")
                        .toString());
        }

        private void fireEventWithData(final String _event, final HashMap<String, String> _data) {
                // For example, success with action close gives mraid.fireEvent('success',
                // {"action":"close"});
                final JSONObject _json = new JSONObject(_data);
                injectJs(new StringBuilder("mraid.fireEvent('")
                        .append(_event)
                        .append("', ")
                        .append(_json.toString())
                        .append(");")
                        .toString());
        }

        private void fireSizeChangeEvent(final int _w, final int _h) {
                // Pixels become density-independent units: 720x100 px at density 2.0 gives width
                // 360 and height 50.
                injectJs(new StringBuilder("mraid.fireEvent('sizeChange', {'width':")
                        .append(Math.round(_w / density))
                        .append(", 'height':")
                        .append(Math.round(_h / density))
                        .append("});")
                        .toString());
        }
}
