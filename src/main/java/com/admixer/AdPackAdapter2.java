/*
 * Loads a separately downloaded ad module and runs banner, interstitial or half-size ads through
 * it by reflection. A load call stores the activity and container, records the ad shape and starts
 * an ad-id lookup. When that lookup finishes, the core module is loaded. If that succeeds, the
 * matching create method builds a JSON config and sends listener and load commands to the module
 * object. The module reports back by calling the handleAdPack*Event methods, which relay to the
 * base-class listeners. closeAdapter sends stop commands and cancels any pending commands.
 */
package com.admixer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for its own two background commands and as the event target passed to the
 * module objects.
 */
public class AdPackAdapter2 extends BaseAdAdapter implements
		Command.OnCommandCompletedListener {
	
	/**
	 * Sent as "rtb_type" in every config this adapter builds.
	 */
	static final int RTB_TYPE = 2;
	
	/**
	 * Command ids for the banner object. The same number means different things in each family;
	 * stop is 4 here but 3 for the interstitial and half ad. A call must use the table of the
	 * object sendCommand will route to.
	 */
	static final int APB_CMD_SET_LISTENER = 1;
	static final int APB_CMD_SET_PARENT_RECT = 2;
	static final int APB_CMD_SET_LOAD_AD = 3;
	static final int APB_CMD_STOP = 4;
	static final int APB_CMD_GET_AD_DATA = 5;
	static final int APB_CMD_GET_AD_REQUEST_TIME = 6;
	
	/**
	 * Command ids for the interstitial object.
	 */
	static final int API_CMD_SET_LISTENER = 1;
	static final int API_CMD_SET_LOAD_AD = 2;
	static final int API_CMD_STOP = 3;
	static final int API_CMD_DISPLAY_AD = 4;
	static final int API_CMD_GET_AD_DATA = 5;
	static final int API_CMD_GET_AD_REQUEST_TIME = 6;
	
	/**
	 * Command ids for the half-ad object.
	 */
	static final int APH_CMD_SET_LISTENER = 1;
	static final int APH_CMD_SET_LOAD_AD = 2;
	static final int APH_CMD_STOP = 3;
	static final int APH_CMD_DISPLAY_AD = 4;
	static final int APH_CMD_GET_AD_DATA = 5;
	static final int APH_CMD_GET_AD_REQUEST_TIME = 6;
		
	/**
	 * Set only when the core module loads successfully in onCommandCompleted, so it is null before
	 * then.
	 */
	AdMixerProxy proxy;
	
	/**
	 * sendCommand checks the three module objects in this order: adView, interstitial, halfAd.
	 */
	View adView;
	Object interstitial;
	Object halfAd;
	/**
	 * Set by the received events of the interstitial and half-ad handlers and cleared by show, so
	 * each received ad passes show at most once.
	 */
	boolean hasAd = false;
	
	Activity baseActivity;
	RelativeLayout parentAdView;
	boolean isBanner;
	
	GetAndroidAdIdCommand adIdCommand;
	LoadCoreModuleCommand loadCommand;
	
	/**
	 * Sent as "banner_height" unless null; the config value replaces this default.
	 */
	String bannerHeight = "proportional";
	/**
	 * Sent as "proportion" only when positive and bannerHeight is non-null.
	 */
	int proportion;
	/**
	 * Set to "1", "2" or "3" by the three load methods. It chooses the create method after the
	 * module loads and the display command in show.
	 */
	String adShape;
	
	@Override
    public String getAdapterName() {
        return ADAPTER_ADMIXER_RTB_NCPI;
    }

	@Override
	public void initAdapter(Context context, JSONObject jsonConfig,
			AdInfo adInfo) {
		super.initAdapter(context, jsonConfig, adInfo);
		
		// Only read when the key exists. A read failure is logged and keeps the default.
		if (jsonConfig.has("bannerHeight")) {
			try {
				bannerHeight = jsonConfig.getString("bannerHeight"); 
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Routes a command to the first non-null module object and returns what it returns, or null if
	 * there is no object.
	 */
	Object sendCommand(int command, Object parameter1, Object parameter2) {
		Object  result = null;
		if (adView != null) {
			
			try {
				// Looks up sendCommand(int, Object, Object) on the object's runtime class for each
				// call. The int command is boxed for invoke.
				Method proxyMethod = adView.getClass().getMethod("sendCommand", Integer.TYPE, Object.class, Object.class);
				result = proxyMethod.invoke(adView, command, parameter1, parameter2);
			} catch (Throwable tr) {
				tr.printStackTrace();
			}
		} else if (interstitial != null) {
			
			try {
				Method proxyMethod = interstitial.getClass().getMethod("sendCommand", Integer.TYPE, Object.class, Object.class);
				result = proxyMethod.invoke(interstitial, command, parameter1, parameter2);
			} catch (Throwable tr) {
				tr.printStackTrace();
			}
		} else if (halfAd != null) {
			
			try {
				Method proxyMethod = halfAd.getClass().getMethod("sendCommand", Integer.TYPE, Object.class, Object.class);
				result = proxyMethod.invoke(halfAd, command, parameter1, parameter2);
			} catch (Throwable tr) {
				tr.printStackTrace();
			}
		}
		
		return result;
	}
	
	@Override
	public JSONObject getAdData() {
		// Picks the GET_AD_DATA id of whichever object sendCommand will route to. It returns null
		// when no object exists or the call fails.
		if (adView != null) {
			return (JSONObject) sendCommand(APB_CMD_GET_AD_DATA, null, null);
		} else if (interstitial != null) {
			return (JSONObject) sendCommand(API_CMD_GET_AD_DATA, null, null);
		} else if (halfAd != null) {
			return (JSONObject) sendCommand(APH_CMD_GET_AD_DATA, null, null);
		}
		
		return null;
	}
	
	@Override
	public boolean loadAd(Activity baseActivity, RelativeLayout parentAdView) {
		Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] start banner");
    	
    	// Without an app code nothing is stored and no command starts.
    	if (appCode == null) {
    		return false;
    	}
    	
		this.baseActivity = baseActivity;
		this.parentAdView = parentAdView;
		
		// isBanner and adShape are read later in onCommandCompleted, when the module is ready.
		isBanner = true;
		adShape = "1";
		
		// The ad-id lookup is the first step. Its completion, whatever its error code, starts the
		// module download.
		adIdCommand = new GetAndroidAdIdCommand(baseActivity, null, false , 0);
		adIdCommand.setOnCommandResult(this);
		adIdCommand.execute();
        
        return true;
	}

	@Override
	public boolean loadInterstitialAd(Activity baseActivity,
			RelativeLayout parentAdView) {
    	Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] start interstitial");
    	
    	if (appCode == null) {
    		return false;
    	}
    	
		// Same flow as loadAd, but marked non-banner with shape "2".
		this.baseActivity = baseActivity;
		this.parentAdView = parentAdView;
		
		isBanner = false;
		adShape = "2";
		
		adIdCommand = new GetAndroidAdIdCommand(baseActivity, null, false , 0);
		adIdCommand.setOnCommandResult(this);
		adIdCommand.execute();
	
		return true;		
	}

    @Override
    public boolean loadHalfAd(Activity baseActivity, RelativeLayout parentAdView) {
    	Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] start halfAd");
    	
    	if (appCode == null) {
    		return false;
    	}
    	
		// Same flow with shape "3", which routes to createHalfAdView.
		this.baseActivity = baseActivity;
		this.parentAdView = parentAdView;
		
		isBanner = false;
		adShape = "3";
		
		adIdCommand = new GetAndroidAdIdCommand(baseActivity, null, false , 0);
		adIdCommand.setOnCommandResult(this);
		adIdCommand.execute();
	
		return true;
    }
    
    @Override
	public void closeAdapter() {
		super.closeAdapter();
		
		if (adView != null) {
			Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] stop banner");
			
			// Stop must be sent while adView is still set, because sendCommand routes by the
			// non-null field. Clearing adView first also lets the later stop calls reach
			// interstitial and halfAd.
			sendCommand(APB_CMD_STOP, null, null);
			adView = null;
		}
		if (interstitial != null) {
			Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] stop interstitial");
			
			sendCommand(API_CMD_STOP, null, null);
			interstitial = null;
		}
		if (halfAd != null) {
			Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] stop halfAd");
			
			sendCommand(APH_CMD_STOP, null, null);
			halfAd = null;
		}
		
		// Cancelling and clearing both commands stops a pending load chain from going on after
		// close.
		if (loadCommand != null) {
			loadCommand.cancel();
			loadCommand = null;
		}
    	
    	if (adIdCommand != null) {
    		adIdCommand.cancel();
    		adIdCommand = null;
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
	
    /**
     * Builds and attaches the banner view. It returns false only when the module yields no view.
     */
    boolean createAdView() {
    	checkServerUrl();
    	
    	// adView is assigned before the config is built, so the getAdData call below queries this
    	// new view with the banner id.
    	adView = proxy.createAdpackView(baseActivity.getApplicationContext());
    	if (adView == null) return false;
    	
    	JSONObject jsonObj = new JSONObject();
    	try {
    		jsonObj.put("app_code", appCode);
    		jsonObj.put("use_gps_info", adInfo.useRTBGPSInfo);
    		jsonObj.put("image_mode", adInfo.rtbVerticalAlign.ordinal());
    		jsonObj.put("log_level", Logger.getLogLevel().ordinal());
    		jsonObj.put("ad_data", getAdData());
    		jsonObj.put("rtb_type", RTB_TYPE);
    		
    		if (bannerHeight != null) {
    			jsonObj.put("banner_height", bannerHeight);
    			
    			if (proportion > 0) {
    				jsonObj.put("proportion", proportion);
    			}
    		}
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
    	
    	RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    	// Kept hidden until handleAdPackBannerEvent receives onReceivedAd.
    	adView.setVisibility(View.GONE);
    	
    	Rect parentRect = new Rect();
    	// The visible screen rectangle of the container's parent is sent to the view before the
    	// view is added.
    	View parent = (View) parentAdView.getParent();
    	parent.getGlobalVisibleRect(parentRect);
    	sendCommand(APB_CMD_SET_PARENT_RECT, parentRect, null);
    	
    	parentAdView.addView(adView, adParams);
    	
    	// The listener is registered before the load command so that load events reach
    	// handleAdPackBannerEvent.
    	sendCommand(APB_CMD_SET_LISTENER, this, null);
    	sendCommand(APB_CMD_SET_LOAD_AD, jsonObj, null);
		
		return true;
    }
    
    /**
     * Unlike the banner, no view is added here. The activity goes with the load command as its
     * first parameter.
     */
    boolean createInterstitialAdView() {
    	checkServerUrl();
    	
    	interstitial = proxy.createAdpackInterstitial();
    	if (interstitial == null) return false;
		
    	JSONObject jsonObj = new JSONObject();
    	JSONObject jsonPopup = new JSONObject();
    	// Popup options are sent only for the Popup type when options exist, and only non-null
    	// strings and colors are added. A JSONException here drops popup_option but the main
    	// config is still built.
    	if (adInfo.getInterstitialAdType().equals(AdInfo.InterstitialAdType.Popup) && adInfo.popupAdOption != null) {
    		try {
    			jsonPopup.put("disable_backKey", adInfo.popupAdOption.isDisableBackKey);
    			jsonPopup.put("use_right_button", adInfo.popupAdOption.isUseRightButton);
    			if (adInfo.popupAdOption.leftButtonText != null) {
    				jsonPopup.put("left_button_text", adInfo.popupAdOption.leftButtonText);
    			}
    			if (adInfo.popupAdOption.leftButtonColor != null) {
    				jsonPopup.put("left_button_color", adInfo.popupAdOption.leftButtonColor);
    			}
    			if (adInfo.popupAdOption.rightButtonText != null) {
    				jsonPopup.put("right_button_text", adInfo.popupAdOption.rightButtonText);
    			}
    			if (adInfo.popupAdOption.rightButtonColor != null) {
    				jsonPopup.put("right_button_color", adInfo.popupAdOption.rightButtonColor);
    			}
    			if (adInfo.popupAdOption.buttonFrameColor != null) {
    				jsonPopup.put("button_frame_color", adInfo.popupAdOption.buttonFrameColor);
    			}
    			
    			jsonObj.put("popup_option", jsonPopup);
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    	}
    	
    	try {
    		jsonObj.put("app_code", appCode);
    		jsonObj.put("use_gps_info", adInfo.useRTBGPSInfo);
    		// The close-button delay comes from the server config singleton.
    		jsonObj.put("close_delay", ServerConfigLoader.getInstance().RTBCloseButtonDelay);
    		jsonObj.put("log_level", Logger.getLogLevel().ordinal());
    		jsonObj.put("ad_data", getAdData());
    		jsonObj.put("rtb_type", RTB_TYPE);
    		jsonObj.put("interstitial_ad_type", adInfo.getInterstitialAdType().ordinal());
    		jsonObj.put("use_background_alpha", adInfo.isUseBackgroundAlpha);
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
    	
    	sendCommand(API_CMD_SET_LISTENER, this, null);
    	sendCommand(API_CMD_SET_LOAD_AD, baseActivity, jsonObj);
    	
    	return true;
    }
    
    boolean createHalfAdView() {
    	checkServerUrl();
    	
    	// The loaded module may lack a half-ad factory. In that case no object is created and
    	// false is returned.
    	if (proxy == null || proxy.createAdpackHalfAdMethod == null) {
    		Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] not exist halfAd object in module");
    		return false;
    	}
    	
    	halfAd = proxy.createAdpackHalfAd();
    	if (halfAd == null) return false;
		
    	JSONObject jsonObj = new JSONObject();
    	JSONObject jsonPopup = new JSONObject();
    	if (adInfo.getHalfAdType().equals(AdInfo.HalfAdType.Popup) && adInfo.popupHalfAdOption != null) {
    		try {
    			jsonPopup.put("disable_backKey", adInfo.popupHalfAdOption.isDisableBackKey);
    			jsonPopup.put("use_right_button", adInfo.popupHalfAdOption.isUseRightButton);
    			if (adInfo.popupHalfAdOption.leftButtonText != null) {
    				jsonPopup.put("left_button_text", adInfo.popupHalfAdOption.leftButtonText);
    			}
    			if (adInfo.popupHalfAdOption.leftButtonColor != null) {
    				jsonPopup.put("left_button_color", adInfo.popupHalfAdOption.leftButtonColor);
    			}
    			if (adInfo.popupHalfAdOption.rightButtonText != null) {
    				jsonPopup.put("right_button_text", adInfo.popupHalfAdOption.rightButtonText);
    			}
    			if (adInfo.popupHalfAdOption.rightButtonColor != null) {
    				jsonPopup.put("right_button_color", adInfo.popupHalfAdOption.rightButtonColor);
    			}
    			if (adInfo.popupHalfAdOption.buttonFrameColor != null) {
    				jsonPopup.put("button_frame_color", adInfo.popupHalfAdOption.buttonFrameColor);
    			}
    			
    			jsonObj.put("popup_option", jsonPopup);
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    	}
    	
    	try {
    		jsonObj.put("app_code", appCode);
    		jsonObj.put("use_gps_info", adInfo.useRTBGPSInfo);
    		jsonObj.put("close_delay", ServerConfigLoader.getInstance().RTBCloseButtonDelay);
    		jsonObj.put("log_level", Logger.getLogLevel().ordinal());
    		jsonObj.put("ad_data", getAdData());
    		jsonObj.put("rtb_type", RTB_TYPE);
    		jsonObj.put("half_ad_type", adInfo.getHalfAdType().ordinal());
    		jsonObj.put("use_background_alpha", adInfo.isUseBackgroundAlpha);
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
    	
    	sendCommand(APH_CMD_SET_LISTENER, this, null);
    	sendCommand(APH_CMD_SET_LOAD_AD, baseActivity, jsonObj);
    	
    	return true;    	
    }
    
	/**
	 * Load-only is allowed only for non-banner requests.
	 */
	@Override
	public boolean canLoadOnly(boolean isBanner) {
		// AdPack supports load only for interstitial
		if (isBanner == false) {
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean canPopupAd(boolean isBanner) {
		// AdPack is support only for interstitial
		if (isBanner == false) {
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean canHalfAd() {
		return true;
	}
	
	/**
	 * Displays a loaded interstitial or half ad. It returns false when no ad is pending, adShape
	 * is unset, or the module gives no true result.
	 */
	@Override
	public boolean show() {
		try {
			String strLog = "interstitial";
			int command = API_CMD_DISPLAY_AD;
			// Defaults to the interstitial command and switches to the half-ad one only when
			// adShape matches the half shape id.
			if (adShape.equals(Common.AD_SHAPE_ID_HALF))
			{
				strLog = "halfAd";
				command = APH_CMD_DISPLAY_AD;
			}
		
			Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] show " + strLog + " called");
	    	
	    	if (hasAd == false) {
	    		Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] has no ad");
	    		return false;
	    	}
	    	
	    	// hasAd is cleared before the display command, so a failed display is not retried by a
	    	// later show without a new received event.
	    	hasAd = false;
	    	
	    	Object result = sendCommand(command, null, null);
	    	// A null result, from no object or a reflection failure, fails on unboxing. The catch
	    	// below then makes show return false.
	    	return (Boolean) result;    
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
		
		return false;
	}
    
	/**
	 * Called back by the banner module with an event name, an integer and an object parameter.
	 */
	public void handleAdPackBannerEvent(Object sender, String event, Integer nParam, Object objParam) {
    	Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] handleAdPackBannerEvent - , Event : " + event + ", intParam : " + nParam + ", objParam : " + objParam);
    	if (event.equals("onReceivedAd")) {
    		Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] received banner");
    		// Reveals the view that createAdView hid.
    		adView.setVisibility(View.VISIBLE);
    		fireOnAdReceived();
    	} else if (event.equals("onFailedToReceiveAd")) {
    		// For failures, nParam carries the error code and objParam the message string.
    		int errorCode = nParam.intValue();
    		String errorMessage = (String) objParam;
    		Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] banner error : " + errorMessage + "(" + errorCode + ")");
    		fireOnAdReceiveAdFailed(errorCode, errorMessage);
    	} else if (event.equals("onClickedAd")) {
    		Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] banner clicked");
    	}
    }
	
    /**
     * Called back by the interstitial module; each event is relayed to the matching base-class
     * callback.
     */
    public void handleAdPackInterstitialEvent(Object sender, String event, Integer nParam, Object objParam) {
    	Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] handleAdPackInterstitialEvent - , Event : " + event + ", intParam : " + nParam + ", objParam : " + objParam);
    	if (event.equals("onReceviedAd")) {
    		Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] received interstitial");
    		// hasAd is set before the callback and the auto show, so show sees a pending ad.
    		hasAd = true;
    		
    		fireOnAdReceived();
    		// auto show when using loadAd
    		if (loadOnly == false) {
    			show();
    		}
    	} else if (event.equals("onFailedToReceiveAd")) {
    		int errorCode = nParam.intValue();
    		String errorMessage = (String) objParam;
    		Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] interstitial error : " + errorMessage + "(" + errorCode + ")");
    		fireOnAdReceiveAdFailed(errorCode, errorMessage);
    	} else if (event.equals("onDisplayedAd")) {
    		Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] interstitial displayed");
    		fireOnInterstitialAdShown();
    	} else if (event.equals("onClickedAd")) {
    		Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] interstitial clicked");
    		fireOnInterstitialAdClick();
    	} else if (event.equals("onClosedAd")) {
    		Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] interstitial closed");
    		fireOnInterstitialAdClosed();
    	} else if (event.equals("onLeftButtonClicked")) {
    		Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] interstitial Left Button clicked");
    		fireOnLeftClicked();
    	} else if (event.equals("onRightButtonClicked")) {
    		Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] interstitial Right Button clicked");
    		fireOnRightClicked();
    	}
    }	
	
	/**
	 * Mirrors the interstitial handler with the half-ad callbacks, and also calls getAdRequestTime
	 * after a received or failed ad.
	 */
	public void handleAdPackHalfAdEvent(Object sender, String event, Integer nParam, Object objParam) {
    	Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] handleAdPackHalfAdEvent - , Event : " + event + ", intParam : " + nParam + ", objParam : " + objParam);
    	if (event.equals("onReceviedAd")) {
    		Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] received halfAd");
    		hasAd = true;
    		
    		fireOnAdReceived();

    		getAdRequestTime();
    		
    		// auto show when using loadAd
    		if (loadOnly == false) {
    			show();
    		}
    	} else if (event.equals("onFailedToReceiveAd")) {
    		int errorCode = nParam.intValue();
    		String errorMessage = (String) objParam;
    		Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] halfAd error : " + errorMessage + "(" + errorCode + ")");
    		fireOnAdReceiveAdFailed(errorCode, errorMessage);

    		getAdRequestTime();
    	} else if (event.equals("onDisplayedAd")) {
    		Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] halfAd displayed");
    		fireOnHalfAdShown();
    	} else if (event.equals("onClickedAd")) {
    		Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] halfAd clicked");
    		fireOnHalfAdClick();
    	} else if (event.equals("onClosedAd")) {
    		Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] halfAd closed");
    		fireOnHalfAdClosed();
    	} else if (event.equals("onLeftButtonClicked")) {
    		Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] halfAd Left Button clicked");
    		fireOnHalfAdLeftClicked();
    	} else if (event.equals("onRightButtonClicked")) {
    		Logger.writeLog(Logger.LogLevel.Debug, "[AdPack_NCPI] halfAd Right Button clicked");
    		fireOnHalfAdRightClicked();
    	}
	}
	
	/**
	 * Drives the load chain: the ad-id command finishing starts the module load, and the module
	 * load finishing creates the ad object.
	 */
	@Override
	public void onCommandCompleted(Command command) {
		// Commands are matched by identity. Any other command is treated as the module load.
		if (command == adIdCommand) {
			Logger.writeLog(Logger.LogLevel.Verbose, "[AdPack_NCPI] GetAdId result : " + command.getErrorCode());
			
			// Cleared so closeAdapter will not cancel a command that has already finished.
			adIdCommand = null;
			
			loadCommand = new LoadCoreModuleCommand (baseActivity);
			loadCommand.setOnCommandResult(this);
			loadCommand.execute();
		} else {
			Logger.writeLog(Logger.LogLevel.Verbose, "[AdPack_NCPI] download result : " + command.getErrorCode());
			
			if (command.getErrorCode() == Command.ERR_SUCCESS) {
				// The proxy is the module handle that every create method and checkServerUrl
				// depend on.
				proxy = loadCommand.getResult();
				
				if (isBanner) {
					createAdView();
				} else {
					// A non-banner request picks its create method by adShape. Any other value
					// creates nothing.
					if(adShape.equals(Common.AD_SHAPE_ID_INTERSTITIAL))
						createInterstitialAdView();
					else if(adShape.equals(Common.AD_SHAPE_ID_HALF))
						createHalfAdView();
				}
			} else {
				// A failed module load goes straight to the listener with code -1, not through the
				// fire helpers.
				listener.onAdReceiveAdFailed(ADAPTER_ADMIXER_RTB_NCPI, -1, "admixerrtb_ncpi Load Failed");
			}	
		}
	}
	
	/**
	 * Passes each configured non-empty house-ad URL to the module's factory under the literal key
	 * shown. It silently does nothing without a proxy or setter.
	 */
	void checkServerUrl() {
		if (proxy == null || proxy.setAdObjectMethod == null) return;
		
		try {
			// A null or empty URL is skipped. An exception aborts the remaining keys and is
			// swallowed.
			if (Common.HOUSE_AD_IMPRESS_URL != null && Common.HOUSE_AD_IMPRESS_URL.length() > 0) {
				proxy.setAdObjectMethod.invoke(proxy.adViewFactory, "0", Common.HOUSE_AD_IMPRESS_URL);
			}
			
			if (Common.HOUSE_AD_IMPRESS_RTB_URL != null && Common.HOUSE_AD_IMPRESS_RTB_URL.length() > 0) {
				proxy.setAdObjectMethod.invoke(proxy.adViewFactory, "1", Common.HOUSE_AD_IMPRESS_RTB_URL);
			}
			
			if (Common.HOUSE_AD_CLICK_URL != null && Common.HOUSE_AD_CLICK_URL.length() > 0) {
				proxy.setAdObjectMethod.invoke(proxy.adViewFactory, "2", Common.HOUSE_AD_CLICK_URL);
			}
			
			if (Common.HOUSE_AD_AP_REQUEST_URL != null && Common.HOUSE_AD_AP_REQUEST_URL.length() > 0) {
				proxy.setAdObjectMethod.invoke(proxy.adViewFactory, "4", Common.HOUSE_AD_AP_REQUEST_URL);
			}			
			
			if (Common.HOUSE_AD_AP_NCPI_REQUEST_URL != null && Common.HOUSE_AD_AP_NCPI_REQUEST_URL.length() > 0) {
				proxy.setAdObjectMethod.invoke(proxy.adViewFactory, "8", Common.HOUSE_AD_AP_NCPI_REQUEST_URL);
			}			
		} catch (Throwable tr) {
		}
	}

}
