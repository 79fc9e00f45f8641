/*
 * Runs the ad's MRAID head script in a Rhino scope that acts as the WebView page. loadPage copies
 * the script out of the HTML the ad view last loaded and exposes the view's mraid_bridge through
 * bridge. It registers listeners that log into the page array heard, then runs the pending
 * injected calls. The test alternates creative calls through js, injected to deliver the SDK's
 * answers, and checks on both the manager's fields and the page's view. The Context entered in
 * loadPage stays current until the finally block exits it.
 */
package com.zendelia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.zendelia.example.AppHost;
import com.zendelia.sdk.mraid.MraidProperties;
import com.zendelia.sdk.util.AdSize;

import org.junit.Test;

import java.lang.reflect.Method;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/** mraid.js (job 11), run in Rhino as the shown ad's page, with the ad view's own mraid_bridge. */
public class MraidJsTest extends AdTestBase {

    private ScriptableObject page;
    private Context cx;

    private Object js(String code) {
        return cx.evaluateString(page, code, "page", 1, null);
    }

    /** Loads the ad's head script into the page, then the calls the SDK has injected so far. */
    private void loadPage(WebView view) {
        // Enter binds the context to this thread, and the test's finally block must call
        // Context.exit to match it.
        cx = Context.enter();
        page = cx.initStandardObjects();
        ScriptableObject.putProperty(page, "mraid_bridge", bridge(shadowOf(view).getJavascriptInterface("mraid_bridge")));
        String html = shadowOf(view).getLastLoadDataWithBaseURL().data;
        // 31 is the length of the opening tag, so start is the first character of the script body;
        // only the first such block is run.
        int start = html.indexOf("<script type=\"text/javascript\">") + 31;
        js(html.substring(start, html.indexOf("</script>", start)));
        // These listeners are registered before any injected call runs, so ready and every later
        // stateChange land in heard, and errors are logged as 'action: message'.
        js("var heard = []; mraid.addEventListener('ready', function () { heard.push('ready'); });"
                + "mraid.addEventListener('stateChange', function (s) { heard.push(s); });"
                + "mraid.addEventListener('error', function (m, a) { heard.push(a + ': ' + m); });");
        injected(view);
    }

    /** The bridge object as a WebView shows it to the page: its @JavascriptInterface methods, by name and argument count. */
    private ScriptableObject bridge(final Object bridge) {
        ScriptableObject object = (ScriptableObject) cx.newObject(page);
        // Overloads share one name: each new function serves calls with its own parameter count
        // and hands any other count to the function registered before it.
        for (final Method method : bridge.getClass().getMethods()) {
            if (!method.isAnnotationPresent(JavascriptInterface.class)) continue;
            method.setAccessible(true);
            Object existing = object.get(method.getName(), object);
            final BaseFunction previous = existing instanceof BaseFunction ? (BaseFunction) existing : null;
            object.put(method.getName(), object, new BaseFunction() {
                @Override
                public Object call(Context c, Scriptable scope, Scriptable thisObj, Object[] args) {
                    if (args.length != method.getParameterCount()) {
                        return previous.call(c, scope, thisObj, args);
                    }
                    Object[] strings = new Object[args.length];
                    // Each argument is turned into a JavaScript string, so invoke succeeds only
                    // for methods whose parameters are all String; any failure becomes a
                    // RuntimeException that aborts the script.
                    for (int i = 0; i < args.length; i++) strings[i] = Context.toString(args[i]);
                    try {
                        return Context.javaToJS(method.invoke(bridge, strings), scope);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        }
        return object;
    }

    /** Runs the calls the SDK has injected since, but those for the page's own document (there is none here). */
    private void injected(WebView view) {
        // Advancing the test clock first lets calls the SDK schedules by then be recorded;
        // clearing them afterwards means the next run sees only new ones.
        advance(1000);
        for (String call : pageCalls(view)) {
            if (!call.contains("document")) js(call.substring("javascript:".length()));
        }
        pageCalls(view).clear();
    }

    @Test
    public void creativeCallsReachTheBridgeAndInjectedCallsReachListeners() throws Exception {
        YocAdManager manager = show("banner.html", AdSize.BANNER_320x50);
        WebView view = AppHost.adView(manager);
        try {
            loadPage(view);
            // The default stateChange arrives before ready.
            assertEquals("default,ready", js("heard.join()"));
            assertEquals("default", js("mraid.getState()"));
            assertEquals("inline", js("mraid.getPlacementType()"));
            assertEquals(true, js("mraid.supports('tel') && !mraid.supports('sms') && mraid.isViewable()"));
            // Context.toString renders the number in JavaScript form, so a height of 50 compares
            // as "50" however Rhino boxed it.
            assertEquals("50", Context.toString(js("mraid.getDefaultPosition().height")));

            js("mraid.expand()");
            injected(view);
            assertEquals(MraidProperties.State.EXPANDED, manager.state);
            assertEquals("expanded", js("mraid.getState()"));
            js("mraid.close()");
            injected(view);
            assertEquals(MraidProperties.State.DEFAULT, manager.state);

            js("mraid.setResizeProperties({width: 300, height: 100, offsetX: 10, offsetY: 20, customClosePosition: 'bottom-left'})");
            assertEquals(300, manager.resizeProperties.getWidth());
            assertEquals(20, manager.resizeProperties.getOffsetY());
            js("mraid.resize()");
            injected(view);
            assertEquals(MraidProperties.State.RESIZED, manager.state);
            assertEquals("default,ready,expanded,default,resized", js("heard.join()"));

            String click = "https://t.example/click?dest=https%3A%2F%2Fshop.example%2Fp%3Fid%3D7&q=c%2B%2B";
            // The percent-encoded query must reach the started intent unchanged, neither decoded
            // nor re-encoded.
            js("mraid.open('" + click + "')");
            assertEquals(click, shadowOf(activity).getNextStartedActivity().getDataString());

            js("mraid.createCalendarEvent({description: 'Launch', location: 'Berlin', start: '2012-12-21T10:30:00+01:00',"
                    + " recurrence: {frequency: 'weekly', interval: 2}})");
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals("Launch", intent.getStringExtra("description"));
            assertEquals("Berlin", intent.getStringExtra("eventLocation"));
            // The +01:00 offset is applied, so beginTime is the UTC instant in milliseconds, one
            // hour before the wall time read as UTC.
            assertEquals(1356082200000L, intent.getLongExtra("beginTime", 0));
            assertTrue(intent.getStringExtra("rrule"), intent.getStringExtra("rrule").contains("FREQ=WEEKLY"));

            // An unparsable start comes back as an error event, seen only after injected runs the
            // call.
            js("mraid.createCalendarEvent({start: 'tomorrow'})");
            injected(view);
            assertEquals("createCalendarEvent: Date format for start time is invalid.", js("heard[heard.length - 1]"));
        } finally {
            Context.exit();
        }
    }
}
