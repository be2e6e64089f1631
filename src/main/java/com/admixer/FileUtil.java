package com.admixer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class FileUtil
{
	/**
	 * The file's text (UTF-8), or null when it can't be read.
	 */
	public static String getFileString(File file)
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copyStream(new FileInputStream(file), out);
			return out.toString("UTF-8");
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Copies everything and closes both streams.
	 */
	static void copyStream(InputStream in, OutputStream out) throws IOException
	{
		try
		{
			byte[] buffer = new byte[8192];
			int len;
			while((len = in.read(buffer)) != -1)
				out.write(buffer, 0, len);
		}
		finally
		{
			in.close();
			out.close();
		}
	}
}
