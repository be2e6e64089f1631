/*
 * Runs an HTTP request and reads the reply as a JSON envelope, whose error_code and error_msg
 * replace the HTTP result and whose optional body object is kept. Parsing happens either from a
 * downloaded temp file (checkTempFile) or from the response text (processReceivedData), and
 * isParsed makes sure it runs only once. When the device is offline, execute sends no request and
 * posts a message to the handler instead; handleMessage then turns it into ERR_JSON_NO_CONNECTION
 * and fires, and cancel removes it if it is still pending.
 */
package com.admixer;

import android.content.Context;
import android.os.Message;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.json.JSONObject;

class JSONCommand extends HttpCommand {

	public static final int ERR_JSON_NO_CONNECTION = 3000;
	public static final int ERR_JSON_SERVER_ERROR = 3001;
	public static final int ERR_JSON_INVALID_FORMAT = 3002;
	
	HashMap<String, String> postBody = new HashMap<String, String>();
	
	Context context;
	String errorMsg;
	String memberUid;
	
	JSONObject responseBody;
	
	public String getErrorMsg()
	{
		return errorMsg;
	}
	
	public JSONObject getBody()
	{
		return responseBody;
	}
	
	public String getHashStr()
	{
		return hashStr;
	}
	
	boolean isParsed;
	boolean checkHash;
	String hashStr;
	
	public void setCheckHash(boolean check)
	{
		checkHash = check;
	}
	
	public JSONCommand(Context context, String url) 
	{
		this.context = context;
		this.setUrl(url);
		
	}
	
	int jsonMsgId = 0;
	public void execute()
	{
		if(!NetUtil.isInternetConnected(context))
		{
			// The offline failure is reported from the handler 10 ms later, after execute has
			// returned, not inside execute itself.
			jsonMsgId = getMessageId();
			handler.sendMessageDelayed(handler.obtainMessage(jsonMsgId, this), 10);
			return;
		}
		super.execute();
	}
	
	public void cancel()
	{
		// A jsonMsgId of 0 means no offline message was posted.
		if(jsonMsgId != 0)
			handler.removeMessages(jsonMsgId);
		super.cancel();
	}
	
	protected void checkTempFile(File tempFile)
	{
		responseText = FileUtil.getFileString(tempFile);
		parseJSONString(responseText);
	}
	
	protected void processReceivedData()
	{
		// Already parsed through checkTempFile; parsing again would redo the work and the hash.
		if(isParsed) return;
		
		// An HTTP failure keeps its own error code and skips parsing, so responseBody stays unset.
		if(errorCode != ERR_SUCCESS)
		{
			errorMsg = "HTTP Error";
			return;
		}
		
		String responseText = getResponseText();
		parseJSONString(responseText);
	}
	
	void parseJSONString(String json)
	{
		try
		{
			
			JSONObject response = new JSONObject(json);
			// The code arrives as a string; a missing or non-numeric value throws and ends in the
			// catch below.
			errorCode = Integer.parseInt(response.getString("error_code"));
			errorMsg = response.getString("error_msg");
			if(response.has("body"))
			{
				responseBody = response.getJSONObject("body");
			}
			
			if(checkHash)
			{
				try 
				{
					MessageDigest md = MessageDigest.getInstance("SHA-1");

					StringBuilder sb = new StringBuilder();

					// Hashes the raw response text; "%02x" turns each of the 20 SHA-1 bytes into
					// two hex digits, so 0x0a becomes "0a" and -1 becomes "ff", giving 40
					// characters.
					byte[] hashBinary = md.digest(json.getBytes());

					for (int j = 0; j < hashBinary.length; j++)
						sb.append(String.format("%02x", hashBinary[j]));

					hashStr = sb.toString();

				} 
				catch (NoSuchAlgorithmException e) 
				{
					// If SHA-1 is unavailable, hashStr stays null but the parsed result stands.
					e.printStackTrace();
				}
			}
		}
		catch(Throwable t)
		{
			t.printStackTrace();
			// Any parse failure, such as malformed text or a missing error_code or error_msg,
			// replaces the code with ERR_JSON_INVALID_FORMAT.
			errorCode = ERR_JSON_INVALID_FORMAT;
			errorMsg = "Invalid JSON Format";
		}
		
		isParsed = true;
	}
	
	public void handleMessage(Message msg)
	{
		// Only the offline message is handled here; every other message goes to the base class.
		if(jsonMsgId != 0 && msg.what == jsonMsgId)
		{
			errorCode = ERR_JSON_NO_CONNECTION;
			errorMsg = "No Connection";
			Fire();
			return;
		}
		
		super.handleMessage(msg);
	}
	
	/**
	 * Null or empty input returns "", and so does an unsupported encoding.
	 */
	public static String encodeUrl(String src)
	{
		String value = "";

		if(src != null && src.length() > 0)
		{
			try
			{
				value = URLEncoder.encode(src, "UTF-8");	
			}
			catch(UnsupportedEncodingException e)
			{
				value = "";
			}
		}
		
		return value;
		
	}
	
	public static String decodeUrl(String src)
	{
		String value = "";

		if(src != null && src.length() > 0)
		{
			try
			{
				value = URLDecoder.decode(src, "UTF-8");
			}
			catch(UnsupportedEncodingException e)
			{
				
			}
		}
		
		return value;
		
	}
}
