/*
 * Stand-in for Google Mobile Ads' LoadAdError, not the real SDK: the code and message the stand-in
 * AdView reports through AdListener.onAdFailedToLoad.
 */
package com.google.android.gms.ads;

public final class LoadAdError {
	final int code;
	final String message;

	LoadAdError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
