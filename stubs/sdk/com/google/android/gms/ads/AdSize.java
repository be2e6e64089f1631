/*
 * Stand-in for Google Mobile Ads' AdSize, not the real SDK: only BANNER (320x50 dp), the size the
 * stand-in AdView measures to.
 */
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);

	final int width, height;

	AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
