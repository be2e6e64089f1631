package com.admixer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.admixer.example.ExampleActivity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubAdServer;

/**
 * Starts the example app (mvn -Pexample test): the stand-in ad server with the example's config
 * files, the library pointed at it, ExampleActivity launched under Robolectric. It pumps the main
 * looper until each ad has reported or 60 s have passed, presses the dialogs the ads put up, and
 * prints the log requests the server received. It is the example's runner, not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {
	static final String[] PARTS = { "[banner]", "[interstitial]", "[closead]", "[popup]" };
	/** The callback each part ends with. */
	static final String[] LAST = { "[banner] onReceivedAd", "[interstitial] onInterstitialAdClosed",
			"[closead] onLeftClicked", "[popup] onCloseCustomPopup" };

	final Set<Dialog> seen = Collections.newSetFromMap(new IdentityHashMap<Dialog, Boolean>());
	final Set<Dialog> pressed = Collections.newSetFromMap(new IdentityHashMap<Dialog, Boolean>());

	@Test
	public void runExample() throws Exception {
		StubAdServer server = new StubAdServer();
		String key = ExampleActivity.axKey;
		server.setServerConfig(key, config("server_config.json", server));
		server.setPopupConfig(key, config("popup_config.json", server));
		server.putFile("admixer.apk", resource("core_module.txt"));
		server.putFile("default_ad.png", resource("default_ad.png"));

		Common.SERVER_CONFIG_URL = server.url("/AxDispatch");
		Common.POPUP_CONFIG_URL = server.url("/AxCustomPopup");
		Common.SERVER_LOG_URL = server.url("/log");
		System.out.println("[example] stand-in ad server at " + server.url(""));

		ExampleActivity.events.clear();
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		// Robolectric adds the window but, unlike a device's window manager, never reports the app
		// visible, so views never get onWindowVisibilityChanged(VISIBLE), which the banner waits for.
		controller.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		List<String> logs;
		try {
			long deadline = System.nanoTime() + Duration.ofSeconds(60).toNanos();
			while (!(allEnded() && impressionsLogged(server.getLogs())) && System.nanoTime() < deadline) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				pressDialogs();
				Thread.sleep(20); // HTTP runs on real threads
			}
		} finally {
			logs = server.getLogs();
			for (String log : logs)
				System.out.println("[server] log " + log);
			controller.pause().stop().destroy();
			shadowOf(Looper.getMainLooper()).idle();
			server.stop();
		}

		List<String> silent = new ArrayList<>();
		for (String part : PARTS)
			if (!hasEvent(part))
				silent.add(part);
		if (!silent.isEmpty())
			Assert.fail("no callback came from " + silent);
		if (!impressionsLogged(logs))
			Assert.fail("the server got no impression log for the banner and the interstitial");
	}

	/** Presses each dialog once, one pass after it was first seen, so that its shown event came. */
	void pressDialogs() {
		for (Dialog dialog : new ArrayList<>(ShadowDialog.getShownDialogs())) {
			if (dialog.isShowing() && !seen.add(dialog) && pressed.add(dialog))
				press(dialog);
		}
	}

	static void press(Dialog dialog) {
		if (dialog instanceof AlertDialog) {
			int[] buttons = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL };
			for (int which : buttons) {
				Button button = ((AlertDialog) dialog).getButton(which);
				if (button != null && button.getVisibility() == View.VISIBLE) {
					System.out.println("[example] press \"" + button.getText() + "\"");
					button.performClick();
					return;
				}
			}
		}
		System.out.println("[example] dismiss dialog");
		dialog.dismiss();
	}

	static boolean allEnded() {
		for (String last : LAST)
			if (!hasEvent(last))
				return false;
		return true;
	}

	static boolean hasEvent(String prefix) {
		synchronized (ExampleActivity.events) {
			for (String event : ExampleActivity.events)
				if (event.startsWith(prefix))
					return true;
		}
		return false;
	}

	static boolean impressionsLogged(List<String> logs) {
		boolean banner = false, interstitial = false;
		for (String log : logs) {
			if (log.contains("type=impression")) {
				banner |= log.contains("shape=1&");
				interstitial |= log.contains("shape=2&");
			}
		}
		return banner && interstitial;
	}

	static byte[] resource(String name) throws IOException {
		try (InputStream in = ExampleRunner.class.getResourceAsStream("/example/" + name)) {
			if (in == null)
				throw new FileNotFoundException("/example/" + name);
			return in.readAllBytes();
		}
	}

	/** The example's config file with "${server}" replaced by the stand-in server's address. */
	static String config(String name, StubAdServer server) throws IOException {
		return new String(resource(name), StandardCharsets.UTF_8).replace("${server}", server.url(""));
	}
}
