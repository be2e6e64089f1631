/*
 * Holds process-wide SDK settings: server endpoints that can be changed at runtime, ad shape and
 * package flag codes, default timers in milliseconds, and the advertising id state. Every path
 * helper builds on getBasePath, so all local files sit in an admixer folder under the app's
 * private files directory. The config and popup file names are taken from the last segment of
 * their URLs. It also reports device facts from Build and the active network type, and makes
 * random alphanumeric codes. The advertising id and its limit flag are shared state read and
 * written only through synchronized static accessors.
 */
package com.admixer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.Date;
import java.util.Random;

class Common {

	public final static String SDK_VERSION = "1.4.6";
	public final static String GA_CODE = "6e61736d65646961";
	// Server environment
	public final static boolean IS_TEST_SERVER = false;
	public final static boolean DYNAMIC_LOAD_POLICY = true;
	
	public final static boolean IS_SUPPORT_MULTI_USER = true;
	
	
	/**
	 * These are mutable statics rather than constants, so the endpoints can be swapped at runtime.
	 * The text after the last '/' of the dispatch and popup URLs also becomes the local cache file
	 * name.
	 */
	public static String  SERVER_CONFIG_URL = "http://dispatch.adnetwork.example:10606/AxDispatch";
	public static String  SERVER_LOG_URL = "http://adn.adnetwork.example/log";
	public static String  POPUP_CONFIG_URL = "http://custom.adnetwork.example:10616/AxCustomPopup";
	public static String  AP_AD_GA_URL = "http://adn.adnetwork.example/ga";
	
	/**
	 * These all start as null, and nothing in this class assigns them.
	 */
	public static String  HOUSE_AD_IMPRESS_URL = null;
    public static String  HOUSE_AD_IMPRESS_RTB_URL = null;
	public static String  HOUSE_AD_CLICK_URL = null;
	public static String  HOUSE_AD_AP_REQUEST_URL = null;
	public static String  HOUSE_AD_AP_NCPI_REQUEST_URL = null;
    
	// ShapeID
	public static final String AD_SHAPE_ID_BANNER       = "1";
	public static final String AD_SHAPE_ID_INTERSTITIAL = "2";
	public static final String AD_SHAPE_ID_HALF			= "3";
	
	// 패키지 플래그 값
	public static final String NEW_PACKAGE_FLAG  = "0"; // 새로운 package
	public static final String ADD_PACKAGE_FLAG  = "1"; // 추가된 package
	public static final String DEL_PACKAGE_FLAG  = "2"; // 삭제된 package
	
	/**
	 * Stays null until setAndroidAdId is called. adIdLimited defaults to false.
	 */
	static String androidAdId;
	static boolean adIdLimited;
	
	public static String[] blockList = { "com.sec.webbrowserminiapp" };
	public static String[] exceptPackageList = { "com.admixer.core ", "com.admixer" };
	
	/**
	 * All values are milliseconds: 5 * 60 * 1000 = 300000 (five minutes), and 60 * 1000 = 60000
	 * (one minute).
	 */
	public static int DEFAULT_RELOAD_CONFIG_TIME = 5 * 60 * 1000;
	public static int DEFAULT_POPUP_CONFIG_TIME = 60 * 1000;
	public static int DEFAULT_INTERSTITIAL_TIMEOUT = 20 * 1000;
	public static int DEFAULT_HALF_TIMEOUT = 20 * 1000;
	

	public static String getBasePath(Context context) {
		// This is the root for every local file path built below, inside the app-private files
		// directory.
		String path = context.getFilesDir().getAbsolutePath() + "/admixer";
		return path;
	}

	public static String getLocalServerConfigPath(Context context) {
		// Takes the text after the last '/' of the URL as the file name. For a URL ending in
		// "/AxDispatch", the path is "<files>/admixer/AxDispatch".
		String path = getBasePath(context) + "/" +  Common.SERVER_CONFIG_URL.substring(Common.SERVER_CONFIG_URL.lastIndexOf('/') + 1);
		return path;
	}

