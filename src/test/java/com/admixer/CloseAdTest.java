/*
 * Drives CloseAd against the StubAdServer. start builds an AdInfo with button and description
 * texts, attaches a listener that turns every callback into a string in the shared events list,
 * and begins loading. showAndPress then shows the dialog, checks its texts and presses one button.
 * The tests compare the resulting event order and, for the "cauly" entry, the impression and click
 * lines the server logs. Each test first waits for the received or failed event before it shows
 * anything.
 */
package com.admixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 7: the app's CloseAd, through Cauly's close ad and through the plain dialog. */
@RunWith(RobolectricTestRunner.class)
public class CloseAdTest extends TestEnv {

    /**
     * The ad under test. The listener compares each callback's ad with this field, so a callback
     * for any other instance is marked " WRONG AD".
     */
    CloseAd closeAd;

    void start(Activity activity, String key) {
        AdInfo info = new AdInfo(key);
        // showAndPress expects "Stay" on the positive button and "Quit" on the negative one.
        info.setButtonText("Stay", "Quit");
        info.setDescriptionText("Leave the app?");
        closeAd = new CloseAd(activity);
        closeAd.setAdInfo(info, activity);
        closeAd.setCloseAdListener(new CloseAdListener() {
            // Nothing is appended for the right ad, so an event such as "left cauly" can be
            // matched exactly in the expected lists.
            void add(String event, CloseAd x) { events.add(event + (x == closeAd ? "" : " WRONG AD")); }
            public void onCloseAdReceived(String name, CloseAd x) { add("received " + name, x); }
            public void onCloseAdFailedToReceive(int code, String msg, CloseAd x) { add("failed " + code, x); }
            public void onLeaveCloseAd(String name, CloseAd x) { add("leave " + name, x); }
            public void onShowedCloseAd(String name, CloseAd x) { add("showed " + name, x); }
            public void onLeftClicked(String name, CloseAd x) { add("left " + name, x); }
            public void onRightClicked(String name, CloseAd x) { add("right " + name, x); }
        });
        closeAd.startCloseAd();
    }

    /** Shows the close ad, checks the dialog carries the AdInfo texts and presses one button. */
    void showAndPress(Activity activity, int button) {
        assertTrue(closeAd.show(activity));
        // Idling the main looper runs the posted work, so the dialog is up before it is fetched as
        // the latest alert dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals("Leave the app?", shadowOf(d).getMessage().toString());
        assertEquals("Stay", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Quit", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        d.getButton(button).performClick();
        // Idling again lets the click handler and the dismissal run before the dialog is checked
        // to be gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(d.isShowing());
    }

    @Test
    public void caulyCloseAdIsShownAndReportsEachButton() {
        server.setServerConfig("k", config("", entry("cauly", "cauly-code"), null));
        Activity activity = showInActivity(null);
        start(activity, "k");
        assertTrue(pumpFor("received cauly", 5000));

        // In the expected list, positive maps to "left", negative to "right" and neutral to
        // "leave", and every show adds "showed cauly" first.
        showAndPress(activity, DialogInterface.BUTTON_POSITIVE);
        showAndPress(activity, DialogInterface.BUTTON_NEGATIVE);
        showAndPress(activity, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Arrays.asList("received cauly", "showed cauly", "left cauly", "showed cauly", "right cauly",
                "showed cauly", "leave cauly"), events);

        // A close ad logs its impression when shown, not when received.
        assertTrue(pump(() -> server.getLogs().size() >= 4, 5000));
        // Once at least four lines have arrived, 300 more ms must bring no fifth. The three shows
        // give three impression lines, the presses give one click line, and the four lines
        // together make the total.
        pump(() -> false, 300);
        String logs = String.join("\n", server.getLogs());
        assertEquals(logs, 4, server.getLogs().size());
        // Splitting with limit -1 keeps trailing empty parts, so the part count minus one is
        // exactly how often the prefix occurs in the joined log.
        assertEquals(logs, 3, logs.split("type=impression&axkey=k&shape=2&adapter=cauly&", -1).length - 1);
        assertEquals(logs, 1, logs.split("type=click&axkey=k&shape=2&adapter=cauly&", -1).length - 1);
    }

    @Test
    public void withoutACloseAdNetworkThePlainDialogIsShown() {
        // T-Ad serves no close ads: no adapter, and show() puts up the dialog built from AdInfo.
        server.setServerConfig("k", config("", entry("tad", "tad-code"), null));
        Activity activity = showInActivity(null);
        start(activity, "k");
        // Only a failure with ADER_NO_ADAPTER is reported, yet show() still returns true below and
        // puts up the AdInfo dialog.
        assertTrue(pumpFor("failed " + AdInfo.ADER_NO_ADAPTER, 5000));

        showAndPress(activity, DialogInterface.BUTTON_POSITIVE);
        showAndPress(activity, DialogInterface.BUTTON_NEGATIVE);
        // A null activity still gets the dialog. Each callback names null because no adapter was
        // loaded, which gives "left null" and "right null".
        showAndPress(null, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("failed " + AdInfo.ADER_NO_ADAPTER, "left null", "right null", "right null"), events);
    }

    @Test
    public void withoutAnActivityCaulysCloseAdFallsBackToThePlainDialog() {
        server.setServerConfig("k", config("", entry("cauly", "cauly-code"), null));
        Activity activity = showInActivity(null);
        start(activity, "k");
        assertTrue(pumpFor("received cauly", 5000));

        // Passing null instead of the activity brings the AdInfo dialog rather than the network's,
        // so no "showed" event comes, but the press is still reported as "left cauly".
        showAndPress(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("received cauly", "left cauly"), events);
    }
}
