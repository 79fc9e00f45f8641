package com.zendelia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zendelia.sdk.util.AdSize;
import com.zendelia.sdk.view.category.ActionTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Job 2: wrong arguments are reported as final failures, and the manager then ignores calls. */
@RunWith(RobolectricTestRunner.class)
public class WrongArgumentsTest {

    static final class Events implements ActionTracker {
        final List<String> seen = new ArrayList<String>();

        public void onAdRequestStarted(YocAdManager m) { seen.add("requestStarted"); }
        public void onAdResponseReceived(YocAdManager m, String s) { seen.add("response"); }
        public void onAdLoadingStarted(YocAdManager m) { seen.add("loadingStarted"); }
        public void onAdLoadingFinished(YocAdManager m, String s) { seen.add("loadingFinished"); }
        public void onAdLoadingFailed(YocAdManager m, String s, boolean finalError) {
            seen.add("failed:" + finalError + ":" + s);
        }
    }

    @Test
    public void emptyTagFailsFinallyAndRefreshSendsNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Events events = new Events();
        YocAdManager manager = new YocAdManager(activity, "", AdSize.BANNER_320x50, events, true);
        manager.refresh();
        manager.refresh(30);
        ShadowLooper.idleMainLooper();
        assertEquals(1, events.seen.size());
        assertEquals("failed:true:Please provide a valid URL.", events.seen.get(0));
    }

    @Test
    public void contextThatIsNoActivityFailsFinally() {
        Events events = new Events();
        new YocAdManager(RuntimeEnvironment.getApplication(), "http://localhost/ad", AdSize.BANNER_320x50, events, true);
        new YocAdManager(null, "http://localhost/ad", AdSize.BANNER_320x50, events, true);
        assertEquals(2, events.seen.size());
        assertTrue(events.seen.get(0).startsWith("failed:true:Parameter context has to be a valid Activity"));
        assertTrue(events.seen.get(1).startsWith("failed:true:Parameter context is null"));
    }
}
