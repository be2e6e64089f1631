package com.admixer;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.admixer.Logger.LogLevel;

/**
 * Mediation shared by AdView, InterstitialAdView and CloseAdView: gets the server config, tries
 * the adapters listed for the shape one by one and reports the result to the subclass.
 */
abstract class BaseAdView extends RelativeLayout implements AdAdapter.AdAdapterListener, ServerConfigLoader.ServerConfigListener
{
	AdAdapter currentAdapter;
	AdAdapter loadingAdapter;
	/** Adapters that failed in the current round. */
	ArrayList<AdAdapter> failedAdapter=new ArrayList<AdAdapter>();
	AdInfo adInfo;
	Activity baseActivity;
	boolean loadOnly;
	boolean isBanner;
	boolean isCloseAd;
	boolean isPaused;
	boolean isInterstitialFailed;
	long startLoadTime;
	
	// Round state: the config list walked, next entry to try, code reported if nothing is left,
	// config wait.
	private JSONArray roundConfigs;
	private int adapterIndex=0;
	private int lastErrorCode=AdInfo.ADER_NO_ADAPTER;
	private boolean isWaitingConfig=false;
	
	/**
	 * what 1 = reload timer, 2 = load timeout; subclasses use other values.
	 */
	Handler handler=new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			processHandlerMessage(msg);
		}
	};
	
	public BaseAdView(Context context)
	{
		super(context);
	}
	
	public BaseAdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public void setAdInfo(AdInfo adInfo, Activity baseActivity)
	{
		this.adInfo=adInfo;
		this.baseActivity=baseActivity;
	}
	
	/**
	 * Asks for the config; the round starts in onServerConfigReady.
	 */
	protected void startLoad(boolean loadOnly)
	{
		this.loadOnly=loadOnly;
		
		if(adInfo==null || isPaused)
			return;
		
		// A load is already in progress.
		if(isWaitingConfig || (loadingAdapter!=null && loadingAdapter!=currentAdapter))
			return;
		
		// Set first: loadConfig may answer synchronously.
		isWaitingConfig=true;
		ServerConfigLoader.getInstance().loadConfig(getContext(), adInfo.axKey, this);
	}
	
	/**
	 * Cancels the timers and the wait for the config. Adapters are closed by the subclasses.
	 */
	protected void stopLoad(boolean isDelayedLoad)
	{
		handler.removeMessages(1);
		handler.removeMessages(2);
		ServerConfigLoader.getInstance().removeListener(this);
		isWaitingConfig=false;
	}
	
	@Override
	public void onServerConfigReady()
	{
		isWaitingConfig=false;
		
		// New round. The list is kept: an adapter without "app_code" clears the loader's config.
		JSONObject configData=ServerConfigLoader.getInstance().getConfigData();
		roundConfigs=(configData!=null) ? configData.optJSONArray(getAdShape()) : null;
		adapterIndex=0;
		lastErrorCode=AdInfo.ADER_NO_ADAPTER;
		failedAdapter.clear();
		
		initAdControl();
		loadModule();
	}
	
	@Override
	public void onServerConfigFailed(int errorCode, String errorMsg)
	{
		isWaitingConfig=false;
		handleAdLoadFailed(AdInfo.ADER_CONFIG_FAIL, errorMsg);
	}
	
	/**
	 * Starts the next adapter of the round that can serve this request.
	 * @return the adapter now loading, or null after handleAdLoadFailed
	 */
	protected AdAdapter loadModule()
	{
		JSONArray configs=roundConfigs;
		int count=(configs!=null) ? configs.length() : 0;
		int maxRetry=(adInfo!=null) ? adInfo.getMaxRetryCountInSlot() : -1;
		
		while(adapterIndex<count)
		{
			if(maxRetry>0 && failedAdapter.size()>=maxRetry)
				break;
			
			JSONObject config=configs.optJSONObject(adapterIndex);
			adapterIndex++;
			
			if(config==null)
				continue;
			
			AdAdapter adapter=createAdapter(config.optString("adapter"));
			
			if(adapter==null)
				continue;
			
			adapter.initAdapter(getContext(), config, adInfo);
			adapter.setAdAdapterListener(this);
			adapter.setLoadOnly(loadOnly);
			
			if(!canServe(adapter))
			{
				closeAdapter(adapter, this);
				continue;
			}
			
			Logger.writeLog(LogLevel.Debug, "Loading adapter : "+adapter.getAdapterName());
			
			if(loadAdapter(adapter, baseActivity))
				return adapter;
			
			Logger.writeLog(LogLevel.Debug, "Adapter load failed : "+adapter.getAdapterName());
			
			lastErrorCode=AdInfo.ADER_LOAD_FAIL;
			failedAdapter.add(adapter);
			closeAdapter(adapter, this);
		}
		
		if(lastErrorCode==AdInfo.ADER_NO_ADAPTER)
			handleAdLoadFailed(lastErrorCode, "No adapter for "+getAdShape());
		else
			handleAdLoadFailed(lastErrorCode, "No ad from any adapter");
		return null;
	}
	
	private AdAdapter createAdapter(String adapterName)
	{
		Class<?> cls=AdMixerManager.getInstance().getAdapterClass(adapterName);
		
		if(cls==null)
			return null;
		
		try
		{
			return (AdAdapter)cls.getDeclaredConstructor().newInstance();
		}
		catch(Throwable t)
		{
			// The network's SDK is missing or the class cannot be built: skipped.
			Logger.writeLog(LogLevel.Warn, "Cannot create adapter "+adapterName+" : "+t);
			return null;
		}
	}
	
	private boolean canServe(AdAdapter adapter)
	{
		if(isCloseAd)
			return adapter.canCloseAd(isCloseAd);
		
		if(!isBanner)
		{
			if(!adapter.canInterstitialAd())
				return false;
			
			if(adInfo.getInterstitialAdType()==AdInfo.InterstitialAdType.Popup && !adapter.canPopupAd(isBanner))
				return false;
		}
		
		if(loadOnly && !adapter.canLoadOnly(isBanner))
			return false;
		
		return true;
	}
	
	/**
	 * Closes the adapter and removes its view from the layout holding it. Null-safe.
	 */
	protected void closeAdapter(AdAdapter adapter, ViewGroup parent)
	{
		if(adapter==null)
			return;
		
		// The view is taken first: adapters may drop it when closed.
		View view=adapter.getView();
		adapter.closeAdapter();
		
		if(view!=null)
		{
			ViewGroup holder=(view.getParent() instanceof ViewGroup) ? (ViewGroup)view.getParent() : parent;
			
			if(holder!=null)
				holder.removeView(view);
		}
	}
	
	protected void startLoadTimeoutTimer()
	{
		long timeout=Common.DEFAULT_INTERSTITIAL_TIMEOUT;
		
		if(adInfo!=null && adInfo.getInterstitialTimeout()>0)
			timeout=adInfo.getInterstitialTimeout();
		
		handler.removeMessages(2);
		handler.sendEmptyMessageDelayed(2, timeout);
	}
	
	/**
	 * Runs showNextAdView after ms, replacing a pending reload. Nothing while paused.
	 */
	protected void startReloadTimer(long ms)
	{
		if(isPaused)
			return;
		
		handler.removeMessages(1);
		handler.sendEmptyMessageDelayed(1, ms);
	}
	
	/**
	 * Ends the round and reports the failure.
	 */
	protected void handleAdLoadFailed(int errorCode, String errorMsg)
	{
		Logger.writeLog(LogLevel.Debug, "Ad load failed : "+errorCode+" "+errorMsg);
		
		endRound();
		isInterstitialFailed=!isBanner;
		fireOnAdFailedToReceive(errorCode, errorMsg);
	}
	
	private void endRound()
	{
		failedAdapter.clear();
		adapterIndex=0;
		lastErrorCode=AdInfo.ADER_NO_ADAPTER;
	}
	
	/**
	 * The loading adapter failed (or timed out): try the next one.
	 */
	private void handleAdapterFailed(int errorCode)
	{
		handler.removeMessages(2);
		lastErrorCode=errorCode;
		failedAdapter.add(loadingAdapter);
		closeLastAdapter();
		loadModule();
	}
	
	private void onLoadTimeout()
	{
		if(loadingAdapter==null || loadingAdapter==currentAdapter)
			return;
		
		Logger.writeLog(LogLevel.Debug, "Adapter load timeout : "+loadingAdapter.getAdapterName());
		
		// A late answer of this adapter is dropped.
		loadingAdapter.checkEventFire();
		handleAdapterFailed(AdInfo.ADER_TIMEOUT);
	}
	
	@Override
	public void onAdReceived(String adapterName)
	{
		// Late answer after the adapter was closed.
		if(loadingAdapter==null)
			return;
		
		handler.removeMessages(2);
		
		if(currentAdapter!=null && currentAdapter!=loadingAdapter)
			closeAdapter(currentAdapter, this);
		
		// loadingAdapter keeps pointing at the current one.
		currentAdapter=loadingAdapter;
		endRound();
		
		// Close ads and load-only interstitials log when shown.
		if(!isCloseAd && !(loadOnly && !isBanner))
			sendImpressionLog(currentAdapter);
		
		fireOnAdReceived(adapterName);
	}
	
	@Override
	public void onAdReceiveAdFailed(String adapterName, int errorType, String msg)
	{
		if(loadingAdapter==null || loadingAdapter==currentAdapter)
			return;
		
		Logger.writeLog(LogLevel.Debug, "Adapter failed : "+adapterName+" ("+errorType+") "+msg);
		
		handleAdapterFailed(AdInfo.ADER_NO_FILL);
	}
	
	protected void sendImpressionLog(AdAdapter adapter)
	{
		sendLog("impression", adapter);
	}
	
	protected void sendClickLog()
	{
		sendLog("click", currentAdapter);
	}
	
	private void sendLog(String type, AdAdapter adapter)
	{
		if(adInfo==null)
			return;
		
		String name="";
		String adData="";
		String requestTime="";
		
		if(adapter!=null)
		{
			try
			{
				name=adapter.getAdapterName();
				JSONObject data=adapter.getAdData();
				if(data!=null)
					adData=data.toString();
				requestTime=adapter.getAdRequestTime();
			}
			catch(Throwable t)
			{
				// The log goes out with what was read.
			}
		}
		
		String url=Common.SERVER_LOG_URL
				+"?type="+type
				+"&axkey="+JSONCommand.encodeUrl(adInfo.axKey)
				+"&shape="+getAdShapeId()
				+"&adapter="+JSONCommand.encodeUrl(name)
				+"&ad_data="+JSONCommand.encodeUrl(adData)
				+"&request_time="+JSONCommand.encodeUrl(requestTime);
		
		// Fire and forget.
		HttpCommand command=new HttpCommand();
		command.setUrl(url);
		command.execute();
	}
	
	public String getCurrentAdapterName()
	{
		if(currentAdapter==null)
			return null;
		
		return currentAdapter.getAdapterName();
	}
	
	public String getLoadingAdapterName()
	{
		if(loadingAdapter==null)
			return null;
		
		return loadingAdapter.getAdapterName();
	}
	
	/**
	 * Run by the reload timer.
	 */
	protected void showNextAdView()
	{
	}
	
	protected void processHandlerMessage(Message msg)
	{
		switch(msg.what)
		{
		case 1: // reload timer
			showNextAdView();
			break;
		case 2: // load timeout
			onLoadTimeout();
			break;
		}
	}
	
	protected abstract String getAdShape();
	
	protected abstract String getAdShapeId();
	
	protected abstract boolean loadAdapter(AdAdapter adapter, Activity baseActivity);
	
	protected abstract void initAdControl();
	
	protected abstract void closeLastAdapter();
	
	protected abstract void fireOnAdReceived(String adapterName);
	
	protected abstract void fireOnAdFailedToReceive(int errorCode, String errorMsg);
	
	protected abstract void fireOnAdClicked(String adapterName);
	
	@Override
	public void onInterstitialAdClosed(String adapterName)
	{
	}
	
	@Override
	public void onInterstitialAdShown(String adapterName)
	{
	}
	
	@Override
	public void onInterstitialAdClick(String adapterName)
	{
	}
	
	@Override
	public void onLeaveCloseAd(String adapterName)
	{
	}
	
	@Override
	public void onShowedCloseAd(String adapterName, boolean userCommand)
	{
	}
	
	@Override
	public void onLeftClicked(String adapterName)
	{
	}
	
	@Override
	public void onRightClicked(String adapterName)
	{
	}
	
	@Override
	public void onHalfAdClosed(String adapterName)
	{
	}
	
	@Override
	public void onHalfAdShown(String adapterName)
	{
	}
	
	@Override
	public void onHalfAdClick(String adapterName)
	{
	}
}
