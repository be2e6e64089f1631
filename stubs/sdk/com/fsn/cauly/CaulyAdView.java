/*
 * Stand-in for the Cauly SDK's banner view, not the real SDK. Once attached to a window it answers
 * its listener on the main thread (posted, never inside the call): an empty or missing app code is
 * refused with onFailedToReceiveAd, any other code fills with a chargeable ad (onReceiveAd true).
 * It answers once; after pause() it stays silent. It measures to 320x50 dp and draws one colour
 * with the text "cauly ad".
 */
package com.fsn.cauly;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class CaulyAdView extends View {
	static final int ERR_APP_CODE = 400;

	CaulyAdInfo adInfo;
	CaulyAdViewListener listener;
	boolean requested, paused;

	public CaulyAdView(Context context) {
		super(context);
	}

	public void setAdInfo(CaulyAdInfo adInfo) {
		this.adInfo = adInfo;
	}

	public void setAdViewListener(CaulyAdViewListener listener) {
		this.listener = listener;
	}

	public void pause() {
		paused = true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (requested) return;
		requested = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (paused || listener == null) return;
				String appCode = adInfo != null ? adInfo.appCode : null;
				if (appCode == null || appCode.length() == 0)
					listener.onFailedToReceiveAd(CaulyAdView.this, ERR_APP_CODE, "invalid app code");
				else
					listener.onReceiveAd(CaulyAdView.this, true);
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (320 * density), widthMeasureSpec),
				resolveSize((int) (50 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xFFFFC107);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(16 * getResources().getDisplayMetrics().density);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText("cauly ad", getWidth() / 2f, (getHeight() + paint.getTextSize() / 2) / 2f, paint);
	}
}
