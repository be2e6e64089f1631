/*
 * Converts between dp and pixels using the display density, reads the default display's size, and
 * scales or measures the brightness of a color.
 */
package com.admixer;

import android.content.Context;
import android.graphics.Color;
import android.view.Display;
import android.view.WindowManager;

public class DisplayUtil {
	public static int PixelFromDP(Context context, float dip)
	{
		// The cast truncates: with density 1.5, 10.5 dp gives 15.75, which becomes 15.
		return (int) (dip * context.getResources().getDisplayMetrics().density);
	}
	
	
	public static float DPFromPixel(Context context, int pixel)
	{
		return pixel / context.getResources().getDisplayMetrics().density;
	}
	
	public static int getDisplayWidth(Context context, boolean ignoreOrientation)
	{
		WindowManager manager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();

		int width = display.getWidth();
		// With ignoreOrientation, the shorter side is returned, so a 1080x1920 screen reports 1080
		// in either orientation.
		if (ignoreOrientation)
		{
			int height = display.getHeight();
			if (width > height) width = height;
		}
		
		return width;
	}
	
	public static int getDisplayWidth(Context context)
	{
		return getDisplayWidth(context, false);
	}
	
	
	public static int getDisplayHeight(Context context, boolean ignoreOrientation)
	{
		 WindowManager manager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		 Display display = manager.getDefaultDisplay();

		 int height = display.getHeight();
		 // With ignoreOrientation, the longer side is returned, giving 1920 for a 1080x1920 screen
		 // in either orientation.
		 if (ignoreOrientation)
		 {
			 int width = display.getWidth();
			 if (height < width) height = width;
		 }
		
		 return height;
	}
	
	public static int getDisplayHeight(Context context)
	{
		return getDisplayHeight(context, false);
	}
	
	
	public static int setColorBrightness(int color, float brightness)
	{
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);

		// Scales the HSV value and caps it at 1; for example, 0.8 * 1.5 = 1.2 becomes 1.0. Hue and
		// saturation stay unchanged.
		hsv[2] *= brightness;
		if (hsv[2] > 1.0f) hsv[2] = 1.0f;
		
		return Color.HSVToColor(hsv);
	}
	
	
	public static float getColorBrightness(int color)
	{
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);
		// Weighted luma in the range 0 to 1: white gives 0.3 + 0.59 + 0.11 = 1.0, and black gives
		// 0.
		float brightness = (float) (r / 255.0 * 0.3 + g / 255.0 * 0.59 + b / 255.0 * 0.11);

		return brightness;
	}
	
	
}
