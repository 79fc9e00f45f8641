/*
 * A RelativeLayout that wraps an ad and reports its life cycle to a single Callback: the first
 * growth from 0x0 to a real size, a later shrink back to 0x0, and orientation changes. If the
 * first size arrives before setCallback, it is held in pendingSize and delivered once a callback
 * is set. Registered listeners are told when the container leaves its window.
 */
package com.zendelia.sdk.adview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class YocAdViewContainer extends RelativeLayout {
    private final List<YocAdView.YocAdViewListener> listeners;
    private Point pendingSize;
    private Callback callback;
    /**
     * Makes onSizeInitialized fire once per container, even if the container later shrinks and
     * grows again.
     */
    private boolean sizeInitialized = false;

    public YocAdViewContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initBackground();
        this.listeners = new ArrayList<>();
    }

    public YocAdViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBackground();
        this.listeners = new ArrayList<>();
    }

    public YocAdViewContainer(Context context) {
        super(context);
        initBackground();
        this.listeners = new ArrayList<>();
    }

    /**
     * Delivers a size buffered by onSizeChanged and then clears it, so that size is reported once.
     * Passing a null callback while a size is buffered throws.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
        if (pendingSize != null) {
            callback.onSizeInitialized(pendingSize.x, pendingSize.y);
            pendingSize = null;
        }
    }

    public void addListener(final YocAdView.YocAdViewListener _listener) {
        listeners.add(_listener);
    }

    public boolean removeListener(final YocAdView.YocAdViewListener _listener) {
        return listeners.remove(_listener);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only portrait and landscape count as a rotation; an undefined orientation is ignored,
        // and nothing is sent without a callback.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (callback != null) {
                callback.onRotate();
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Shrinking to 0x0 from a real size counts as closed, once a callback is set.
        if (w == 0 && h == 0 && oldw != 0 && oldh != 0 && callback != null) {
            callback.onClosed(); // on remove from view
        }
        // For example, growing from 0x0 to 320x50 before setCallback stores (320, 50) for later
        // delivery.
        if (oldw == 0 && oldh == 0 && w != 0 && h != 0 && !this.sizeInitialized) {
            this.sizeInitialized = true; // on add to view
            if (callback == null) {
                pendingSize = new Point(w, h);
            } else {
                callback.onSizeInitialized(w, h);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        for (final YocAdView.YocAdViewListener _listener : listeners) {
            _listener.onDetached();
        }
        super.onDetachedFromWindow();
    }

    private void initBackground() {
        // Keeps a background set by XML attributes; only a missing one becomes transparent.
        if (getBackground() == null) {
            setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public interface Callback {
        void onSizeInitialized(int w, int h);

        void onClosed();

        void onRotate();
    }
}