	public static String getLocalPopupConfigPath(Context context) {
		String path = getBasePath(context) + "/" +  Common.POPUP_CONFIG_URL.substring(Common.POPUP_CONFIG_URL.lastIndexOf('/') + 1);
		return path;
	}

	public static String getModuleFilename(Context context, String moduleName) {
		String path = getBasePath(context) + "/AdModules/" + moduleName + ".dat";
		return path;
	}

	public static String getDefAdBasePath(Context context) {
		String path = getBasePath(context) + "/AdImage";
		return path;
	}

	public static String getDefAdFilename(Context context, String url) {
		// If the URL has no '/', lastIndexOf returns -1 and the whole URL becomes the file name.
		// Any query string after the last '/' stays in the name.
		String filename = url.substring(url.lastIndexOf('/') + 1);
		String path = getBasePath(context) + "/AdImage/" + filename;
		return path;
	}

	public static String getDeviceModel() {
		// Spaces become underscores, so a model "Pixel 7" is reported as "Pixel_7".
		return Build.MODEL.replace(" ", "_");
	}
	
	
	public static boolean isEmulator() {
		// This is true only when Build.BRAND is exactly "generic"; the match is case-sensitive.
		boolean ret = Build.BRAND.equals("generic");
		return ret;
	}

	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}
	
	public static String PLATFORM = "android";
	public static String SDK = "android";
	
	static String udid = null;
	
	/**
	 * Picks ID_SIZE characters from 62 symbols. Index 0-9 gives a digit, 10-35 gives 'A'-'Z', and
	 * 36-61 gives 'a'-'z'; for example, index 40 becomes 'a' + 4 = 'e'. A size of zero or less
	 * returns an empty string. The generator is seeded with the current milliseconds, so two calls
	 * of the same size in the same millisecond return the same code.
	 */
	static String generateRandomCODE(int ID_SIZE){
    	int NUM_OF_CHARS = 10 + 26 + 26; // (a-z) (A-Z) (0-9)
    	
        StringBuffer id = new StringBuffer();
        long now = new Date().getTime();
        
        Random r = new Random(now);
        
        int index = 0;
         for(int x=0; x<ID_SIZE; ++x){
        	 index = r.nextInt(NUM_OF_CHARS);
        	 
     		if( 0<= index && index < 10 )
     		{
     			 id.append( (char)('0'+index) );
     		} 
     		else if( 10<= index && index < 36 )
     		{
     			index = index - 10;
     			 id.append( (char)('A'+index) );
     		} 
     		else
     		{
     			index = index - 36;
     			 id.append( (char)('a'+index) );
     		}
    	}
        
        return id.toString();
    }
    

	public static String getNetworkType(Context context) {
		// "-" is returned when there is no active network, or when the active one is neither Wi-Fi
		// nor mobile and connected or connecting.
		String network = "-";
		try
		{
			ConnectivityManager connect = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = connect.getActiveNetworkInfo();
			if (activeNetwork != null) {
				if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI && activeNetwork.isConnectedOrConnecting()) {
					network = "WIFI";
				}
				else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE
						&& activeNetwork.isConnectedOrConnecting()) {
					// Any mobile connection is reported as "3G", whatever its real generation.
					network = "3G";
				}
			}
		}
		catch (Exception e)
		{
			// Any exception, such as a denied network-state permission, is reported as
			// "permission" instead of propagating.
			network = "permission";
		}
		
        return network; 
	}
    
    public static synchronized void setAndroidAdId(String adId) {
    	androidAdId = adId;
    }
    
    /**
     * The context argument is not used; the stored value is returned as is.
     */
    public static synchronized String getAndroidAdId(Context context) {
    	return androidAdId;
    }
    public static synchronized void setAdIdLimited(boolean isLimited) {
		adIdLimited = isLimited;
	}
    
    public static synchronized boolean getAdIdLimited() {
		return adIdLimited;
	}
    
}
