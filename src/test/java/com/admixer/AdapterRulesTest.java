/*
 * Drives NewCaulyAdapter and TAd3Adapter directly. Each test initialises adapters the way init
 * does, starts a load, then calls the adapter's SDK callback methods by hand. It then checks the
 * reports recorded in events and whether a dialog is showing. The rules checked are that
 * non-chargeable answers become no fill outside test mode, that answers arriving after
 * closeAdapter are dropped, and that show succeeds only for a received load-only ad not yet shown.
 */
package com.admixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.fsn.cauly.CaulyAdView;
import com.fsn.cauly.CaulyCloseAd;
import com.fsn.cauly.CaulyInterstitialAd;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Issue 7: the Cauly and T-Ad adapters' rules, on adapters set up as BaseAdView sets them up, their
 * SDK answers given by calling the adapter's SDK-listener methods.
 */
@RunWith(RobolectricTestRunner.class)
public class AdapterRulesTest extends TestEnv {

    /**
     * What events records for a no-fill report: the method name, then Arrays.toString of the
     * adapter name, ADER_NO_FILL and the message.
     */
    static final String NO_FILL = "onAdReceiveAdFailed [cauly, " + AdInfo.ADER_NO_FILL + ", No Fill]";

    Activity activity;
    RelativeLayout parent;
    AdInfo adInfo = new AdInfo("k");

    @Before
    public void setUpActivity() {
        activity = showInActivity(null);
        parent = new RelativeLayout(activity);
    }

    /** What BaseAdView.loadModule does before loading; the adapter's reports go to events. */
    <T extends AdAdapter> T init(T adapter, boolean loadOnly) throws Exception {
        // Each adapter gets a config built by entry from its own name and "code", plus the shared
        // adInfo.
        adapter.initAdapter(activity, new JSONObject(entry(adapter.getAdapterName(), "code")), adInfo);
        // A dynamic proxy stands in for the listener: every call is recorded as "methodName
        // [args]" and answered with null, so tests compare reports as strings.
        adapter.setAdAdapterListener((AdAdapter.AdAdapterListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { AdAdapter.AdAdapterListener.class },
                (proxy, method, args) -> {
                    events.add(method.getName() + " " + Arrays.toString(args));
                    return null;
                }));
        adapter.setLoadOnly(loadOnly);
        return adapter;
    }

    /**
     * Idles the main looper first so posted work runs; a dialog that was shown and then dismissed
     * counts as none.
     */
    Dialog shownDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    @Test
    public void caulyNonChargeableAnswersAreNoFill() throws Exception {
        NewCaulyAdapter banner = init(new NewCaulyAdapter(), false);
        banner.loadAd(activity, parent);
        // The second argument false marks the answer non-chargeable; each ad kind is answered
        // through its own callback.
        banner.onReceiveAd(banner.adView, false);

        NewCaulyAdapter interstitial = init(new NewCaulyAdapter(), true);
        interstitial.loadInterstitialAd(activity, parent);
        interstitial.onReceiveInterstitialAd(interstitial.interstitial, false);

        NewCaulyAdapter closeAd = init(new NewCaulyAdapter(), false);
        closeAd.loadCloseAd(activity, parent);
        closeAd.onReceiveCloseAd(closeAd.closeAd, false);

        // The SDK's own (chargeable) answers that follow are not taken either.
        advance(200);
        // One no-fill report per adapter, in the order they were answered.
        assertEquals(Arrays.asList(NO_FILL, NO_FILL, NO_FILL), events);
        assertFalse(interstitial.show());
        assertFalse(closeAd.show(activity));
        assertNull(shownDialog());

        // In test mode a non-chargeable banner is shown.
        events.clear();
        // Test mode is set on the shared adInfo before the next adapter is initialised with it.
        adInfo.setTestMode(true);
        NewCaulyAdapter test = init(new NewCaulyAdapter(), false);
        test.loadAd(activity, parent);
        test.onReceiveAd(test.adView, false);
        advance(200);
        assertEquals(Collections.singletonList("onAdReceived [cauly]"), events);
    }

    @Test
    public void lateAnswersAfterCloseAdapterAreIgnored() throws Exception {
        NewCaulyAdapter banner = init(new NewCaulyAdapter(), false);
        banner.loadAd(activity, parent);
        // The SDK object is taken before closeAdapter so the late answer names the object this
        // load made.
        CaulyAdView bannerView = banner.adView;
        banner.closeAdapter();
        banner.onReceiveAd(bannerView, true);

        NewCaulyAdapter interstitial = init(new NewCaulyAdapter(), false);
        interstitial.loadInterstitialAd(activity, parent);
        CaulyInterstitialAd ad = interstitial.interstitial;
        interstitial.closeAdapter();
        interstitial.onReceiveInterstitialAd(ad, true);

        NewCaulyAdapter closeAd = init(new NewCaulyAdapter(), false);
        closeAd.loadCloseAd(activity, parent);
        CaulyCloseAd close = closeAd.closeAd;
        closeAd.closeAdapter();
        closeAd.onReceiveCloseAd(close, true);

        TAd3Adapter tad = init(new TAd3Adapter(), false);
        tad.loadAd(activity, parent);
        tad.closeAdapter();
        tad.onAdLoaded();

        // An answer already taken but not yet reported when the adapter is closed.
        NewCaulyAdapter pending = init(new NewCaulyAdapter(), true);
        pending.loadInterstitialAd(activity, parent);
        pending.onReceiveInterstitialAd(pending.interstitial, true);
        // Closed after the answer is taken but before advance lets it be reported.
        pending.closeAdapter();

        advance(200);
        // No report at all, not even a failure, from any of the five adapters.
        assertEquals(Collections.emptyList(), events);
        assertNull(shownDialog());
    }

    @Test
    public void showOnlyShowsAReceivedLoadOnlyAdNotYetShown() throws Exception {
        NewCaulyAdapter cauly = init(new NewCaulyAdapter(), true);
        TAd3Adapter tad = init(new TAd3Adapter(), true);
        cauly.loadInterstitialAd(activity, parent);
        tad.loadInterstitialAd(activity, parent);
        // Nothing received yet.
        assertFalse(cauly.show());
        assertFalse(tad.show());
        advance(200);
        // Each adapter reports receipt once and nothing is shown; tad's report comes first
        // although cauly's load started first.
        assertEquals(Arrays.asList("onAdReceived [tad]", "onAdReceived [cauly]"), events);
        assertNull(shownDialog());

        // Shown at once when not load-only: show() has nothing left to show.
        events.clear();
        NewCaulyAdapter caulyNow = init(new NewCaulyAdapter(), false);
        TAd3Adapter tadNow = init(new TAd3Adapter(), false);
        caulyNow.loadInterstitialAd(activity, parent);
        tadNow.loadInterstitialAd(activity, parent);
        advance(200);
        // Four reports in all, including each adapter's shown report.
        assertEquals(4, events.size());
        assertTrue(events.contains("onInterstitialAdShown [cauly]") && events.contains("onInterstitialAdShown [tad]"));
        // An ad already shown leaves show() returning false.
        assertFalse(caulyNow.show());
        assertFalse(tadNow.show());
    }
}
