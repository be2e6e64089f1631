/*
 * Drives CustomPopup through the stub server's popup config, which carries module info and one
 * popup "popup_1" bound to a page. listenAndServe runs before each test: it serves key "p" with
 * the popup on "main" and turns each listener callback into an event string. startedPopup starts
 * the popup for a shown activity and waits for "started", after which checkPopupPage shows the
 * popup when the page matches. The tests cover showing and closing, stopCustomPopup, a refreshed
 * config, waiting for an active window, and the changed flag of PopupConfigLoader.
 */
package com.admixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CustomPopupTest extends TestEnv {
    static final String MODULE = "/files/admixer.apk";

    @Before
    public void listenAndServe() {
        server.setPopupConfig("p", popupConfig("main"));
        // The listener is set statically on CustomPopup, so it is replaced before every test.
        CustomPopup.setCustomPopupListener(new CustomPopupListener() {
            public void onStartedCustomPopup() { events.add("started"); }
            public void onWillShowCustomPopup(String popupId) { events.add("willShow " + popupId); }
            public void onShowCustomPopup(String popupId) { events.add("show " + popupId); }
            public void onWillCloseCustomPopup(String popupId) { events.add("willClose " + popupId); }
            public void onCloseCustomPopup(String popupId) { events.add("close " + popupId); }
            public void onHasNoCustomPopup() { events.add("none"); }
        });
    }

    String popupConfig(String page) {
        // popupConfig("main") produces one popup with id "popup_1", page "main" and message
        // "Hello", plus the module fields that point at MODULE.
        return "{\"module_version\":\"1.0\",\"min_version\":\"0.5\",\"module_url\":\"" + server.url(MODULE) + "\","
                + "\"popups\":[{\"id\":\"popup_1\",\"page\":\"" + page + "\",\"message\":\"Hello\"}]}";
    }

    Activity startedPopup() {
        Activity activity = showInActivity(null);
        CustomPopup.startCustomPopup(activity, "p");
        assertTrue(pumpFor("started", 10000));
        return activity;
    }

    @Test
    public void popupIsShownOnItsPageAndClosed() {
        Activity activity = startedPopup();
        CustomPopup.checkPopupPage(activity, "main");
        assertTrue(pumpFor("show popup_1", 5000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        assertTrue(pumpFor("close popup_1", 5000));

        // No popup is bound to "settings", so onHasNoCustomPopup is reported as "none".
        CustomPopup.checkPopupPage(activity, "settings");
        assertTrue(pumpFor("none", 5000));
        assertEquals(Arrays.asList("started", "willShow popup_1", "show popup_1", "willClose popup_1", "close popup_1", "none"), events);
    }

    @Test
    public void stopEndsThePopup() {
        Activity activity = startedPopup();
        CustomPopup.checkPopupPage(activity, "main");
        assertTrue(pumpFor("show popup_1", 5000));
        Dialog dialog = ShadowDialog.getLatestDialog();

        // Stopping dismisses the shown dialog at once. A later check on "main", even after 1000
        // ms, adds no event.
        CustomPopup.stopCustomPopup();
        assertFalse(dialog.isShowing());
        CustomPopup.checkPopupPage(activity, "main");
        advance(1000);
        assertEquals(Arrays.asList("started", "willShow popup_1", "show popup_1"), events);
    }

    @Test
    public void popupConfigFetchedAgainReachesTheRunningPopup() {
        Activity activity = startedPopup();
        server.setPopupConfig("p", popupConfig("settings"));
        // Advancing the clock by DEFAULT_POPUP_CONFIG_TIME triggers a second fetch of
        // /AxCustomPopup. Once the loader holds the "settings" page, a check on that page shows
        // the popup.
        advance(Common.DEFAULT_POPUP_CONFIG_TIME);
        assertTrue(pump(() -> PopupConfigLoader.getInstance().getConfigData().toString().contains("settings"), 5000));
        assertEquals(2, server.getRequestCount("/AxCustomPopup"));
        CustomPopup.checkPopupPage(activity, "settings");
        assertTrue(pumpFor("show popup_1", 5000));
    }

    @Test
    public void popupWaitsUntilTheWindowIsActive() throws Exception {
        // The activity is created but not started, resumed or made visible, so its window is not
        // active.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        CustomPopup.startCustomPopup(controller.get(), "p");
        assertTrue(pump(() -> PopupConfigLoader.getInstance().getConfigData() != null, 10000));
        // The config has arrived, yet 3000 ms pass with no module request and no event, because
        // the window is not active.
        advance(3000);
        assertEquals(0, server.getRequestCount(MODULE));
        assertTrue(events.isEmpty());

        controller.start().resume().visible();
        // The next check, at most 500 ms later, goes on to load the module.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The module request is awaited in real time, polling every 5 ms for up to 5000 ms.
        long end = System.currentTimeMillis() + 5000;
        while (server.getRequestCount(MODULE) == 0 && System.currentTimeMillis() < end)
            Thread.sleep(5);
        assertEquals(1, server.getRequestCount(MODULE));
        assertTrue(pumpFor("started", 10000));
    }

    @Test
    public void popupConfigIsChangedOnlyWhenTheReplyIs() {
        // A failure is recorded as null, so the list can tell a failure apart from an unchanged
        // reply.
        List<Boolean> changed = new ArrayList<>();
        PopupConfigLoader loader = PopupConfigLoader.getInstance();
        loader.init(RuntimeEnvironment.getApplication());
        loader.addPopupConfigListener("p", new PopupConfigLoader.PopupConfigListener() {
            public void onPopupConfigReady(boolean isChanged) { changed.add(isChanged); }
            public void onPopupConfigFailed() { changed.add(null); }
            public void onServerConfigLoaded() { }
        });
        for (String page : new String[] { "main", "main", "settings" }) {
            server.setPopupConfig("p", popupConfig(page));
            int before = changed.size();
            loader.startDownload("p", false, 5);
            assertTrue(pump(() -> changed.size() > before, 10000));
        }
        // The replies for "main", "main" and "settings" give true, false, true: the first reply is
        // new, the identical repeat is not, and the changed page is.
        assertEquals(Arrays.asList(true, false, true), changed);
    }
}
