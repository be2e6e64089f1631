/*
 * Tests the server config loader against a stub ad server. A config fetched for a key reaches the
 * listener and sets shared statics: house-ad URLs, the RTB close delay and the reload interval. A
 * fresh config is reused without a second request, while one older than the reload time is fetched
 * again. Error or non-JSON replies fail a banner with the config-fail code. A kept local copy
 * serves a later start once the server stops, until that file is deleted.
 */
package com.admixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerConfigTest extends TestEnv {
    /**
     * Records "ready" or "config failed <code>" in the shared events list, which pumpCount counts.
     */
    final ServerConfigLoader.ServerConfigListener listener = new ServerConfigLoader.ServerConfigListener() {
        public void onServerConfigReady() { events.add("ready"); }
        public void onServerConfigFailed(int errorCode, String errorMsg) { events.add("config failed " + errorCode); }
    };

    /**
     * Shows an AdView for the given key in a fresh activity, recording "received <adapter>" or
     * "failed <code>" as events.
     */
    void startBanner(String key) {
        Activity activity = showInActivity(null);
        AdView view = new AdView(activity);
        view.setAdInfo(new AdInfo(key), activity);
        view.setAdViewListener(new AdViewListener() {
            public void onReceivedAd(String adapterName, AdView adView) { events.add("received " + adapterName); }
            public void onFailedToReceiveAd(int errorCode, String errorMsg, AdView adView) { events.add("failed " + errorCode); }
            public void onClickedAd(String adapterName, AdView adView) { }
        });
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
    }

    /**
     * Pumps the main looper until the event occurs exactly n times, giving up after 10 seconds of
     * real time.
     */
    boolean pumpCount(String event, int n) {
        return pump(() -> Collections.frequency(events, event) == n, 10000);
    }

    @Test
    public void configFromTheServerReachesTheListenerAndWhatReadsIt() throws Exception {
        String urls = "";
        for (String name : new String[] { "impress", "impress_rtb", "click", "ap_request", "ap_ncpi_request" })
            urls += ",\"house_ad_" + name + "_url\":\"http://house/" + name + "\"";
        server.setServerConfig("cfg", config(entry("tad", "t"), "", "\"rolling_interval\":30,\"rtb_close_delay\":4" + urls));
        Context context = RuntimeEnvironment.getApplication();
        ServerConfigLoader loader = ServerConfigLoader.getInstance();
        loader.loadConfig(context, "cfg", listener);
        assertTrue(pumpCount("ready", 1));
        assertEquals("t", loader.getConfigData().getJSONArray("banner").getJSONObject(0).getString("app_code"));
        assertEquals(4, loader.RTBCloseButtonDelay);
        assertEquals("http://house/impress", Common.HOUSE_AD_IMPRESS_URL);
        assertEquals("http://house/impress_rtb", Common.HOUSE_AD_IMPRESS_RTB_URL);
        assertEquals("http://house/click", Common.HOUSE_AD_CLICK_URL);
        assertEquals("http://house/ap_request", Common.HOUSE_AD_AP_REQUEST_URL);
        assertEquals("http://house/ap_ncpi_request", Common.HOUSE_AD_AP_NCPI_REQUEST_URL);
        // A rolling_interval of 30 in the config is read back as 30000 here.
        assertEquals(30000, AdMixerManager.getInstance().getReloadAdInterval());

        // A fresh config is answered without the server; an old one is fetched again.
        loader.loadConfig(context, "cfg", listener);
        assertTrue(pumpCount("ready", 2));
        // Still one dispatch request, so the second load was answered from the config already
        // held.
        assertEquals(1, server.getRequestCount("/AxDispatch"));
        server.setServerConfig("cfg", config(entry("tad", "t"), "", null));
        // Advancing virtual time by the reload period makes the held config old enough to be
        // fetched again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Common.DEFAULT_RELOAD_CONFIG_TIME));
        loader.loadConfig(context, "cfg", listener);
        assertTrue(pumpCount("ready", 3));
        assertEquals(2, server.getRequestCount("/AxDispatch"));
        // The new config has no rolling_interval and no house-ad URLs, so the interval reads 60000
        // and the URL becomes null rather than keeping the old values.
        assertEquals(60000, AdMixerManager.getInstance().getReloadAdInterval());
        assertNull(Common.HOUSE_AD_CLICK_URL);
    }

    @Test
    public void serverErrorOrBadReplyFailsTheBannerWithConfigFail() {
        server.setServerConfigReply("bad", "{\"error_code\":\"7\",\"error_msg\":\"blocked\"}");
        server.setServerConfigReply("junk", "<html>oops</html>");
        startBanner("bad");
        assertTrue(pumpCount("failed " + AdInfo.ADER_CONFIG_FAIL, 1));
        startBanner("junk");
        assertTrue(pumpCount("failed " + AdInfo.ADER_CONFIG_FAIL, 2));
    }

    @Test
    public void keptCopyServesALaterStartWithoutTheServer() {
        server.setServerConfig("k", config(entry("tad", "t"), "", null));
        server.setServerConfigReply("bad", "{\"error_code\":\"7\",\"error_msg\":\"blocked\"}");
        startBanner("k");
        assertTrue(pumpCount("received tad", 1));
        // An error reply neither uses nor replaces the copy.
        ServerConfigLoader.instance = null;
        startBanner("bad");
        assertTrue(pumpCount("failed " + AdInfo.ADER_CONFIG_FAIL, 1));

        // With the server gone, the start of "k" below can only succeed from the locally kept
        // copy.
        server.stop();
        ServerConfigLoader.instance = null;
        startBanner("k");
        assertTrue(pumpCount("received tad", 2));

        // Once the kept file is deleted, neither server nor copy can answer, so the banner fails.
        assertTrue(new File(Common.getLocalServerConfigPath(RuntimeEnvironment.getApplication())).delete());
        ServerConfigLoader.instance = null;
        startBanner("k");
        assertTrue(pumpCount("failed " + AdInfo.ADER_CONFIG_FAIL, 2));
    }
}
