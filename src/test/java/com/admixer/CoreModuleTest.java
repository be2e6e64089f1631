/*
 * Loads the downloadable core module through LoadCoreModuleCommand and through the adapters that
 * depend on it, all served from the MODULE path. moduleInfo and adapterConfig build the JSON
 * fields for version, minimum version and URL. loadModule clears the static admixerProxy, runs the
 * command and returns its error code, and adapterListener records adapter callbacks into events.
 * The tests cover banners and interstitials for the three module-backed adapter names, a half ad
 * from AdPackAdapter, when the module is downloaded again, and the failure when the module is
 * older than min_version.
 */
package com.admixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CoreModuleTest extends TestEnv {
    static final String MODULE = "/files/admixer.apk";
    /**
     * Keeps each interstitial reachable for the whole test.
     */
    final List<Object> keep = new ArrayList<>();
    final List<Command> done = new ArrayList<>();
    /**
     * Held in a field so that the completion listener stays reachable while a command runs.
     */
    final Command.OnCommandCompletedListener onDone = done::add;

    /** An adapter listener recording "method [args]". */
    final AdAdapter.AdAdapterListener adapterListener = (AdAdapter.AdAdapterListener) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] { AdAdapter.AdAdapterListener.class }, (p, m, a) -> {
                if (m.getDeclaringClass() == Object.class)
                    return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? 1 : "listener";
                events.add(m.getName() + " " + Arrays.toString(a));
                return null;
            });

    String moduleInfo(String version, String min) {
        // moduleInfo("1.0", "0.5") yields
        // "module_version":"1.0","min_version":"0.5","module_url":"<server url>/files/admixer.apk"
        // without braces, so callers wrap or join it.
        return "\"module_version\":\"" + version + "\",\"min_version\":\"" + min + "\",\"module_url\":\"" + server.url(MODULE) + "\"";
    }

    /**
     * name equals the adapter and module_version is fixed at "1.0", so only min decides whether
     * the module counts as new enough.
     */
    JSONObject adapterConfig(String adapter, String min) throws Exception {
        return new JSONObject("{\"adapter\":\"" + adapter + "\",\"name\":\"" + adapter + "\",\"app_code\":\"code\","
                + moduleInfo("1.0", min) + "}");
    }

    int loadModule(String version, String min) {
        // Cleared first, so a proxy left by an earlier load cannot make a failed load look
        // successful.
        LoadCoreModuleCommand.admixerProxy = null;
        LoadCoreModuleCommand command = new LoadCoreModuleCommand(RuntimeEnvironment.getApplication());
        command.setModuleInfo(version, min, server.url(MODULE));
        command.setOnCommandResult(onDone);
        command.execute();
        assertTrue(pump(() -> done.contains(command), 10000));
        return command.getErrorCode();
    }

    void pressCloseOnLatestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
    }

    @Test
    public void moduleAdaptersBringBannerAndInterstitial() {
        for (String name : new String[] { "admixer", "admixerrtb", "admixerrtb_ncpi" }) {
            events.clear();
            // Each adapter name gets its own key so the configs do not mix. The final request
            // count shows the module is fetched only once across all three names.
            server.setServerConfig("k-" + name, config(entry(name, "code"), entry(name, "code"), null));
            Activity activity = showInActivity(null);

            AdView banner = new AdView(activity);
            banner.setAdViewListener(new AdViewListener() {
                public void onReceivedAd(String adapterName, AdView adView) { events.add("banner " + adapterName); }
                public void onFailedToReceiveAd(int errorCode, String errorMsg, AdView adView) { events.add("banner failed " + errorCode); }
                public void onClickedAd(String adapterName, AdView adView) { }
            });
            banner.setAdInfo(new AdInfo("k-" + name), activity);
            ((ViewGroup) activity.findViewById(android.R.id.content)).addView(banner);
            assertTrue(name, pumpFor("banner " + name, 10000));
            // The adapter's view must really be on screen, not just reported as received.
            assertTrue(name, banner.currentAdapter.getView().isShown());

            InterstitialAd interstitial = new InterstitialAd(activity);
            keep.add(interstitial);
            interstitial.setAdInfo(new AdInfo("k-" + name), activity);
            interstitial.setInterstitialAdListener(new InterstitialAdListener() {
                public void onInterstitialAdReceived(String adapterName, InterstitialAd ad) { events.add("received " + adapterName); }
                public void onInterstitialAdFailedToReceive(int errorCode, String errorMsg, InterstitialAd ad) { events.add("failed " + errorCode); }
                public void onInterstitialAdShown(String adapterName, InterstitialAd ad) { events.add("shown " + adapterName); }
                public void onInterstitialAdClosed(InterstitialAd ad) { events.add("closed"); }
                public void onLeftClicked(String adapterName, InterstitialAd ad) { }
                public void onRightClicked(String adapterName, InterstitialAd ad) { }
            });
            interstitial.startInterstitial();
            assertTrue(name, pumpFor("shown " + name, 10000));
            // Dismissing the latest dialog plays the user closing the interstitial. Only after
            // that does "closed" arrive.
            pressCloseOnLatestDialog();
            assertTrue(name, pumpFor("closed", 5000));
            assertEquals(Arrays.asList("banner " + name, "received " + name, "shown " + name, "closed"), events);
        }
        assertEquals(1, server.getRequestCount(MODULE));
    }

    @Test
    public void adPackAdapterBringsAHalfAdToItsCaller() throws Exception {
        Activity activity = showInActivity(null);
        AdPackAdapter adapter = new AdPackAdapter();
        // min "0.5" is below the module's "1.0", so the module can load and the half ad can show.
        adapter.initAdapter(activity, adapterConfig("admixerrtb", "0.5"), new AdInfo("k"));
        adapter.setAdAdapterListener(adapterListener);
        assertTrue(adapter.loadHalfAd(activity, new RelativeLayout(activity)));
        assertTrue(pumpFor("onHalfAdShown [admixerrtb]", 10000));
        assertEquals(Arrays.asList("onAdReceived [admixerrtb]", "onHalfAdShown [admixerrtb]"), events);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void moduleIsDownloadedOnlyWhenNewerOrMissing() {
        assertEquals(0, loadModule("1.0", "0.5"));
        assertEquals(1, server.getRequestCount(MODULE));
        // The first load downloads the module and stores its version as local_version in the
        // "HouseAd" preferences.
        assertEquals("1.0", PrefUtil.getPref(RuntimeEnvironment.getApplication(), "HouseAd").getString("local_version", null));
        assertNotNull(LoadCoreModuleCommand.admixerProxy);

        // The same version reuses the stored module, so the request count stays at one.
        assertEquals(0, loadModule("1.0", "0.5"));
        assertEquals(1, server.getRequestCount(MODULE));

        // "1.5" is newer than the stored "1.0", so the module is downloaded again.
        assertEquals(0, loadModule("1.5", "0.5"));
        assertEquals(2, server.getRequestCount(MODULE));

        // Deleting the stored file forces a download even though the version matches.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "admixer/admixer.apk").delete());
        assertEquals(0, loadModule("1.0", "0.5"));
        assertEquals(3, server.getRequestCount(MODULE));
    }

    @Test
    public void moduleOlderThanMinVersionFailsTheLoad() throws Exception {
        // Version "1.0" is below min "2.0", so the load ends with -3 and no proxy is set.
        assertEquals(-3, loadModule("1.0", "2.0"));
        assertNull(LoadCoreModuleCommand.admixerProxy);

        // Adapters reading the module info from the dispatch config see the same.
        ServerConfigLoader.getInstance().configData = new JSONObject("{" + moduleInfo("1.0", "2.0") + "}");
        Activity activity = showInActivity(null);
        for (AdAdapter adapter : new AdAdapter[] { new AdMixerAdapter(), new AdPackAdapter(), new AdPackAdapter2() }) {
            String name = adapter instanceof AdMixerAdapter ? "admixer" : adapter instanceof AdPackAdapter ? "admixerrtb" : "admixerrtb_ncpi";
            events.clear();
            adapter.initAdapter(activity, adapterConfig(name, "2.0"), new AdInfo("k"));
            adapter.setAdAdapterListener(adapterListener);
            RelativeLayout layout = new RelativeLayout(activity);
            ((ViewGroup) activity.findViewById(android.R.id.content)).addView(layout);
            // loadAd still returns true. The failure arrives later through the listener, with code
            // -1 and "<name> Load Failed", as the only event.
            assertTrue(adapter.loadAd(activity, layout));
            String failed = "onAdReceiveAdFailed [" + name + ", -1, " + name + " Load Failed]";
            assertTrue(name, pumpFor(failed, 10000));
            assertEquals(Arrays.asList(failed), events);
        }
    }
}
