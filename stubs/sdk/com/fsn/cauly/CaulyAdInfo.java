/*
 * Stand-in for the Cauly SDK's CaulyAdInfo, not the real SDK: the settings a CaulyAdInfoBuilder
 * built. Only the app code is kept; the stand-in ad objects decide from it.
 */
package com.fsn.cauly;

public class CaulyAdInfo {
	final String appCode;

	CaulyAdInfo(String appCode) {
		this.appCode = appCode;
	}
}
