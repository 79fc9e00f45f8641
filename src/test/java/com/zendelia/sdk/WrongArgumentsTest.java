/*
 * Checks that bad constructor arguments are reported once, as final failures, through the events
 * listener and leave the manager making no requests.
 */
package com.zendelia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zendelia.sdk.util.AdSize;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 2: wrong arguments are reported as final failures, and the manager then ignores calls. */
public class WrongArgumentsTest extends AdTestBase {

    @Test
    public void emptyTagFailsFinallyAndRefreshSendsNothing() {
        YocAdManager manager = new YocAdManager(activity, "", AdSize.BANNER_320x50, events, true);
        manager.refresh();
        manager.refresh(30);
        // Advancing a minute gives any request started by either refresh time to report, so only
        // the construction failure may appear.
        advance(60000);
        assertEquals(1, events.seen.size());
        assertEquals("failed:true:Please provide a valid URL.", events.seen.get(0));
    }

    @Test
    public void contextThatIsNoActivityFailsFinally() {
        new YocAdManager(RuntimeEnvironment.getApplication(), adServer.url("banner.html"), AdSize.BANNER_320x50, events, true);
        new YocAdManager(null, adServer.url("banner.html"), AdSize.BANNER_320x50, events, true);
        assertEquals(2, events.seen.size());
        assertTrue(events.seen.get(0).startsWith("failed:true:Parameter context has to be a valid Activity"));
        assertTrue(events.seen.get(1).startsWith("failed:true:Parameter context is null"));
        // No listener is given here; the test passes only if construction and refresh with a null
        // context throw nothing.
        new YocAdManager(null, adServer.url("banner.html"), AdSize.BANNER_320x50).refresh();
    }
}
