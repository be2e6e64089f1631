/*
 * Stand-in for the downloaded AdMixer core module, not the real module: a plain stand-in on the
 * class path of the tests and the example only. It is never built into a module file.
 */
package com.admixer.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;


import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Custom popups. The popup config pushed in holds "popups": [{"id", "page", "message"}];
 * checkIssuePage shows the one for a page as a plain dialog. Reports go to the listener's
 * handleDialogEvent(Integer eventId, Object param), posted on the main looper.
 */
public class UserDialog
{
	static final int EVT_ID_STARTED = 1;
	static final int EVT_ID_WILL_SHOW = 2;
	static final int EVT_ID_SHOW = 3;
	static final int EVT_ID_WILL_CLOSE = 4;
	static final int EVT_ID_CLOSE = 5;
	static final int EVT_ID_NO_DIALOG = 6;
	
	static Activity mainActivity;
	static String axKey;
	static Object listener;
	static JSONObject configData;
	static AlertDialog dialog;
	
	public static boolean startUserDialog(Activity activity, String key, Object dialogListener)
	{
		stopUserDialog();
		if (activity == null || dialogListener == null) return false;
		
		mainActivity = activity;
		axKey = key;
		listener = dialogListener;
		report(dialogListener, EVT_ID_STARTED, null);
		return true;
	}
	
	public static void pushServerConfigData(JSONObject config)
	{
		configData = config;
	}
	
	public static void checkIssuePage(final Activity activity, final String page)
	{
		final Object owner = listener;
		if (owner == null || activity == null) return;
		
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				// stopped (or restarted) meanwhile, or a popup still showing
				if (listener != owner || dialog != null) return;
				
				JSONObject popup = findPopup(page);
				if (popup == null)
				{
					notifyListener(owner, EVT_ID_NO_DIALOG, page);
					return;
				}
				
				final String id = popup.optString("id", "");
				notifyListener(owner, EVT_ID_WILL_SHOW, id);
				dialog = new AlertDialog.Builder(activity)
						.setMessage(popup.optString("message", ""))
						.setPositiveButton("Close", null)
						.create();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					public void onDismiss(DialogInterface d)
					{
						if (dialog == d) dialog = null;
						// a dismiss from stopUserDialog reports nothing
						if (listener != owner) return;
						notifyListener(owner, EVT_ID_WILL_CLOSE, id);
						notifyListener(owner, EVT_ID_CLOSE, id);
					}
				});
				dialog.show();
				notifyListener(owner, EVT_ID_SHOW, id);
			}
		});
	}
	
	public static void stopUserDialog()
	{
		listener = null;
		mainActivity = null;
		axKey = null;
		configData = null;
		if (dialog != null)
		{
			AlertDialog showing = dialog;
			dialog = null;
			showing.dismiss();
		}
	}
	
	static JSONObject findPopup(String page)
	{
		JSONArray popups = configData == null ? null : configData.optJSONArray("popups");
		if (popups == null || page == null) return null;
		
		for (int i = 0; i < popups.length(); i++)
		{
			JSONObject popup = popups.optJSONObject(i);
			if (popup != null && page.equals(popup.optString("page", null))) return popup;
		}
		return null;
	}
	
	static void report(final Object owner, final int eventId, final Object param)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				if (listener == owner) notifyListener(owner, eventId, param);
			}
		});
	}
	
	static void notifyListener(Object owner, int eventId, Object param)
	{
		AdpackBannerView.call(owner, "handleDialogEvent", new Class<?>[] { Integer.class, Object.class }, Integer.valueOf(eventId), param);
	}
}
