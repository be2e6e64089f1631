package com.admixer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import stubserver.StubAdServer;

/**
 * Shared set-up: a fresh stand-in ad server per test, the library pointed at it, the library's
 * singletons reset, and a pump for the paused main looper while real HTTP threads work.
 */
public abstract class TestEnv {
    protected StubAdServer server;
    protected final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void startServer() throws Exception {
        server = new StubAdServer();
        server.putFile("admixer.apk", "core module stand-in".getBytes("UTF-8"));
        Common.SERVER_CONFIG_URL = server.url("/AxDispatch");
        Common.POPUP_CONFIG_URL = server.url("/AxCustomPopup");
        Common.SERVER_LOG_URL = server.url("/log");
        Common.HOUSE_AD_IMPRESS_URL = null;
        Common.HOUSE_AD_IMPRESS_RTB_URL = null;
        Common.HOUSE_AD_CLICK_URL = null;
        Common.HOUSE_AD_AP_REQUEST_URL = null;
        Common.HOUSE_AD_AP_NCPI_REQUEST_URL = null;
        ServerConfigLoader.instance = null;
        PopupConfigLoader.instance = null;
        CustomPopup.instance = null;
        CustomPopup.dialogListener = null;
        LoadCoreModuleCommand.admixerProxy = null;
        LoadCoreModuleCommand.isLoading = false;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A started activity showing the given view, its window reported visible as a device does. */
    protected Activity showInActivity(View view) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        activity.setContentView(root);
        if (view != null)
            root.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        return activity;
    }

    /** Runs the main looper, a little virtual time per real time, until done or the limit. */
    protected boolean pump(BooleanSupplier done, long limitMs) {
        long end = System.currentTimeMillis() + limitMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    protected boolean pumpFor(String event, long limitMs) {
        return pump(() -> events.contains(event), limitMs);
    }

    /** Lets virtual time pass on the main looper (timers), pumping real work meanwhile. */
    protected void advance(long ms) {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** A dispatch config body with the given adapter entries (JSON objects, comma separated). */
    protected String config(String banner, String interstitial, String extra) {
        return "{\"banner\":[" + banner + "],\"interstitial\":[" + interstitial + "],"
                + "\"module_version\":\"1.0\",\"min_version\":\"0.5\",\"module_url\":\"" + server.url("/files/admixer.apk") + "\""
                + (extra == null ? "" : "," + extra) + "}";
    }

    protected static String entry(String adapter, String appCode) {
        return "{\"adapter\":\"" + adapter + "\",\"name\":\"" + adapter + "\",\"app_code\":\"" + appCode + "\"}";
    }
}
