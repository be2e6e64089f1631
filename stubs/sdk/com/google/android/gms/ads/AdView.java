/*
 * Stand-in for Google Mobile Ads' banner AdView, not the real SDK. loadAd(request) answers the
 * AdListener on the main thread (posted, never inside the call) once the view is attached to a
 * window, or at once if it already is: an empty or missing ad unit id is refused with
 * onAdFailedToLoad (code 1, invalid request), any other id fills (onAdLoaded). Each loadAd answers
 * once; after destroy() it stays silent. It measures to its AdSize and draws one colour with the
 * text "AdMob ad".
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
	static final int ERROR_CODE_INVALID_REQUEST = 1;

	String adUnitId;
	AdSize adSize;
	AdListener listener;
	boolean loadPending, destroyed;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		loadPending = true;
		if (isAttachedToWindow()) answer();
	}

	public void destroy() {
		destroyed = true;
		listener = null;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (loadPending) answer();
	}

	void answer() {
		loadPending = false;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (destroyed || listener == null) return;
				if (adUnitId == null || adUnitId.length() == 0)
					listener.onAdFailedToLoad(new LoadAdError(ERROR_CODE_INVALID_REQUEST, "Invalid ad unit id"));
				else
					listener.onAdLoaded();
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		int width = adSize != null ? (int) (adSize.width * density) : 0;
		int height = adSize != null ? (int) (adSize.height * density) : 0;
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xFF1E88E5);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextSize(16 * getResources().getDisplayMetrics().density);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText("AdMob ad", getWidth() / 2f, (getHeight() + paint.getTextSize() / 2) / 2f, paint);
	}
}
