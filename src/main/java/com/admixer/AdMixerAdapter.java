/*
 * Serves banner and interstitial ads through a core module that is loaded at run time and driven
 * entirely by reflection. A load call records the activity and parent layout, then runs
 * LoadCoreModuleCommand; when that finishes, onCommandCompleted takes the resulting AdMixerProxy
 * and uses its factory to build either a banner or an interstitial view, hands that view the JSON
 * config, and starts it with this adapter's Handler. The module reports back by posting EVT_*
 * messages to that handler, which forwards them to the listener held by the base class. show and
 * closeAdapter reach the same view through proxy methods, so they only act after a module load has
 * succeeded.
 */
package com.admixer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AdMixerAdapter Class
 */
public class AdMixerAdapter extends BaseAdAdapter implements Command.OnCommandCompletedListener {
    /**
     * Values the module posts in msg.what; EVT_AD_RECEIVED may carry a network name in obj, while
     * failures carry the error type in arg1 and a message in obj.
     */
    public static final int EVT_AD_RECEIVED = 1, EVT_AD_RECEIVE_FAILED = 2, EVT_AD_INTERSTITIAL_AD_RECEIVED = 3, EVT_AD_INTERSTITIAL_AD_RECEIVE_FAILED = 4, EVT_AD_INTERSTITIAL_AD_CLOSED = 5, EVT_AD_CLICKED = 6, EVT_AD_DISPLAYED = 7;

    RelativeLayout parentAdView;
    View adView;
    /**
     * Set by the most recent load call; it decides which view onCommandCompleted builds and
     * whether getView exposes adView.
     */
    boolean isBanner;
    String adShape, adapterName;
    Activity baseActivity;
    AdMixerProxy proxy;
    /**
     * Created once per adapter, placed into the banner config under "adData", and returned by
     * getAdData.
     */
    JSONObject adData = new JSONObject();
    LoadCoreModuleCommand loadCommand;
    /**
     * Static, so every instance shares the last network name received with EVT_AD_RECEIVED.
     */
    static String recentRTBNetwork;

    public AdMixerAdapter() {
    }

    @Override
    public String getAdapterName() {
        if (adapterName != null)
            return adapterName;

        return ADAPTER_ADMIXER;
    }

