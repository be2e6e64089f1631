/*
 * Stand-in for the T-Ad SDK's banner view, not the real SDK. loadAd(request) answers the listener
 * on the main thread (posted, never inside the call) once the view is attached to a window, or at
 * once if it already is: an empty or missing client id is refused with
 * onAdFailed(ErrorCode.INVALID_CLIENT_ID), any other id fills (onAdLoaded). Each loadAd answers
 * once; after stopAd() or destroyAd() it stays silent. Slot, refresh interval, test mode and
 * animation are accepted and not used. It measures to 320x50 dp and draws one colour with the text
 * "T-Ad ad".
 */
package com.skplanet.tad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
	public enum AnimationType {
		NONE
	}

	String clientId;
	AdListener listener;
	boolean loadPending, stopped;

	public AdView(Context context) {
		super(context);
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setSlotNo(int slotNo) {
	}

	public void setRefreshInterval(long interval) {
	}

	public void setTestMode(boolean testMode) {
	}

	public void setAnimationType(AnimationType type) {
	}

	public void setListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		loadPending = true;
		if (isAttachedToWindow()) answer();
	}

	public void stopAd() {
		stopped = true;
	}

	public void destroyAd() {
		stopped = true;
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
				if (stopped || listener == null) return;
				if (clientId == null || clientId.length() == 0)
					listener.onAdFailed(AdRequest.ErrorCode.INVALID_CLIENT_ID);
				else
					listener.onAdLoaded();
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
		canvas.drawColor(0xFFE53935);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextSize(16 * getResources().getDisplayMetrics().density);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText("T-Ad ad", getWidth() / 2f, (getHeight() + paint.getTextSize() / 2) / 2f, paint);
	}
}
