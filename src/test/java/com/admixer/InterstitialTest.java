/*
 * Exercises InterstitialAd with the "cauly", "tad", "admixerrtb" and "admob" entries of the stub
 * server's dispatch config. start creates and keeps an ad and routes each listener callback into
 * events, marking callbacks for a foreign ad with " WRONG AD". It either only loads the ad or
 * starts it, which shows it on receipt. dialog idles the main looper and returns the latest alert
 * dialog only while it is showing. oneImpression checks the server's log lines. The tests cover
 * showing and closing at once, loading then showing, the popup type with its buttons, stopping,
 * the no-fill and no-adapter failures, and moving on from a network that does not answer in time.
 */
package com.admixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issues 6 and 7: the app's InterstitialAd, through each network, at once, load-only and popup type. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialTest extends TestEnv {

    // The app keeps its ads: the library holds them only weakly.
    final List<InterstitialAd> kept = new ArrayList<>();

    /**
     * loadOnly picks loadInterstitial, which waits for showInterstitial, over startInterstitial,
     * which shows the ad as soon as it is received.
     */
    InterstitialAd start(Activity activity, AdInfo info, boolean loadOnly) {
        InterstitialAd ad = new InterstitialAd(activity);
        kept.add(ad);
        ad.setAdInfo(info, activity);
        ad.setInterstitialAdListener(new InterstitialAdListener() {
            void add(String event, InterstitialAd x) { events.add(event + (x == ad ? "" : " WRONG AD")); }
            public void onInterstitialAdReceived(String name, InterstitialAd x) { add("received " + name, x); }
            public void onInterstitialAdFailedToReceive(int code, String msg, InterstitialAd x) { add("failed " + code, x); }
            public void onInterstitialAdShown(String name, InterstitialAd x) { add("shown " + name, x); }
            public void onInterstitialAdClosed(InterstitialAd x) { add("closed", x); }
            public void onLeftClicked(String name, InterstitialAd x) { add("left " + name, x); }
            public void onRightClicked(String name, InterstitialAd x) { add("right " + name, x); }
        });
        if (loadOnly)
            ad.loadInterstitial();
        else
            ad.startInterstitial();
        return ad;
    }

    AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null both when no alert dialog exists and when the latest one is closed, so
        // callers can assert null to mean nothing is on screen.
        return d != null && d.isShowing() ? d : null;
    }

    void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Exactly one impression log for this key, naming the network, after a little real time. */
    void oneImpression(String key) {
        // The key doubles as the network name. For "cauly" the prefix is
        // "type=impression&axkey=cauly&shape=2&adapter=cauly&".
        String prefix = "type=impression&axkey=" + key + "&shape=2&adapter=" + key + "&";
        assertTrue(pump(() -> server.getLogs().stream().anyMatch(l -> l.startsWith(prefix)), 5000));
        pump(() -> false, 300);
        // After 300 more ms exactly one line may carry the key. The trailing "&" keeps key "k"
        // from matching lines for "k2".
        assertEquals(1, server.getLogs().stream().filter(l -> l.contains("axkey=" + key + "&")).count());
    }

    @Test
    public void interstitialIsShownAtOnceAndClosedThroughEachNetwork() {
        for (String network : new String[] { "cauly", "tad" }) {
            events.clear();
            // Each network is served under a key equal to its own name, which oneImpression relies
            // on.
            server.setServerConfig(network, config("", entry(network, network + "-code"), null));
            Activity activity = showInActivity(null);
            InterstitialAd ad = start(activity, new AdInfo(network), false);
            assertTrue(network, pumpFor("received " + network, 5000));
            AlertDialog d = dialog();
            assertNotNull(network, d);
            // Only membership is checked for "shown", since it may be reported before "received",
            // as the last test shows.
            assertTrue(events.toString(), events.contains("shown " + network));
            oneImpression(network);
            // The user closes the dialog: the network reports it and the app hears it once.
            d.dismiss();
            assertTrue(pumpFor("closed", 2000));
            // Closing an ad that is already closed adds nothing. After 200 ms the events are still
            // only received, shown and closed.
            ad.closeInterstitial();
            advance(200);
            assertEquals(3, events.size());
        }
    }

    @Test
    public void loadOnlyInterstitialWaitsForShowAndIsShownOnce() {
        for (String network : new String[] { "cauly", "tad" }) {
            events.clear();
            server.setServerConfig(network, config("", entry(network, network + "-code"), null));
            Activity activity = showInActivity(null);
            InterstitialAd ad = start(activity, new AdInfo(network), true);
            assertTrue(network, pumpFor("received " + network, 5000));
            // 300 ms of real time lets any stray show or impression appear before the checks
            // below.
            pump(() -> false, 300);
            // Received only: no dialog, no impression, and closing an ad not shown does nothing.
            assertNull(dialog());
            assertTrue(server.getLogs().toString(), server.getLogs().stream().noneMatch(l -> l.contains("axkey=" + network + "&")));
            ad.closeInterstitial();
            assertEquals(Arrays.asList("received " + network), events);

            assertTrue(ad.showInterstitial());
            assertNotNull(dialog());
            assertTrue(pumpFor("shown " + network, 2000));
            oneImpression(network);
            // A second show returns false once the ad has been shown.
            assertFalse(ad.showInterstitial());

            // The app closes it.
            ad.closeInterstitial();
            assertNull(dialog());
            assertEquals(Arrays.asList("received " + network, "shown " + network, "closed"), events);
        }
    }

    @Test
    public void popupInterstitialReachesTheRtbModuleAndReportsItsButtons() {
        // Cauly has no popup type and is passed over.
        server.setServerConfig("k", config("", entry("cauly", "cauly-code") + "," + entry("admixerrtb", "rtb-code"), null));
        Activity activity = showInActivity(null);
        // The left text goes on the negative button and the right text on the positive one.
        // isUseRightButton is set so the positive button exists.
        PopupInterstitialAdOption option = new PopupInterstitialAdOption();
        option.leftButtonText = "Later";
        option.rightButtonText = "Go";
        option.isUseRightButton = true;
        AdInfo info = new AdInfo("k");
        info.setInterstitialAdType(AdInfo.InterstitialAdType.Popup, option);

        String[] buttons = { "left", "right" };
        // Each round starts a fresh ad with the same info. Round 0 presses negative and expects
        // "left"; round 1 presses positive and expects "right"; each then ends with "closed".
        for (int i = 0; i < 2; i++) {
            events.clear();
            start(activity, info, false);
            assertTrue(events.toString(), pumpFor("shown admixerrtb", 10000));
            AlertDialog d = dialog();
            assertEquals("Later", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
            assertEquals("Go", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            click(d, i == 0 ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE);
            assertTrue(pumpFor("closed", 2000));
            assertEquals(Arrays.asList("received admixerrtb", "shown admixerrtb", buttons[i] + " admixerrtb", "closed"), events);
        }
    }

    @Test
    public void stopDropsTheAdAndTheLoadInProgress() {
        server.setServerConfig("k", config("", entry("cauly", "cauly-code"), null));
        Activity activity = showInActivity(null);
        InterstitialAd ad = start(activity, new AdInfo("k"), true);
        assertTrue(pumpFor("received cauly", 5000));
        ad.stopInterstitial();
        assertFalse(ad.showInterstitial());

        // Stopped while the config is on its way: nothing is loaded.
        server.setDelay("/AxDispatch", 300);
        server.setServerConfig("k2", config("", entry("cauly", "cauly-code"), null));
        start(activity, new AdInfo("k2"), false).stopInterstitial();
        // Waits until the loader drops its pending command. 500 ms more of clock then shows that
        // no dialog and no event came for "k2".
        assertTrue(pump(() -> ServerConfigLoader.getInstance().command == null, 3000));
        advance(500);
        assertNull(dialog());
        assertEquals(Arrays.asList("received cauly"), events);
    }

    @Test
    public void failsWithTheAderCodeWhenNoAdapterFills() {
        // Both networks refuse an empty app code; the banner-only AdMob adapter is not tried.
        server.setServerConfig("k", config("", entry("admob", "unit") + "," + entry("cauly", "") + "," + entry("tad", ""), null));
        Activity activity = showInActivity(null);
        InterstitialAd ad = start(activity, new AdInfo("k"), false);
        // Every network failing gives ADER_NO_FILL as the only event, and there is nothing left to
        // show.
        assertTrue(pumpFor("failed " + AdInfo.ADER_NO_FILL, 5000));
        assertEquals(1, events.size());
        assertFalse(ad.showInterstitial());

        events.clear();
        server.setServerConfig("k2", config("", entry("admob", "unit"), null));
        start(activity, new AdInfo("k2"), false);
        // A config holding only the "admob" entry ends with ADER_NO_ADAPTER instead of
        // ADER_NO_FILL.
        assertTrue(pumpFor("failed " + AdInfo.ADER_NO_ADAPTER, 5000));
    }

    @Test
    public void aNetworkThatDoesNotAnswerTimesOutToTheNext() {
        // The RTB adapter waits for its core module, which the server holds back.
        server.setDelay("/files/admixer.apk", 20000);
        server.setServerConfig("k", config("", entry("admixerrtb", "rtb-code") + "," + entry("cauly", "cauly-code"), null));
        Activity activity = showInActivity(null);
        AdInfo info = new AdInfo("k");
        // The module is held back for 20000 ms, so with this short timeout "admixerrtb" gets no
        // answer in time and "cauly" is tried next.
        info.setInterstitialTimeout(1);
        start(activity, info, false);
        assertTrue(pumpFor("received cauly", 5000));
        // Nothing is reported for "admixerrtb", and for "cauly" "shown" comes before "received".
        assertEquals(Arrays.asList("shown cauly", "received cauly"), events);
    }
}
