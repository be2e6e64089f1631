package com.admixer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

class ImageUtil
{
	/**
	 * Snapshot of a laid-out view (width and height above zero).
	 */
	static Bitmap createBitmapFromView(View view)
	{
		Bitmap bmp=Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas=new Canvas(bmp);
		view.draw(canvas);
		return bmp;
	}
}
