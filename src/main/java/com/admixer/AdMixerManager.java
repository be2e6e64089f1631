package com.admixer;

import org.json.JSONObject;

class AdMixerManager
{
	static final long DEFAULT_RELOAD_AD_INTERVAL = 60 * 1000;
	
	static AdMixerManager instance;
	
	static AdMixerManager getInstance()
	{
		if(instance == null)
			instance = new AdMixerManager();
		return instance;
	}
	
	/**
	 * Banner rolling interval in milliseconds ("rolling_interval" of the server config is in seconds).
	 */
	long getReloadAdInterval()
	{
		JSONObject config = ServerConfigLoader.getInstance().getConfigData();
		if(config != null)
		{
			long seconds = config.optLong("rolling_interval", 0);
			if(seconds > 0)
				return seconds * 1000;
		}
		return DEFAULT_RELOAD_AD_INTERVAL;
	}
	
	/**
	 * The adapter class for a config's "adapter" name, or null when this project has none.
	 */
	Class<?> getAdapterClass(String adapterName)
	{
		if(AdAdapter.ADAPTER_CAULY.equals(adapterName))
			return NewCaulyAdapter.class;
		if(AdAdapter.ADAPTER_TAD.equals(adapterName))
			return TAd3Adapter.class;
		if(AdAdapter.ADAPTER_ADMOB.equals(adapterName))
			return AdmobAdapter.class;
		if(AdAdapter.ADAPTER_ADMOB_ECPM.equals(adapterName))
			return AdmobECpmAdapter.class;
		if(AdAdapter.ADAPTER_ADMIXER.equals(adapterName))
			return AdMixerAdapter.class;
		if(AdAdapter.ADAPTER_ADMIXER_RTB.equals(adapterName))
			return AdPackAdapter.class;
		if(AdAdapter.ADAPTER_ADMIXER_RTB_NCPI.equals(adapterName))
			return AdPackAdapter2.class;
		return null;
	}
}
