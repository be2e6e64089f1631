/*
 * Connects the mixer's adapter interface to an ad module loaded at run time, for banner,
 * interstitial and half ads. A load call records the activity, the parent layout and a shape id,
 * then runs an ad-id command. When that command finishes, a module-loading command starts. When
 * the loader finishes, the proxy is kept and the one ad object matching the shape is built. After
 * that, every exchange with the object goes through reflective sendCommand calls with integer ids,
 * and the module reports back by event name through the handle...Event methods. The ad object
 * references, hasAd and adRequestTime are shared by these paths, and closeAdapter stops whichever
 * object is live and cancels any pending command.
 */
package com.admixer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class AdPackAdapter extends BaseAdAdapter implements
		Command.OnCommandCompletedListener {

	@Override
	public String getAdapterName() {
		return ADAPTER_ADMIXER_RTB;
	}
	
	@Override
	public void initAdapter(Context context, JSONObject adConfig, AdInfo adInfo) {
		super.initAdapter(context, adConfig, adInfo);
		
		// bannerHeight keeps its default unless the config carries this key; a failing read is
		// printed and also leaves the default in place.
		if(adConfig.has("bannerHeight")){
			try {
				this.bannerHeight = adConfig.getString("bannerHeight");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Ids sent to the banner view. The same numbers mean different commands in the two groups
	 * below (2 is set-parent-rect here but load there), so an id only makes sense together with
	 * the object it reaches.
	 */
	static final int APB_CMD_SET_LISTENER = 1;
	static final int APB_CMD_SET_PARENT_RECT = 2;
	static final int APB_CMD_SET_LOAD_AD = 3;
	static final int APB_CMD_STOP = 4;
	static final int APB_CMD_GET_AD_DATA = 5;
	static final int APB_CMD_GET_AD_REQUEST_TIME = 6;
	
	/**
	 * Ids sent while the interstitial object is the live one.
	 */
	static final int API_CMD_SET_LISTENER = 1;
	static final int API_CMD_SET_LOAD_AD = 2;
	static final int API_CMD_STOP = 3;
	static final int API_CMD_DISPLAY_AD = 4;
	static final int API_CMD_GET_AD_DATA = 5;
	static final int API_CMD_GET_AD_REQUEST_TIME = 6;
	
	/**
	 * Ids sent while the half-ad object is the live one.
	 */
	static final int APH_CMD_SET_LISTENER = 1;
	static final int APH_CMD_SET_LOAD_AD = 2;
	static final int APH_CMD_STOP = 3;
	static final int APH_CMD_DISPLAY_AD = 4;
	static final int APH_CMD_GET_AD_DATA = 5;
	static final int APH_CMD_GET_AD_REQUEST_TIME = 6;
	
	/**
	 * True only on the banner path; onCommandCompleted tests it before adShape to choose which
	 * object to build.
	 */
	boolean isBanner;
	
	GetAndroidAdIdCommand adIdCommand;
	LoadCoreModuleCommand loadCommand;
	
	AdMixerProxy proxy;
	Activity baseActivity;
	View adView;
	Object interstitial;
	Object halfAd;
	RelativeLayout parentAdView;
    /**
     * Sent to the module as banner_height; initAdapter replaces it with the config value when one
     * is present.
     */
    String bannerHeight = "proportional";
    /**
     * Added to the banner config only when it is above zero.
     */
    int proportion;
	/**
	 * Set to "1", "2" or "3" by the three load methods, then compared with the Common shape ids in
	 * show and onCommandCompleted.
	 */
	String adShape;
	/**
	 * Set by a received interstitial or half-ad event and cleared by show, so each received ad is
	 * displayed at most once.
	 */
	boolean hasAd = false;
	/**
	 * Cache for the module's request time, filled by getAdRequestTime.
	 */
	String adRequestTime = "";
	
	// Forwards a command to the loaded ad module object through reflection
	Object sendCommand(int commandType, Object arg1, Object arg2)
	{
		// Targets the first non-null of adView, interstitial and halfAd. The module object must
		// expose a public sendCommand(int, Object, Object); any lookup or invocation error is
		// printed and null is returned, as it is when no object exists.
		Object result = null;

		Method m;
		if(adView != null){
			try {
				m = adView.getClass().getMethod("sendCommand",
						new Class[] { int.class, Object.class, Object.class });

				result = m.invoke(adView, new Object[] { commandType, arg1, arg2});
			} catch (Throwable e) {
				e.printStackTrace();
			}

		}else if(interstitial != null){
			try {
				m = interstitial.getClass().getMethod("sendCommand",
						new Class[] { int.class, Object.class, Object.class });

				result = m.invoke(interstitial, new Object[] { commandType, arg1, arg2});
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}else if(halfAd != null){
			try {
				m = halfAd.getClass().getMethod("sendCommand",
						new Class[] { int.class, Object.class, Object.class });

				result = m.invoke(halfAd, new Object[] { commandType, arg1, arg2});
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		
		
		return result;
	}
	
	@Override
	public JSONObject getAdData()
	{
		// Picks the id group that matches the live object, in the same order sendCommand uses;
		// returns null when no object exists or the call fails.
		if(adView != null){
			return (JSONObject)sendCommand(APB_CMD_GET_AD_DATA, null, null);
		}else if(interstitial != null){
			return (JSONObject)sendCommand(API_CMD_GET_AD_DATA, null, null);
		}else if(halfAd != null){
			return (JSONObject)sendCommand(APH_CMD_GET_AD_DATA, null, null);
		}
		return null;
	}
	
	@Override
	public String getAdRequestTime()
	{
		// The module is asked only while the field still holds its initial literal. A stored null
		// or non-empty answer is returned as it is on later calls, without another command.
		if(adRequestTime == "") {
			try {
				if(adView != null){
					adRequestTime = (String)sendCommand(APB_CMD_GET_AD_REQUEST_TIME, null, null);
				}else if(interstitial != null){
					adRequestTime = (String)sendCommand(API_CMD_GET_AD_REQUEST_TIME, null, null);
				}else if(halfAd != null){
					adRequestTime = (String)sendCommand(APH_CMD_GET_AD_REQUEST_TIME, null, null);
				}
			} catch (Throwable e) {
				// A non-String answer fails the cast before assignment, so the cache stays
				// unchanged and null is returned.
				e.printStackTrace();
				return null;
			}
		}
		return adRequestTime;
	}

	@Override
	public boolean loadAd(Activity baseAct, RelativeLayout parentView) {
		Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] start banner");
		// Without an app code nothing starts and false is returned. True only means the
		// asynchronous chain has begun, not that an ad has arrived.
		if (appCode == null) {
			return false;
		}
		baseActivity = baseAct;
		parentAdView = parentView;
		isBanner = true;
		adShape = "1";
		// The ad-id command is the first step; onCommandCompleted continues with module loading
		// when it completes.
		adIdCommand = new GetAndroidAdIdCommand(baseAct, null, false, 0);
		adIdCommand.setOnCommandResult(this);
		adIdCommand.execute();

		return true;
	}

	@Override
	public boolean loadInterstitialAd(Activity baseActivity,
			RelativeLayout parentView) {
		Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] start interstitial");
		if (appCode == null) {
			return false;
		}
		this.baseActivity = baseActivity;
		this.parentAdView = parentView;
		isBanner = false;
		// Later compared with Common.AD_SHAPE_ID_INTERSTITIAL in onCommandCompleted to choose
		// createInterstitialAdView.
		adShape = "2";
		adIdCommand = new GetAndroidAdIdCommand(baseActivity, null, false, 0);
		adIdCommand.setOnCommandResult(this);
		adIdCommand.execute();
		return true;
	}

	@Override
	public boolean loadHalfAd(Activity baseActivity, RelativeLayout parentView) {
		Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] start halfAd");
		if (appCode == null) {
			Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] appcode is null");
			return false;
		}
		this.baseActivity = baseActivity;
		this.parentAdView = parentView;
		isBanner = false;
		// Later compared with Common.AD_SHAPE_ID_HALF, both to build the half ad and to pick the
		// half display id in show.
		adShape = "3";
		adIdCommand = new GetAndroidAdIdCommand(baseActivity, null, false, 0);
		adIdCommand.setOnCommandResult(this);
		adIdCommand.execute();
		return true;
	}

	@Override
	public void closeAdapter() {
		super.closeAdapter();
		// Each live object is stopped with its own id group and then nulled before the next check.
		// This order matters because sendCommand always targets the first non-null object; without
		// it, API_CMD_STOP would go to the banner.
		if (adView != null) {
			Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] stop banner");
			sendCommand(APB_CMD_STOP, null, null);
			adView = null;
		}
		if (interstitial != null) {
			Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] stop interstitial");
			sendCommand(API_CMD_STOP, null, null);
			interstitial = null;
		}

		if (halfAd != null) {
			Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] stop halfAd");
			sendCommand(APH_CMD_STOP, null, null);
			halfAd = null;
		}

		// Any command still running in the load chain is cancelled and its reference dropped.
		if (loadCommand != null) {
			loadCommand.cancel();
			loadCommand = null;
		}
		if (adIdCommand != null) {
			adIdCommand.cancel();
			adIdCommand = null;
		}
	}

	boolean createAdView() {
		// create ad view
		checkServerUrl();
		// Needs the proxy set in onCommandCompleted; a null view from the factory ends the method
		// with false.
		adView = proxy.createAdpackView(baseActivity.getApplicationContext());
		if (adView == null)
			return false;

		JSONObject apInfo = new JSONObject();
		try {
			apInfo.put("app_code", appCode);
			apInfo.put("use_gps_info", adInfo.useRTBGPSInfo);
			apInfo.put("image_mode", adInfo.rtbVerticalAlign.ordinal());
			apInfo.put("log_level", Logger.getLogLevel().ordinal());
			// adView is already assigned at this point, so this asks the new view for its data
			// through APB_CMD_GET_AD_DATA.
			apInfo.put("ad_data", getAdData());
			apInfo.put("rtb_type", RTB_TYPE);
            // banner_height goes in whenever it is set, and proportion is added alongside it only
            // when positive.
            if (bannerHeight != null) {
                apInfo.put("banner_height", bannerHeight);
                if (proportion > 0) {
                    apInfo.put("proportion", proportion);
                }
            }

		} catch (JSONException jsone) {
			// A JSON error leaves the remaining keys out, but the view is still attached and the
			// load is still sent.
			jsone.printStackTrace();
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The view stays hidden until handleAdPackBannerEvent receives onReceivedAd and makes it
		// visible.
		adView.setVisibility(View.GONE);
            // The visible screen rectangle of the parent layout's own parent is sent before the
            // view is attached and before the listener and load commands.
            Rect parentRect = new Rect();
            ((View) parentAdView.getParent()).getGlobalVisibleRect(parentRect);
            sendCommand(APB_CMD_SET_PARENT_RECT, parentRect, null);
		parentAdView.addView(adView, params);

		// The listener is registered before the load command, so this adapter is set when the
		// module starts its request.
		sendCommand(APB_CMD_SET_LISTENER, this, null);
		sendCommand(APB_CMD_SET_LOAD_AD, apInfo, null);
		return true;
	}

	boolean createInterstitialAdView() {
		// create ad view
		checkServerUrl();
		// Unlike the banner path, nothing is added to parentAdView; the activity goes to the
		// module together with the load command.
		interstitial = proxy.createAdpackInterstitial();

		if (interstitial == null)
			return false;

		JSONObject apInfo = new JSONObject();
		
		JSONObject popupConfig = new JSONObject();
		// Popup options are added only for the popup interstitial type when options exist. Null
		// button texts and colors are left out of the object.
		if(adInfo.getInterstitialAdType().equals(AdInfo.InterstitialAdType.Popup) && adInfo.popupAdOption != null){
			try {
				popupConfig.put("disable_backKey", adInfo.popupAdOption.isDisableBackKey);
				popupConfig.put("use_right_button", adInfo.popupAdOption.isUseRightButton);

				if(adInfo.popupAdOption.leftButtonText != null){
					popupConfig.put("left_button_text", adInfo.popupAdOption.leftButtonText);
				}
				if(adInfo.popupAdOption.leftButtonColor != null){
					popupConfig.put("left_button_color", adInfo.popupAdOption.leftButtonColor);
				}
				if(adInfo.popupAdOption.rightButtonText != null){
					popupConfig.put("right_button_text", adInfo.popupAdOption.rightButtonText);
				}
				if(adInfo.popupAdOption.rightButtonColor != null){
					popupConfig.put("right_button_color", adInfo.popupAdOption.rightButtonColor);
				}
				if(adInfo.popupAdOption.buttonFrameColor != null){
					popupConfig.put("button_frame_color", adInfo.popupAdOption.buttonFrameColor);
				}
				apInfo.put("popup_option", popupConfig);
			} catch (JSONException jsone) {
				jsone.printStackTrace();
			}
		}
		try {
			apInfo.put("app_code", appCode);
			apInfo.put("use_gps_info", adInfo.useRTBGPSInfo);
            // The close delay comes from the shared server configuration, not from the ad config.
            apInfo.put("close_delay", ServerConfigLoader.getInstance().RTBCloseButtonDelay);
			apInfo.put("log_level", Logger.getLogLevel().ordinal());
			apInfo.put("ad_data", getAdData());
			apInfo.put("rtb_type", RTB_TYPE);
			// Enum ordinals are sent, so reordering InterstitialAdType changes the number the
			// module receives.
			apInfo.put("interstitial_ad_type", adInfo.getInterstitialAdType().ordinal());
			apInfo.put("use_background_alpha", adInfo.isUseBackgroundAlpha);

		} catch (JSONException jsone) {
			jsone.printStackTrace();
		}

		sendCommand(API_CMD_SET_LISTENER, this, null);
		
		sendCommand(API_CMD_SET_LOAD_AD, baseActivity, apInfo);

		return true;
	}

	boolean createHalfAdView() {
		// create ad view
		checkServerUrl();
		// The half ad needs both a proxy and a module that exposes the half-ad factory; otherwise
		// the method logs and returns false without building anything.
		if (proxy != null && proxy.createAdpackHalfAdMethod != null) {
			halfAd = proxy.createAdpackHalfAd();

			if (halfAd == null)
				return false;

			JSONObject apInfo = new JSONObject();

			JSONObject popupConfig = new JSONObject();
			// Same popup handling as the interstitial, but driven by the half-ad type and the
			// half-ad options.
			if (adInfo.getHalfAdType().equals(AdInfo.HalfAdType.Popup)
					&& adInfo.popupHalfAdOption != null) {
				try {
					popupConfig.put("disable_backKey",
							adInfo.popupHalfAdOption.isDisableBackKey);
					popupConfig.put("use_right_button",
							adInfo.popupHalfAdOption.isUseRightButton);

					if (adInfo.popupHalfAdOption.leftButtonText != null) {
						popupConfig.put("left_button_text",
								adInfo.popupHalfAdOption.leftButtonText);
					}
					if (adInfo.popupHalfAdOption.leftButtonColor != null) {
						popupConfig.put("left_button_color",
								adInfo.popupHalfAdOption.leftButtonColor);
					}
					if (adInfo.popupHalfAdOption.rightButtonText != null) {
						popupConfig.put("right_button_text",
								adInfo.popupHalfAdOption.rightButtonText);
					}
					if (adInfo.popupHalfAdOption.rightButtonColor != null) {
						popupConfig.put("right_button_color",
								adInfo.popupHalfAdOption.rightButtonColor);
					}
					if (adInfo.popupHalfAdOption.buttonFrameColor != null) {
						popupConfig.put("button_frame_color",
								adInfo.popupHalfAdOption.buttonFrameColor);
					}
					apInfo.put("popup_option", popupConfig);
				} catch (JSONException jsone) {
					jsone.printStackTrace();
				}
			}
			try {
				apInfo.put("app_code", appCode);
				apInfo.put("use_gps_info", adInfo.useRTBGPSInfo);
				apInfo.put("close_delay",
						ServerConfigLoader.getInstance().RTBCloseButtonDelay);
				apInfo.put("log_level", Logger.getLogLevel().ordinal());
				apInfo.put("ad_data", getAdData());
				apInfo.put("rtb_type", RTB_TYPE);
				apInfo.put("half_ad_type", adInfo.getHalfAdType().ordinal());
				apInfo.put("use_background_alpha",
						adInfo.isUseBackgroundAlpha);

			} catch (JSONException jsone) {
				jsone.printStackTrace();
			}

			sendCommand(APH_CMD_SET_LISTENER, this, null);
			sendCommand(APH_CMD_SET_LOAD_AD, baseActivity, apInfo);

			return true;
		} else {
			Logger.writeLog(Logger.LogLevel.Debug,
					"[AdPack] not exist halfAd object in module");
			return false;
		}
	}

	@Override
	public View getView() {
		return adView;
	}

	@Override
	public boolean isSupportInterstitialClose() {
		return true;
	}

	@Override
	public boolean canLoadOnly(boolean isBanner) {
		// Only non-banner shapes can be loaded without showing.
		if (!isBanner)
			return true;
		return false;
	}

	@Override
	public boolean canPopupAd(boolean isBanner) {
		// Only non-banner shapes can be shown as a popup.
		if (!isBanner)
			return true;
		return false;
	}

	@Override
	public boolean canHalfAd() {
		return true;
	}

	@Override
	public boolean show() {
		// Serves both interstitial and half ads. Any shape other than the half id uses the
		// interstitial display id.
		try {
			String msg = "interstitial";
			int commandId = API_CMD_DISPLAY_AD;

			if (adShape.equals(Common.AD_SHAPE_ID_HALF)) {
				msg = "halfAd";
				commandId = APH_CMD_DISPLAY_AD;
			}
			Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] show " + msg + " called");

			if (hasAd == false) {
				Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] has no ad");
				return false;
			}
			// Cleared before sending, so a failed or repeated call cannot display the same ad
			// again.
			hasAd = false;

			Object result = sendCommand(commandId, null, null);

			// A null or non-Boolean answer throws here and is caught, giving false.
			return (Boolean) result;

		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}

	public void handleAdPackBannerEvent(Object sender, String event,
			Integer intArg, Object objArg) {
		Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] " + "handleAdPackBannerEvent - " + ", Event : " + event
				+ ", intParam : " + intArg + ", objParam : " + objArg);
		// Called by the module through the listener registered in createAdView. Events are matched
		// by exact name, and unknown names are only logged.
		if (event.equals("onReceivedAd")) {
			Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] received banner");
            this.adView.setVisibility(View.VISIBLE);

			fireOnAdReceived();
			// The request time is fetched after both success and failure.
			getAdRequestTime();
		} else if (event.equals("onFailedToReceiveAd")) {
			// intArg is unboxed here, so a failure event must carry an error code.
			int errorCode = intArg;
			String errorMsg = (String) objArg;
			Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] banner error : "
					+ errorMsg + "(" + errorCode + ")");

			fireOnAdReceiveAdFailed(errorCode, errorMsg);
			getAdRequestTime();
		} else if (event.equals("onClickedAd")) {
			Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] banner clicked");
		}

	}

	public void handleAdPackInterstitialEvent(Object sender, String event,
			Integer intArg, Object objArg) {
		Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] " + "handleAdPackInterstitialEvent - " + ", Event : " + event
				+ ", intParam : " + intArg + ", objParam : " + objArg);
		// The name is compared exactly as written. A match marks the ad as ready and, unless
		// loadOnly is set, shows it at once through show.
		if (event.equals("onReceviedAd")) {
			Logger.writeLog(Logger.LogLevel.Debug,
					"[AdPack] received interstitial");
			hasAd = true;
			fireOnAdReceived();
			getAdRequestTime();
			if (!loadOnly)
				show();
		} else if (event.equals("onFailedToReceiveAd")) {
			int errorCode = intArg;
			String errorMsg = (String) objArg;
			Logger.writeLog(Logger.LogLevel.Debug,
					"[AdPack] interstitial error : " + errorMsg + "("
							+ errorCode + ")");

			fireOnAdReceiveAdFailed(errorCode, errorMsg);
			getAdRequestTime();
		} else if (event.equals("onDisplayedAd")) {
			Logger.writeLog(Logger.LogLevel.Debug,
					"[AdPack] interstitial displayed");
			fireOnInterstitialAdShown();
		} else if (event.equals("onClickedAd")) {
			Logger.writeLog(Logger.LogLevel.Debug,
					"[AdPack] interstitial clicked");
			fireOnInterstitialAdClick();
		} else if (event.equals("onClosedAd")) {
			Logger.writeLog(Logger.LogLevel.Debug,
					"[AdPack] interstitial closed");
			fireOnInterstitialAdClosed();
		} else if (event.equals("onLeftButtonClicked")) {
			Logger.writeLog(Logger.LogLevel.Debug,
					"[AdPack] interstitial Left Button clicked");
			fireOnLeftClicked();
		} else if (event.equals("onRightButtonClicked")) {
			Logger.writeLog(Logger.LogLevel.Debug,
					"[AdPack] interstitial Right Button clicked");
			fireOnRightClicked();
		}
	}

	public void handleAdPackHalfAdEvent(Object sender, String event,
			Integer intArg, Object objArg) {
		Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] " + "handleAdPackHalfAdEvent - " + ", Event : " + event
				+ ", intParam : " + intArg + ", objParam : " + objArg);
		// Mirrors the interstitial handler but fires the half-ad callbacks; show picks the half
		// display id from adShape.
		if (event.equals("onReceviedAd")) {
			Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] received halfAd");
			hasAd = true;
			fireOnAdReceived();
			getAdRequestTime();
			if (!loadOnly)
				show();
		} else if (event.equals("onFailedToReceiveAd")) {
			int errorCode = intArg;
			String errorMsg = (String) objArg;
			Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] halfAd error : "
					+ errorMsg + "(" + errorCode + ")");

			fireOnAdReceiveAdFailed(errorCode, errorMsg);
			getAdRequestTime();
		} else if (event.equals("onDisplayedAd")) {
			Logger.writeLog(Logger.LogLevel.Debug,
					"[AdPack] halfAd displayed");
			fireOnHalfAdShown();
		} else if (event.equals("onClickedAd")) {
			Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] halfAd clicked");
			fireOnHalfAdClick();
		} else if (event.equals("onClosedAd")) {
			Logger.writeLog(Logger.LogLevel.Debug, "[AdPack] halfAd closed");
			fireOnHalfAdClosed();
		} else if (event.equals("onLeftButtonClicked")) {
			Logger.writeLog(Logger.LogLevel.Debug,
					"[AdPack] halfAd Left Button clicked");
			fireOnHalfAdLeftClicked();
		} else if (event.equals("onRightButtonClicked")) {
			Logger.writeLog(Logger.LogLevel.Debug,
					"[AdPack] halfAd Right Button clicked");
			fireOnHalfAdRightClicked();
		}
	}
	
	/**
	 * Sent as rtb_type in the config built by every create method.
	 */
	static final int RTB_TYPE = 1;

	@Override
	public void onCommandCompleted(Command command) {
		// Completion of the ad-id step is recognised by identity; any other completing command is
		// treated as the module loader.
		if (command == adIdCommand) {
			Logger.writeLog(Logger.LogLevel.Verbose,
					"[AdPack] GetAdId result : " + command.getErrorCode());
			// Dropped so that closeAdapter no longer cancels a finished command.
			adIdCommand = null;

			String serverVersion = null;
			String limitVersion = null;
			String moduleUrl = null;

			try {
				// The reads stop at the first missing key. For example, without min_version,
				// serverVersion is set but limitVersion and moduleUrl stay null and are still
				// passed on.
				serverVersion = adConfig.getString("module_version");
				limitVersion = adConfig.getString("min_version");
				moduleUrl = adConfig.getString("module_url");
			} catch (JSONException jsone) {
				jsone.printStackTrace();
			}

			loadCommand = new LoadCoreModuleCommand(baseActivity);
			// Module info is passed only when module_version was read.
			if (serverVersion != null) {
				loadCommand.setModuleInfo(serverVersion, limitVersion, moduleUrl);
			}
			
			loadCommand.setOnCommandResult(this);
			loadCommand.execute();

		} else {

			Logger.writeLog(Logger.LogLevel.Verbose, "[AdPack] download result : " + command.getErrorCode());

			if (command.getErrorCode() == Command.ERR_SUCCESS) {
				// The proxy is kept for checkServerUrl and the create methods. The banner flag is
				// tested first, then the shape id.
				proxy = loadCommand.getResult();
				if (isBanner)
					createAdView();
				else if (adShape.equals(Common.AD_SHAPE_ID_INTERSTITIAL))
					createInterstitialAdView();
				else if (adShape.equals(Common.AD_SHAPE_ID_HALF))
					createHalfAdView();
			} else {
				// A load failure goes straight to the listener with code -1.
				listener.onAdReceiveAdFailed(ADAPTER_ADMIXER_RTB, -1, "admixerrtb Load Failed");
			}
		}
	}

	void checkServerUrl(){
		// pass the configured server addresses to the loaded module
		if(proxy!=null && proxy.setAdObjectMethod != null){
			// Each non-null, non-empty address is handed to the module factory under its own key.
			// Any failure silently skips the pushes that remain.
			try{
				if(Common.HOUSE_AD_IMPRESS_URL != null && Common.HOUSE_AD_IMPRESS_URL.length()>0)
					proxy.setAdObjectMethod.invoke(proxy.adViewFactory, "0", Common.HOUSE_AD_IMPRESS_URL);
				if(Common.HOUSE_AD_IMPRESS_RTB_URL != null && Common.HOUSE_AD_IMPRESS_RTB_URL.length()>0)
					proxy.setAdObjectMethod.invoke(proxy.adViewFactory, "1", Common.HOUSE_AD_IMPRESS_RTB_URL);
				if(Common.HOUSE_AD_CLICK_URL != null && Common.HOUSE_AD_CLICK_URL.length()>0)
					proxy.setAdObjectMethod.invoke(proxy.adViewFactory, "2", Common.HOUSE_AD_CLICK_URL);
				if(Common.HOUSE_AD_AP_REQUEST_URL != null && Common.HOUSE_AD_AP_REQUEST_URL.length()>0)
					proxy.setAdObjectMethod.invoke(proxy.adViewFactory, "4", Common.HOUSE_AD_AP_REQUEST_URL);
				if(Common.HOUSE_AD_AP_NCPI_REQUEST_URL != null && Common.HOUSE_AD_AP_NCPI_REQUEST_URL.length()>0)
					proxy.setAdObjectMethod.invoke(proxy.adViewFactory, "8", Common.HOUSE_AD_AP_NCPI_REQUEST_URL);
			}catch(Throwable e){
			}
		}
	
	}
}
