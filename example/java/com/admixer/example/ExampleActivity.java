/*
 * Builds one screen holding a banner, an interstitial, a close ad and the custom popup, each given
 * the same key and a listener whose every callback goes through report. Each report line starts
 * with a bracketed part tag, and ExampleRunner matches those prefixes in events to tell when each
 * part has ended. Loading starts in onCreate, and onDestroy stops the three started parts.
 */
package com.admixer.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.admixer.AdInfo;
import com.admixer.AdView;
import com.admixer.AdViewListener;
import com.admixer.CloseAd;
import com.admixer.CloseAdListener;
import com.admixer.CustomPopup;
import com.admixer.CustomPopupListener;
import com.admixer.InterstitialAd;
import com.admixer.InterstitialAdListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The example app's one screen: a banner, an interstitial, a close ad and the custom popup, as an
 * app puts them in. Every callback is printed and kept in {@link #events}.
 */
public class ExampleActivity extends Activity {
	/** The app's AdMixer key; the server config is looked up with it. */
	public static String axKey = "example_axkey";

	/**
	 * The list's own lock covers single adds, but a reader walking it must hold the list's lock,
	 * as ExampleRunner.hasEvent does. The field is static, so entries outlive an activity, and a
	 * runner clears it before each launch.
	 */
	public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	AdView adView;
	InterstitialAd interstitialAd;
	CloseAd closeAd;

	/**
	 * The line is stored before it is printed, so a reader that sees it in events can rely on it
	 * being complete.
	 */
	static void report(String line) {
		events.add(line);
		System.out.println(line);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		setContentView(layout);

		// Banner
		adView = new AdView(this);
		// The same axKey is handed to every part, so all parts read the one server config kept
		// under that key.
		adView.setAdInfo(new AdInfo(axKey), this);
		adView.setAdViewListener(new AdViewListener() {
			@Override
			public void onReceivedAd(String adapterName, AdView view) {
				report("[banner] onReceivedAd " + adapterName);
			}

			@Override
			public void onFailedToReceiveAd(int errorCode, String errorMsg, AdView view) {
				report("[banner] onFailedToReceiveAd " + errorCode + " " + errorMsg);
			}

			@Override
			public void onClickedAd(String adapterName, AdView view) {
				report("[banner] onClickedAd " + adapterName);
			}
		});
		// The banner spans the layout's width and takes only the height its content needs.
		layout.addView(adView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		// Interstitial: shown as soon as it is received
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdInfo(new AdInfo(axKey), this);
		interstitialAd.setInterstitialAdListener(new InterstitialAdListener() {
			@Override
			public void onInterstitialAdReceived(String adapterName, InterstitialAd ad) {
				report("[interstitial] onInterstitialAdReceived " + adapterName);
			}

			@Override
			public void onInterstitialAdFailedToReceive(int errorCode, String errorMsg, InterstitialAd ad) {
				report("[interstitial] onInterstitialAdFailedToReceive " + errorCode + " " + errorMsg);
			}

			@Override
			public void onInterstitialAdShown(String adapterName, InterstitialAd ad) {
				report("[interstitial] onInterstitialAdShown " + adapterName);
			}

			@Override
			public void onInterstitialAdClosed(InterstitialAd ad) {
				report("[interstitial] onInterstitialAdClosed");
			}

			@Override
			public void onLeftClicked(String adapterName, InterstitialAd ad) {
				report("[interstitial] onLeftClicked " + adapterName);
			}

			@Override
			public void onRightClicked(String adapterName, InterstitialAd ad) {
				report("[interstitial] onRightClicked " + adapterName);
			}
		});
		// This part counts as ended only once onInterstitialAdClosed is reported, so received or
		// shown alone does not satisfy the runner.
		interstitialAd.startInterstitial();

		// Close ad: an app shows it when the user leaves; the example shows it once it is there.
		closeAd = new CloseAd(this);
		closeAd.setAdInfo(new AdInfo(axKey), this);
		closeAd.setCloseAdListener(new CloseAdListener() {
			@Override
			public void onCloseAdReceived(String adapterName, CloseAd ad) {
				report("[closead] onCloseAdReceived " + adapterName);
				// This shows the ad from inside its own received callback. The field closeAd is
				// the same object as the listener's ad parameter. The runner waits for
				// onLeftClicked on this part.
				closeAd.show(ExampleActivity.this);
			}

			@Override
			public void onCloseAdFailedToReceive(int errorCode, String errorMsg, CloseAd ad) {
				report("[closead] onCloseAdFailedToReceive " + errorCode + " " + errorMsg);
			}

			@Override
			public void onLeaveCloseAd(String adapterName, CloseAd ad) {
				report("[closead] onLeaveCloseAd " + adapterName);
			}

			@Override
			public void onShowedCloseAd(String adapterName, CloseAd ad) {
				report("[closead] onShowedCloseAd " + adapterName);
			}

			@Override
			public void onLeftClicked(String adapterName, CloseAd ad) {
				report("[closead] onLeftClicked " + adapterName);
			}

			@Override
			public void onRightClicked(String adapterName, CloseAd ad) {
				report("[closead] onRightClicked " + adapterName);
			}
		});
		closeAd.startCloseAd();

		// Custom popup: the "main" page is checked once the popup has started.
		CustomPopup.setCustomPopupListener(new CustomPopupListener() {
			@Override
			public void onStartedCustomPopup() {
				report("[popup] onStartedCustomPopup");
				// The page check runs only after the popup reports it has started. Checking "main"
				// is what can lead on to onWillShowCustomPopup and onCloseCustomPopup, the event
				// the runner waits for.
				CustomPopup.checkPopupPage(ExampleActivity.this, "main");
			}

			@Override
			public void onWillShowCustomPopup(String popupId) {
				report("[popup] onWillShowCustomPopup " + popupId);
			}

			@Override
			public void onShowCustomPopup(String popupId) {
				report("[popup] onShowCustomPopup " + popupId);
			}

			@Override
			public void onWillCloseCustomPopup(String popupId) {
				report("[popup] onWillCloseCustomPopup " + popupId);
			}

			@Override
			public void onCloseCustomPopup(String popupId) {
				report("[popup] onCloseCustomPopup " + popupId);
			}

			@Override
			public void onHasNoCustomPopup() {
				report("[popup] onHasNoCustomPopup");
			}
		});
		// The listener is static on CustomPopup and is registered before this start call, so the
		// start callbacks have a receiver.
		CustomPopup.startCustomPopup(this, axKey);
	}

	@Override
	protected void onDestroy() {
		// The parts are stopped in the reverse of their start order, and only then does the
		// Activity's own teardown run.
		CustomPopup.stopCustomPopup();
		closeAd.stopCloseAd();
		interstitialAd.stopInterstitial();
		super.onDestroy();
	}
}
