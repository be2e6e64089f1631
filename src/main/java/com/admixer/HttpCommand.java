package com.admixer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP GET on a worker thread.
 * <p>Without a filename the body goes to responseText; with a filename it is saved to that file.</p>
 */
class HttpCommand extends ThreadCommand
{
	public static final int ERR_HTTP_IO = 2000;
	public static final int ERR_HTTP_STATUS = 2001;
	
	static final int TIMEOUT = 10 * 1000;
	
	String url;
	String filename;
	boolean reuseCachedFile;
	public boolean isCacheHit;
	protected String responseText;
	
	public void setUrl(String url)
	{
		this.url = url;
	}
	
	public void setFilename(String filename)
	{
		this.filename = filename;
	}
	
	public String getFilename()
	{
		return filename;
	}
	
	public void setReuseCachedFile(boolean reuse)
	{
		reuseCachedFile = reuse;
	}
	
	public String getResponseText()
	{
		return responseText;
	}
	
	/**
	 * Called on the worker thread after every fetch, also after an error.
	 */
	protected void processReceivedData()
	{
	}
	
	/**
	 * Called with the downloaded temporary file; a non-zero errorCode set here keeps the old file.
	 */
	protected void checkTempFile(File tempFile)
	{
	}
	
	public void handleCommand()
	{
		// A cached file is not fetched again.
		if(filename != null && reuseCachedFile && new File(filename).exists())
		{
			isCacheHit = true;
			return;
		}
		
		File tempFile = null;
		HttpURLConnection conn = null;
		try
		{
			conn = (HttpURLConnection)new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			
			int status = conn.getResponseCode();
			if(status < 200 || status > 299)
			{
				errorCode = ERR_HTTP_STATUS;
			}
			else if(filename == null)
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				FileUtil.copyStream(conn.getInputStream(), out);
				responseText = out.toString("UTF-8");
			}
			else
			{
				tempFile = new File(filename + ".tmp");
				File dir = tempFile.getParentFile();
				if(dir != null)
					dir.mkdirs();
				FileUtil.copyStream(conn.getInputStream(), new FileOutputStream(tempFile));
				checkTempFile(tempFile);
			}
		}
		catch(Exception e)
		{
			errorCode = ERR_HTTP_IO;
		}
		finally
		{
			if(conn != null)
				conn.disconnect();
		}
		
		if(tempFile != null)
		{
			if(errorCode == ERR_SUCCESS)
			{
				File file = new File(filename);
				file.delete();
				if(!tempFile.renameTo(file))
					errorCode = ERR_HTTP_IO;
			}
			if(errorCode != ERR_SUCCESS)
				tempFile.delete();
		}
		
		processReceivedData();
	}
}
