/*
 * Runs AdView banners end to end against the test server. Each test sets a server config for a
 * key, starts a banner in a shown activity, advances or pumps the clock, then checks the listener
 * events, the adapter in place and the logs the server records. The cases are failover between
 * adapters, retry after all fail, load timeouts, rolling to a new ad, click detection by position,
 * the default image before the first ad, and pause and resume.
 */
package com.admixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class BannerTest extends TestEnv {
    Activity activity;

    /**
     * The listener turns each callback into a string in events: "received name", "failed code" or
     * "clicked name".
     */
    AdView banner(Activity activity) {
        AdView view = new AdView(activity);
        view.setAdViewListener(new AdViewListener() {
            public void onReceivedAd(String adapterName, AdView adView) { events.add("received " + adapterName); }
            public void onFailedToReceiveAd(int errorCode, String errorMsg, AdView adView) { events.add("failed " + errorCode); }
            public void onClickedAd(String adapterName, AdView adView) { events.add("clicked " + adapterName); }
        });
        return view;
    }

    /** A banner as an app starts it: AdInfo and listener set, then added to a shown activity. */
    AdView start(AdInfo info) {
        // Each call makes a new activity and keeps it in the field, so later checks use the latest
        // one.
        activity = showInActivity(null);
        AdView view = banner(activity);
        view.setAdInfo(info, activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
        return view;
    }

    int count(String event) {
        return Collections.frequency(events, event);
    }

    /**
     * Counts entries in server.getLogs() that contain part.
     */
    int logs(String part) {
        int n = 0;
        for (String log : server.getLogs())
            if (log.contains(part))
                n++;
        return n;
    }

    void tap(View target, float x, float y) {
        long t = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void bannerFailsOverToTheSecondAdapter() {
        // cauly's entry has an empty code and tad's has one; the banner is expected to fail over
        // from cauly to tad.
        server.setServerConfig("k1", config(entry("cauly", "") + "," + entry("tad", "tad-code"), "", null));
        AdView view = start(new AdInfo("k1"));
        assertTrue(pumpFor("received tad", 10000));
        assertEquals("tad", view.getCurrentAdapterName());
        // Exactly one log, and it is tad's impression: the failed cauly attempt logs nothing.
        assertTrue(pump(() -> server.getLogs().size() == 1, 5000));
        assertTrue(server.getLogs().get(0).contains("type=impression&axkey=k1&shape=1&adapter=tad"));
    }

    @Test
    public void eachNetworkAdapterServesABannerUnderItsOwnName() {
        // A separate key per name: ServerConfigLoader reuses a cached config only for the key it
        // loaded, so each start fetches its own one-adapter config.
        for (String name : new String[] { "cauly", "tad", "admob", "admobecpm" }) {
            server.setServerConfig("k-" + name, config(entry(name, name + "-code"), "", null));
            AdView view = start(new AdInfo("k-" + name));
            assertTrue(name, pumpFor("received " + name, 10000));
            assertEquals(name, view.getCurrentAdapterName());
            assertNotNull(name, view.currentAdapter.getView().getParent());
            assertTrue(name, pump(() -> logs("type=impression&axkey=k-" + name + "&shape=1&adapter=" + name + "&") == 1, 5000));
        }
    }

    @Test
    public void allAdaptersFailingReportsItsCodeAndRetriesAfterSevenSeconds() {
        // Both entries have an empty code and both give no fill.
        server.setServerConfig("nofill", config(entry("cauly", "") + "," + entry("tad", ""), "", null));
        start(new AdInfo("nofill"));
        String noFill = "failed " + AdInfo.ADER_NO_FILL;
        assertTrue(pumpFor(noFill, 10000));
        // Still one failure 6500 ms after the first and two by 7200 ms, so the retry falls between
        // those times.
        advance(6500);
        assertEquals(1, count(noFill));
        advance(700);
        assertEquals(2, count(noFill));
        assertEquals(0, logs("type=impression"));

        // Unknown adapter names and interstitial-only entries leave the banner without an adapter.
        server.setServerConfig("none", config(entry("inmobi", "x"), entry("tad", "t"), null));
        start(new AdInfo("none"));
        assertTrue(pumpFor("failed " + AdInfo.ADER_NO_ADAPTER, 10000));

        // With a cap of one adapter per round the second, filling one is not reached.
        server.setServerConfig("cap", config(entry("cauly", "") + "," + entry("tad", "t"), "", null));
        AdInfo capped = new AdInfo("cap");
        // One adapter per round: only cauly, which has no code, is tried.
        capped.setMaxRetryCountInSlot(1);
        // Cleared so the events checked come from this start only.
        events.clear();
        start(capped);
        assertTrue(pumpFor(noFill, 10000));
        assertEquals(0, count("received tad"));
    }

    @Test
    public void loadTimeoutMovesOnAndDropsTheLateAnswer() {
        // The module file answers 4000 ms late, after the load timeout set below has run out.
        server.setDelay("/files/admixer.apk", 4000);
        server.setServerConfig("slow", config(entry("admixer", "house") + "," + entry("tad", "t"), "", null));
        AdInfo info = new AdInfo("slow");
        info.setInterstitialTimeout(1);
        AdView view = start(info);
        assertTrue(pumpFor("received tad", 10000));
        // The module arrives after the timeout: the house ad stays out.
        assertTrue(pump(() -> server.getRequestCount("/files/admixer.apk") == 1, 5000));
        // Pumps the full 5000 ms with no exit condition, giving the late module time to arrive and
        // be dropped.
        pump(() -> false, 5000);
        assertEquals("[received tad]", events.toString());
        assertEquals("tad", view.getCurrentAdapterName());
        assertEquals(1, view.contentView.getChildCount());
        assertEquals(0, logs("adapter=admixer"));

        // With the house entry alone, the timeout leaves no other adapter and ADER_TIMEOUT is
        // reported.
        server.setServerConfig("slow2", config(entry("admixer", "house"), "", null));
        AdInfo info2 = new AdInfo("slow2");
        info2.setInterstitialTimeout(1);
        start(info2);
        assertTrue(pumpFor("failed " + AdInfo.ADER_TIMEOUT, 10000));
    }

    @Test
    public void bannerRollsToANewAdAfterTheConfigsInterval() {
        server.setServerConfig("roll", config(entry("tad", "t"), "", "\"rolling_interval\":5"));
        AdView view = start(new AdInfo("roll"));
        assertTrue(pumpFor("received tad", 10000));
        View first = view.currentAdapter.getView();
        // One ad 4500 ms after the first and two by 5300 ms, so the roll comes between those
        // times.
        advance(4500);
        assertEquals(1, count("received tad"));
        advance(800);
        assertEquals(2, count("received tad"));
        assertTrue(pump(() -> logs("type=impression") == 2, 5000));
        // The new ad's view replaces the first, which is detached, leaving one child.
        assertTrue(first != view.currentAdapter.getView());
        assertNull(first.getParent());
        assertEquals(1, view.contentView.getChildCount());
    }

    @Test
    @Config(qualifiers = "w411dp-h800dp")
    public void tapInsideTheAdReportsAClickAndLogsIt() {
        server.setServerConfig("tap", config(entry("admob", "a"), "", null));
        AdView view = start(new AdInfo("tap"));
        assertTrue(pumpFor("received admob", 10000));
        View ad = view.currentAdapter.getView();
        assertTrue(pump(() -> ad.getWidth() > 0, 2000));
        // Down inside, up outside: no click.
        long t = SystemClock.uptimeMillis();
        // Down at (5, 5) inside the ad, up 20 px below it: this pair falls within the zero clicks
        // asserted below.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, ad.getHeight() + 20, 0));
        // The ad is centred: a tap in the band left of it is no click, one near its right edge is.
        android.graphics.Rect rt = new android.graphics.Rect(0, 0, ad.getWidth(), ad.getHeight());
        view.offsetDescendantRectToMyCoords(ad, rt);
        assertTrue(rt.left > 0);
        // Halfway across the band left of the ad, so outside it.
        tap(view, rt.left / 2f, rt.centerY());
        assertEquals(0, count("clicked admob"));
        // Two pixels inside the right edge, which counts as a click.
        tap(view, rt.right - 2, rt.centerY());
        assertEquals(1, count("clicked admob"));
        assertTrue(pump(() -> logs("type=click&axkey=tap&shape=1&adapter=admob&") == 1, 5000));
    }

    @Test
    public void defaultImageShowsUntilTheAdComesAndIsFetchedOnce() {
        // An 8 by 4 single-colour PNG, served as def.png.
        Bitmap bmp = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xFF336699);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
        server.putFile("def.png", png.toByteArray());
        server.setServerConfig("def", config(entry("tad", "t"), "", "\"default_ad_url\":\"" + server.url("/files/def.png")
                + "\",\"default_ad_landing_url\":\"example.com/landing\""));
        AdInfo info = new AdInfo("def");
        info.setDefaultAdTime(2000);
        AdView view = start(info);
        assertTrue(pump(() -> view.defaultAdView != null, 5000));
        assertTrue(view.defaultAdView.getParent() == view);
        assertTrue(pump(() -> view.defaultAdView.getWidth() > 0, 1000));
        // Holds for the default ad time even if memory is collected meanwhile.
        System.gc();
        assertEquals(0, count("received tad"));
        tap(view, 2, 2);
        // A tap on the default image reports a click under the name ax_default and opens the
        // landing page.
        assertEquals(1, count("clicked ax_default"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://example.com/landing", opened.getDataString());
        View def = view.defaultAdView;
        assertTrue(pumpFor("received tad", 10000));
        // Once the ad arrives, the default view is dropped and detached.
        assertNull(view.defaultAdView);
        assertNull(def.getParent());

        // The next start shows the image from the kept file, without fetching it again.
        AdView second = start(info);
        assertTrue(pump(() -> second.defaultAdView != null, 5000));
        // One request for def.png over both starts.
        assertEquals(1, server.getRequestCount("/files/def.png"));
    }

    @Test
    public void pauseStopsLoadingAndResumeStartsAgain() {
        server.setServerConfig("p", config(entry("tad", "t"), "", "\"rolling_interval\":5"));
        AdView view = start(new AdInfo("p"));
        // Paused before its window is shown: the window showing does not start it.
        view.pause();
        advance(2000);
        // No dispatch request at all while paused.
        assertEquals(0, server.getRequestCount("/AxDispatch"));
        view.resume();
        assertTrue(pumpFor("received tad", 10000));

        view.pause();
        // 12000 ms paused brings no new ad and no second impression.
        advance(12000);
        assertEquals(1, count("received tad"));
        assertEquals(1, logs("type=impression"));
        view.resume();
        assertTrue(pump(() -> count("received tad") == 2, 10000));
    }
}
