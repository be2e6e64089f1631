/*
 * Stand-in for the T-Ad SDK's AdRequest, not the real SDK: only its ErrorCode enum, with the one
 * error the stand-in ads report (a missing client id). TAd3Adapter passes a null request.
 */
package com.skplanet.tad;

public class AdRequest {
	public enum ErrorCode {
		INVALID_CLIENT_ID
	}
}