    @Override
    public void initAdapter(Context context, JSONObject adConfig, AdInfo adInfo) {
        super.initAdapter(context, adConfig, adInfo);

        try {
            // If "name" is missing, adapterName stays null and getAdapterName returns "admixer".
            adapterName=adConfig.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void closeAdapter() {
        super.closeAdapter();

        // The view is stopped only once a module has been loaded; any failure here, including a
        // null adView, is caught and printed.
        if (proxy != null) {
            try {
                proxy.stopHouseAdViewMethod.invoke(adView);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // Cancels a module load that may still be pending and drops the command so it cannot be
        // reused.
        if (loadCommand != null) {
            loadCommand.cancel();
            loadCommand = null;
        }
        adView = null;
    }

    @Override
    public
    boolean loadAd(Activity baseActivity, RelativeLayout parentAdView) {
        // appCode comes from the base class; without it nothing starts and no listener callback is
        // made.
        if (appCode == null)
            return false;

        this.baseActivity = baseActivity;
        this.parentAdView = parentAdView;
        isBanner = true;
        adShape = Common.AD_SHAPE_ID_BANNER;

        String serverVersion=null, limitVersion=null, moduleUrl=null;

        // The three keys are read in one try block, so a missing key leaves it and every later key
        // null, e.g. a missing min_version also leaves moduleUrl null.
        try {
            serverVersion=adConfig.getString("module_version");
            limitVersion=adConfig.getString("min_version");
            moduleUrl=adConfig.getString("module_url");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        loadCommand = new LoadCoreModuleCommand(baseActivity);
        // Module info is passed only when module_version was present; otherwise the command runs
        // with its own defaults.
        if (serverVersion!=null) loadCommand.setModuleInfo(serverVersion, limitVersion, moduleUrl);
        loadCommand.setOnCommandResult(this);
        loadCommand.execute();

        return true;
    }

    /**
     * create AdView
     */
    boolean createAdView() {
        // The URLs must be registered on the factory before the view is created, since the view is
        // built from that factory.
        checkServerUrl();

        try {
            // The banner spans the parent's width at 50dp high, centered, and is added hidden
            // (GONE).
            int bannerHeight = DisplayUtil.PixelFromDP(context, 50);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, bannerHeight);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);

            adView = (View) proxy.createAdViewMethod.invoke(proxy.adViewFactory, context);
            adView.setLayoutParams(params);
            adView.setVisibility(View.GONE);
            parentAdView.addView(adView);

            Class<?> clazzView = adView.getClass();
            Method method = clazzView.getMethod("setAdConfig", JSONObject.class);
            // Enum values travel as ordinals, e.g. RTBVerticalAlign.Center becomes 1, and the
            // config is completed before setAdConfig and start are called.
            adConfig.put("log_level", Logger.getLogLevel().ordinal());
            adConfig.put("rtbVAlign", adInfo.getRTBVerticalAlign().ordinal());
            adConfig.put("adData", adData);
            method.invoke(adView, adConfig);

            method = clazzView.getMethod("start", Handler.class);
            method.invoke(adView, handler);
        } catch (Throwable e) {
            // Any reflection failure clears adView, so a later show returns false; no listener
            // callback is sent from here.
            e.printStackTrace();
            adView = null;
            return false;
        }

        return true;
    }

    boolean createInterstitialAdView() {
        checkServerUrl();

        try {
            // The load-only flag from the base class is written into the config before the module
            // reads it.
            adConfig.put("load_only", loadOnly);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        try {
            adView = (View) proxy.createInterstitialAdViewMethod.invoke(proxy.adViewFactory, context);
            // A null view from the factory ends the attempt without adding anything to the layout.
            if (adView == null) return false;

            parentAdView.addView(adView);

            Class<?> clazzView = adView.getClass();
            Method method = clazzView.getMethod("setAdConfig", JSONObject.class);
            method.invoke(adView, adConfig);

            method = clazzView.getMethod("loadInterstitialAd", Activity.class, Handler.class);
            method.invoke(adView, baseActivity, handler);
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public
    boolean loadInterstitialAd(Activity baseActivity, RelativeLayout parentAdView) {
        if (appCode == null)
            return false;

        this.baseActivity = baseActivity;
        this.parentAdView = parentAdView;
        isBanner = false;
        adShape = Common.AD_SHAPE_ID_INTERSTITIAL;

        // Unlike loadAd, no module version info is passed here.
        loadCommand = new LoadCoreModuleCommand(baseActivity);
        loadCommand.setOnCommandResult(this);
        loadCommand.execute();
        return true;
    }

    public
    static String getRecentRTBNetwok() {
        return recentRTBNetwork;
    }

    public boolean isSupportClickEvent() {
        return true;
    }

    @Override
    public
    boolean isSupportInterstitialClose() {
        return true;
    }

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the adapter, and listener callbacks run on that thread.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EVT_AD_RECEIVED:
                    // Only a non-null name overwrites recentRTBNetwork, so a message without one
                    // keeps the previous value.
                    if (msg.obj != null)
                        recentRTBNetwork = (String) msg.obj;
                    handleAdReceived();
                    break;
                case EVT_AD_RECEIVE_FAILED:
                    handleAdReceiveFailed(msg.arg1, (String) msg.obj);
                    break;
                case EVT_AD_INTERSTITIAL_AD_RECEIVED:
                    handleInterstitialAdReceived();
                    break;
                case EVT_AD_INTERSTITIAL_AD_RECEIVE_FAILED:
                    handleInterstitialAdReceiveFailed(msg.arg1, (String) msg.obj);
                    break;
                case EVT_AD_INTERSTITIAL_AD_CLOSED:
                    handleInterstitialAdClosed();
                    break;
                case EVT_AD_CLICKED:
                    handleAdClicked();
                    break;
                case EVT_AD_DISPLAYED:
                    handleAdDisplayed();
                    break;
                default:
                    break;
            }
        }
    };

    void handleAdReceived() {
        if (listener != null) listener.onAdReceived(getAdapterName());
    }

    void handleAdReceiveFailed(int errorType, String message) {
        if (listener != null) listener.onAdReceiveAdFailed(getAdapterName(), errorType, message);
    }

    void handleInterstitialAdReceived() {
        if (listener != null) listener.onAdReceived(getAdapterName());
    }

    void handleInterstitialAdReceiveFailed(int errorType, String message) {
        if (listener != null) listener.onAdReceiveAdFailed(getAdapterName(), errorType, message);
    }

    void handleInterstitialAdClosed() {
        Logger.writeLog(Logger.LogLevel.Debug, "AdMixer interstitial Closed");
        if (listener != null) listener.onInterstitialAdClosed(getAdapterName());
    }

    /**
     * Clicks are received but not forwarded to the listener.
     */
    void handleAdClicked() {
    }

    void handleAdDisplayed() {
        // A display event is turned into the base class's interstitial-shown notification.
        fireOnInterstitialAdShown();
    }

    @Override
    public void onCommandCompleted(Command sender) {
        Logger.writeLog(Logger.LogLevel.Verbose, "House-ad download result : " + sender.getErrorCode());

        if (sender.getErrorCode() == Command.ERR_SUCCESS) {
            // The proxy must be stored before either create method runs, since both call methods
            // on it.
            proxy = loadCommand.getResult();
            if (isBanner) createAdView();
            else createInterstitialAdView();
        } else {
            // A failed module load is reported with error type -1 and a message such as "admixer
            // Load Failed".
            listener.onAdReceiveAdFailed(getAdapterName(), -1, getAdapterName() + " Load Failed");
        }
    }

    @Override
    public View getView() {
        // An interstitial view is added straight to parentAdView, so null is returned for it.
        if (isBanner)
            return adView;
        return null;
    }

    @Override
    public JSONObject getAdData() {
        return adData;
    }

    @Override
    public boolean canLoadOnly(boolean canInterstitial) {
        if (!canInterstitial) {
            // The version stored under "local_version" in the "HouseAd" preferences is compared as
            // a float, defaulting to "0": "0.59" gives 0.59 ≥ 0.586, so true, while the default
            // "0" gives false.
            SharedPreferences pref = PrefUtil.getPref(context, "HouseAd");
            String version = pref.getString("local_version", "0");

            //하우스 모듈 버전이 0.586 이상일 때만 LoadOnly를 지원합니다.
            if (Float.parseFloat(version) < 0.586F)
                return false;
            else
                return true;
        }
        // When canInterstitial is true, load-only is never offered.
        return false;
    }

    @Override
    public boolean show() {
        if (adView == null)
            return false;

        try {
            // The module answers with a string, and only "1" counts as a successful display.
            return ((String) proxy.displayAdMethod.invoke(adView)).equals("1");
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    void checkServerUrl() {
        // Does nothing until a module with a setAdObject method has been loaded.
        if (proxy == null || proxy.setAdObjectMethod == null)
            return;

        try {
            // Each URL is registered only if it is non-null and non-empty, under its own key
            // string; any exception stops the remaining registrations and is silently ignored.
            if (Common.HOUSE_AD_IMPRESS_URL != null && Common.HOUSE_AD_IMPRESS_URL.length() > 0)
                proxy.setAdObjectMethod.invoke(proxy.adViewFactory, "0", Common.HOUSE_AD_IMPRESS_URL);
            if (Common.HOUSE_AD_IMPRESS_RTB_URL != null && Common.HOUSE_AD_IMPRESS_RTB_URL.length() > 0)
                proxy.setAdObjectMethod.invoke(proxy.adViewFactory, "1", Common.HOUSE_AD_IMPRESS_RTB_URL);
            if (Common.HOUSE_AD_CLICK_URL != null && Common.HOUSE_AD_CLICK_URL.length() > 0)
                proxy.setAdObjectMethod.invoke(proxy.adViewFactory, "2", Common.HOUSE_AD_CLICK_URL);
            if (Common.HOUSE_AD_AP_REQUEST_URL != null && Common.HOUSE_AD_AP_REQUEST_URL.length() > 0)
                proxy.setAdObjectMethod.invoke(proxy.adViewFactory, "4", Common.HOUSE_AD_AP_REQUEST_URL);
            if (Common.HOUSE_AD_AP_NCPI_REQUEST_URL != null && Common.HOUSE_AD_AP_NCPI_REQUEST_URL.length() > 0)
                proxy.setAdObjectMethod.invoke(proxy.adViewFactory, "8", Common.HOUSE_AD_AP_NCPI_REQUEST_URL);
        } catch (Throwable e) {
        }
    }
}
