/*
 * Adapts the Cauly ad library to the BaseAdAdapter contract for three formats: banner,
 * interstitial and close ad. Each load method builds a CaulyAdInfo from appCode and adConfig,
 * creates the matching Cauly object with this adapter as its listener, and sets the isBanner and
 * isCloseAd flags. Library callbacks either report a failure at once or start a DelayedCommand of
 * 10, whose completion fires onAdReceived. An interstitial loaded with loadOnly waits in hasAd
 * until show() is called. A close ad is shown through show(Activity), which falls back to a plain
 * AlertDialog when the module is not loaded. closeAdapter cancels any pending command and detaches
 * and drops all three Cauly objects.
 */
package com.admixer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.admixer.Command.OnCommandCompletedListener;
import com.admixer.Logger.LogLevel;
import com.fsn.cauly.CaulyAdInfo;
import com.fsn.cauly.CaulyAdInfoBuilder;
import com.fsn.cauly.CaulyAdView;
import com.fsn.cauly.CaulyAdViewListener;
import com.fsn.cauly.CaulyCloseAd;
import com.fsn.cauly.CaulyCloseAdListener;
import com.fsn.cauly.CaulyInterstitialAd;
import com.fsn.cauly.CaulyInterstitialAdListener;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class NewCaulyAdapter extends BaseAdAdapter implements OnCommandCompletedListener, CaulyAdViewListener, CaulyInterstitialAdListener, CaulyCloseAdListener {
	/**
	 * Each is set by its load method and cleared by closeAdapter; callbacks test them for null to
	 * ignore results that arrive after release.
	 */
	CaulyAdView adView;
	CaulyInterstitialAd interstitial;
	CaulyCloseAd closeAd;
	CaulyAdInfo caulyAdInfo;

	/**
	 * age and gps start as "all" and "off" and are overwritten from adConfig on every load;
	 * adShape is set only by the banner and interstitial loads.
	 */
	String age, gps, adShape;
	/**
	 * Pending delayed success notice, kept so closeAdapter can cancel it.
	 */
	DelayedCommand command;
	/**
	 * Set when an interstitial loaded with loadOnly is ready and cleared when show() displays it.
	 */
	boolean hasAd = false;
	/**
	 * True once a close ad was received or shown; the click handlers read it to decide whether to
	 * send a shown event themselves.
	 */
	boolean hasCloseAd = false;
	boolean isBanner, isCloseAd;

	/**
	 * Only the bannerHeight value "fixed" switches the banner from Proportional to slotSize, which
	 * must be an entry of slotSizeList.
	 */
	String bannerOption;
	String slotSize;
	String[] slotSizeList;

	public NewCaulyAdapter() {
		age = "all";
		gps = "off";
        hasAd = false;
        hasCloseAd = false;

		bannerOption = "proportional";
		slotSizeList = new String[]{"Fixed", "Fixed_50"};
		slotSize = "Fixed";
	}

	@Override
	public String getAdapterName() {
		return ADAPTER_CAULY;
	}

	@Override
	public void initAdapter(Context context, JSONObject adConfig, AdInfo adInfo) {
		super.initAdapter(context, adConfig, adInfo);

		// Example: {"bannerHeight":"fixed","fixed":"Fixed_50"} gives slotSize "Fixed_50"; a value
		// outside slotSizeList keeps "Fixed", and a JSONException is printed and leaves the
		// earlier values.
		if(adConfig.has("bannerHeight")) {
			try {
				bannerOption = adConfig.getString("bannerHeight");

				String tempSlotSize = adConfig.getString("fixed");
				if(bannerOption.equals("fixed") && adConfig.has("fixed") && Arrays.asList(slotSizeList).contains(tempSlotSize)) {
					slotSize = tempSlotSize;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void closeAdapter() {
		super.closeAdapter();
		Logger.writeLog(LogLevel.Debug, "close Cauly Adapter");

		// Cancelled first so a pending command cannot fire onAdReceived after release.
		if(command != null) {
			command.cancel();
			command = null;
		}

		if(adView != null) {
			Logger.writeLog(LogLevel.Debug, "Release Cauly AdView");
			// Listeners are detached before pause or cancel so no further callback reaches this
			// adapter.
			adView.setAdViewListener(null);
			adView.pause();

			adView = null;
			Logger.writeLog(LogLevel.Debug, "cauly close banner");
		}
		if(interstitial != null) {
			interstitial.setInterstialAdListener(null);
			interstitial.cancel();

			interstitial = null;
			Logger.writeLog(LogLevel.Debug, "cauly close interstitial");
		}
        if(closeAd != null) {
            closeAd.setCloseAdListener(null);
            closeAd.cancel();
            closeAd = null;
            Logger.writeLog(LogLevel.Debug, "cauly close closeAd");
        }
	}

	public boolean isSupportClickEvent() {
		return false;
	}

	@Override
	public boolean isSupportInterstitialClose() {
		return true;
	}

	@Override
	public boolean loadAd(Activity baseActivity, RelativeLayout parentAdView) {
		// Without appCode no request can be built, so false tells the caller this network cannot
		// load.
		if(appCode == null) return false;

		Logger.setLogLevel(LogLevel.Verbose);
		// Example: bannerOption "proportional" gives "Proportional"; "fixed" with slotSize
		// "Fixed_50" gives "Fixed_50".
		String adUnit = "Proportional";
		if(bannerOption.equals("fixed")) {
			adUnit = slotSize;
		}

		try {
			if(adConfig.has("age")) age = adConfig.getString("age");
			if(adConfig.has("gps")) gps = adConfig.getString("gps");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Reload interval is fixed at 120 with dynamic reload and the default banner turned off;
		// thread priority comes from adInfo.
		caulyAdInfo = new CaulyAdInfoBuilder(appCode)
						.effect("None") // 필수 아님
						.age(age) // 필수 아님
						.gps(gps)
						.threadPriority(adInfo.getThreadPriority())
						.dynamicReloadInterval(false)
						.reloadInterval(120)
						.enableDefaultBannerAd(false)
						.bannerHeight(adUnit) // default Proportional, Fixed_50, Fixed
						.build();

		// Cauly AdView 인스턴스 생성
		adView = new CaulyAdView(baseActivity);

		// Cauly AdView 개별 설정
		adView.setAdInfo(caulyAdInfo);

		// Cauly AdView 리스너 등록
		adView.setAdViewListener(this);

		// Cauly AdView 를 감싸는 RelativeLayout 에 Cauly AdView가 들어갈 자리에 Cauly AdView 추가
		LayoutParams params = new LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// Added hidden; this class never changes its visibility.
		adView.setVisibility(View.GONE);
		adView.setLayoutParams(params);
		parentAdView.addView(adView);

		// getView returns adView only while isBanner is true.
		isBanner = true;
		adShape = Common.AD_SHAPE_ID_BANNER;
		isCloseAd = false;
		Logger.writeLog(LogLevel.Debug, "cauly load banner");
		return true;
	}

	@Override
	public boolean loadInterstitialAd(Activity baseActivity, RelativeLayout parentAdView) {
		if(appCode == null) return false;
		try {
			if(adConfig.has("age")) age = adConfig.getString("age");
			if(adConfig.has("gps")) gps = adConfig.getString("gps");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		caulyAdInfo = new CaulyAdInfoBuilder(appCode)
				.effect("None") // 필수 아님
				.age(age) // 필수 아님
				.gps(gps)
				.threadPriority(adInfo.getThreadPriority())
				.build();

		// Cauly InterstitialAd 인스턴스 생성
		interstitial = new CaulyInterstitialAd();

		// Cauly InterstitialAd 개별 설정
		interstitial.setAdInfo(caulyAdInfo);

		// Cauly InterstitialAd 리스너 등록
		interstitial.setInterstialAdListener(this);

		// The result arrives later through onReceiveInterstitialAd or
		// onFailedToReceiveInterstitialAd.
		interstitial.requestInterstitialAd(baseActivity);

		isBanner = false;
		adShape = Common.AD_SHAPE_ID_INTERSTITIAL;
		isCloseAd = false;
		Logger.writeLog(LogLevel.Debug, "cauly load interstitial");
		return true;
	}

	@Override
	public boolean loadCloseAd(Activity baseActivity, RelativeLayout parentAdView) {
		if(appCode == null) return false;
		try {
			if(adConfig.has("age")) age = adConfig.getString("age");
			if(adConfig.has("gps")) gps = adConfig.getString("gps");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		caulyAdInfo = new CaulyAdInfoBuilder(appCode)
				.effect("None") // 필수 아님
				.age(age) // 필수 아님
				.gps(gps)
				.threadPriority(adInfo.getThreadPriority())
				.build();
		// Button texts, description and back-key setting come from adInfo; the fallback dialog
		// uses the same texts.
		closeAd = new CaulyCloseAd();
		closeAd.setButtonText(adInfo.getLeftButtonText(), adInfo.getRightButtonText());
		closeAd.setDescriptionText(adInfo.getDescriptionText());
		if(adInfo.getDisableBackKey()) {
			closeAd.disableBackKey();
		}
		closeAd.setAdInfo(caulyAdInfo);
		closeAd.setCloseAdListener(this);
		closeAd.request(baseActivity);

		// adShape is left at whatever the previous load set.
		isBanner = false;
		isCloseAd = true;
		Logger.writeLog(LogLevel.Debug, "cauly load closeAd");
		return true;
	}

	/**
	 * Null for interstitial and close ads, and also for a banner before loadAd or after
	 * closeAdapter.
	 */
	public View getView() {
		if(!isBanner)
			return null;
		return adView;
	}

	@Override
	public void onReceiveAd(CaulyAdView caulyAdView, boolean isChargeable) {
        // Ignores a result that arrives after closeAdapter cleared adView.
        if(adView == null) return;

		// A non-chargeable ad counts as no fill except in test mode. Example: isChargeable false
		// with test mode on still takes the delayed success path.
		if(isChargeable == false && !adInfo.isTestMode()) {
			Logger.writeLog(LogLevel.Debug, "cauly banner NoFill");
            fireOnAdReceiveAdFailed(AdInfo.ADER_NO_FILL, "No Fill");
		} else {
			// Success is reported later, through onCommandCompleted, not inline.
			command = new DelayedCommand(10);
			command.setOnCommandResult(this);
			command.execute();
		}
	}

	@Override
	public void onFailedToReceiveAd(CaulyAdView caulyAdView, int errorCode, String errorMsg) {
		fireOnAdReceiveAdFailed(errorCode, errorMsg);
	}

	@Override
	public void onShowLandingScreen(CaulyAdView caulyAdView) {

	}

	@Override
	public void onCloseLandingScreen(CaulyAdView caulyAdView) {

	}

	@Override
	public void onReceiveInterstitialAd(CaulyInterstitialAd ad, boolean isChargeable) {
		// The interstitial was already released, so the delivered ad is cancelled and nothing is
		// reported.
		if(interstitial == null) {
			ad.cancel();
			return;
		}
		if(isChargeable == false) {
			Logger.writeLog(LogLevel.Debug, "cauly interstitial No Fill");
			interstitial = null;
            fireOnAdReceiveAdFailed(AdInfo.ADER_NO_FILL, "No Fill");
		} else {
			// Without loadOnly the ad is shown at once, so the shown event comes before the
			// delayed received event; with loadOnly, hasAd holds it for show().
			if (!loadOnly) {
				Logger.writeLog(LogLevel.Debug, "cauly interstitial showAd");
				interstitial.show();
				fireOnInterstitialAdShown();
			} else {
				hasAd = true;
			}

			command = new DelayedCommand(10);
			command.setOnCommandResult(this);
			command.execute();
		}
	}

	@Override
	public void onFailedToReceiveInterstitialAd(CaulyInterstitialAd ad, int errorCode, String errorMsg) {
		// Clearing the reference makes show() return false.
		interstitial = null;
		fireOnAdReceiveAdFailed(errorCode, errorMsg);
		Logger.writeLog(LogLevel.Debug, "cauly onFailedToReceiveInterstitialAd : " + errorMsg);
	}

	@Override
	public void onClosedInterstitialAd(CaulyInterstitialAd ad) {
		fireOnInterstitialAdClosed();

		// Dropping the closed ad makes a later show() return false.
		if(interstitial != null) {
			interstitial = null;
		}
		Logger.writeLog(LogLevel.Debug, "cauly onClosedInterstitialAd");
	}

	@Override
	public void onCommandCompleted(Command command) {
        fireOnAdReceived();
	}

    @Override
    public void onLeaveInterstitialAd(CaulyInterstitialAd interstitialAd) {
		Logger.writeLog(LogLevel.Debug, "cauly onLeaveInterstitialAd");
    }

    @Override
    public boolean canLoadOnly(boolean isBanner) {
        if(!isBanner)
            return true;
        return false;
    }

    @Override
    public boolean canCloseAd(boolean isCloseAd) {
        if(isCloseAd)
            return true;
        return false;
    }

    @Override
    public boolean show(Activity baseActivity) {
        // Returns true whenever a close ad object exists, even if only the fallback dialog
        // appears; false when none was loaded or it had no fill.
        if (closeAd != null) {
            if(closeAd.isModuleLoaded() && baseActivity != null) {
                reload();
                closeAd.show(baseActivity);
                Logger.writeLog(LogLevel.Debug, "cauly CloseAd Show");
            } else {
                showDefaultClosePopup(baseActivity);
                Logger.writeLog(LogLevel.Debug, "cauly DefaultCloseAd Show");
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean show() {
        // hasAd is cleared first, so each loaded interstitial is shown once through this path.
        if (hasAd && interstitial != null) {
            hasAd = false;
            interstitial.show();
            Logger.writeLog(LogLevel.Debug, "cauly interstitial show");
			Logger.writeLog(LogLevel.Debug, "cauly fireOnInterstitialAdShown");
            fireOnInterstitialAdShown();
            return true;
        } else {
            return false;
        }
    }

    private void showDefaultClosePopup(Activity baseActivity) {
        // Uses the adapter's context when no activity is given; both buttons call the close ad
        // click handlers with a null ad, so listeners get the same events as from a real close ad.
        new AlertDialog.Builder(baseActivity != null ? baseActivity : context)
                .setTitle("")
                .setMessage(adInfo.getDescriptionText())
                .setPositiveButton(adInfo.getLeftButtonText(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onLeftClicked(null);
                    }
                })
                .setNegativeButton(adInfo.getRightButtonText(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onRightClicked(null);
                    }
                })
                .show();
    }

	@Override
	public void onReceiveCloseAd(CaulyCloseAd ad, boolean isChargeable) {
        // The close ad was already released, so the delivered ad is cancelled.
        if(closeAd == null) {
            ad.cancel();
            return;
        }
		// On no fill closeAd is cleared, so show(Activity) then returns false.
		if(isChargeable == false) {
			Logger.writeLog(LogLevel.Debug, "cauly closeAd No Fill");

            closeAd = null;
			fireOnAdReceiveAdFailed(AdInfo.ADER_NO_FILL, "No Fill");
		} else {
            hasCloseAd = true;
			command = new DelayedCommand(10);
			command.setOnCommandResult(this);
			command.execute();
		}
	}

	@Override
	public void onFailedToReceiveCloseAd(CaulyCloseAd ad, int errorCode, String errorMsg) {
        hasCloseAd = false;
		fireOnAdReceiveAdFailed(errorCode, errorMsg);
        Logger.writeLog(LogLevel.Debug, "cauly onFailedToReceiveCloseAd : " + errorMsg);
	}

	@Override
	public void onLeaveCloseAd(CaulyCloseAd ad) {
		fireOnLeaveCloseAd();
        Logger.writeLog(LogLevel.Debug, "cauly onLeaveCloseAd : " + ad);
	}

	@Override
	public void onShowedCloseAd(CaulyCloseAd ad, boolean isChargeable) {
        // A real close ad display reports shown with true.
        hasCloseAd = true;
        fireOnCloseAdShown(hasCloseAd);
        Logger.writeLog(LogLevel.Debug, "cauly onShowedCloseAd");
	}

	@Override
	public void onLeftClicked(CaulyCloseAd ad) {
		fireOnLeftClicked();
		
        // When hasCloseAd is false, for example after a failed receive or an earlier click, the
        // shown event goes out with false after the click event; the flag is then cleared for the
        // next round.
        if(!hasCloseAd) {
            fireOnCloseAdShown(hasCloseAd);
        }
        hasCloseAd = false;

        Logger.writeLog(LogLevel.Debug, "cauly onLeftClicked");
	}

	@Override
	public void onRightClicked(CaulyCloseAd ad) {
		fireOnRightClicked();
		
        // Same rule as onLeftClicked: a shown event with false follows the click when no close ad
        // was marked.
        if(!hasCloseAd) {
            fireOnCloseAdShown(hasCloseAd);
        }
        hasCloseAd = false;
        
        Logger.writeLog(LogLevel.Debug, "cauly onRightClicked");
	}

    @Override
    public void resume(Activity baseActivity) {
        // Only the close ad needs the activity on resume.
        if (closeAd != null) {
            closeAd.resume(baseActivity);
        }
        Logger.writeLog(LogLevel.Debug, "cauly resume");
    }
}
