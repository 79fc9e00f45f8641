package com.zendelia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.zendelia.sdk.YocAdManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Plays the host's part for the SDK under Robolectric, and no more: the device's sticky battery intent, the
 * Play services meta-data an app gets by manifest merge, an app's activity, and the WebView finishing its page.
 */
public final class AppHost {
    /** The folder the stand-in ad server serves. */
    public static final File ADS = new File("stubs/adserver/ads");

    private AppHost() {}

    /** An app's activity whose content is a RelativeLayout. */
    public static class AdActivity extends Activity {
        public RelativeLayout layout;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            layout = new RelativeLayout(this);
            setContentView(layout);
        }
    }

    /** Prepares the device and starts the app's activity. */
    public static <T extends AdActivity> T startActivity(Class<T> activityClass) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        Bundle metaData = new Bundle();
        metaData.putInt("com.google.android.gms.version", GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        T activity = Robolectric.buildActivity(activityClass).setup().get();
        // the window manager shows the app's window
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(), "dispatchAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Runs the main looper, letting the SDK's background work go on, until the condition holds or 10 s pass. */
    public static boolean runUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.call()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** The ad view the SDK has set up with a page, or null. */
    public static WebView adView(YocAdManager manager) {
        ViewGroup container = manager.getYocAdViewContainer();
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof WebView && shadowOf((WebView) child).getWebViewClient() != null) {
                return (WebView) child;
            }
        }
        return null;
    }

    /** Waits for the ad page and does what the WebView does once it has loaded it; null if no page came. */
    public static WebView finishLoading(final YocAdManager manager) throws Exception {
        if (!runUntil(() -> adView(manager) != null)) {
            return null;
        }
        WebView view = adView(manager);
        shadowOf(view).getWebViewClient().onPageFinished(view, null);
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }
}
