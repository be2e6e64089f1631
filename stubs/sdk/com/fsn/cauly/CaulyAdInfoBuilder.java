/*
 * Stand-in for the Cauly SDK's CaulyAdInfoBuilder, not the real SDK: builds a CaulyAdInfo holding
 * the app code. The other settings only tune the real SDK's ads; they are accepted and not used.
 */
package com.fsn.cauly;

public class CaulyAdInfoBuilder {
	String appCode;

	public CaulyAdInfoBuilder(String appCode) {
		this.appCode = appCode;
	}

	public CaulyAdInfoBuilder effect(String effect) {
		return this;
	}

	public CaulyAdInfoBuilder age(String age) {
		return this;
	}

	public CaulyAdInfoBuilder gps(String gps) {
		return this;
	}

	public CaulyAdInfoBuilder threadPriority(int priority) {
		return this;
	}

	public CaulyAdInfoBuilder dynamicReloadInterval(boolean dynamic) {
		return this;
	}

	public CaulyAdInfoBuilder reloadInterval(int seconds) {
		return this;
	}

	public CaulyAdInfoBuilder enableDefaultBannerAd(boolean enable) {
		return this;
	}

	public CaulyAdInfoBuilder bannerHeight(String height) {
		return this;
	}

	public CaulyAdInfo build() {
		return new CaulyAdInfo(appCode);
	}
}
