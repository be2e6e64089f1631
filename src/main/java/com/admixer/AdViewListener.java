package com.admixer;

/**
 * @brief AdView 리스너 인터페이스
 */
public interface AdViewListener
{
	/**
	 * Notify the application of a received ad
	 * 광고 수신시 알림
	 */
	public void onReceivedAd(String adapterName, AdView adView);
	
	/**
	 * Notify the application of a ad failure
	 * 광고 수신 실패시 알림
	 */
	public void onFailedToReceiveAd(int errorCode, String errorMsg, AdView adView);
	
	/**
	 * 광고 클릭시 알림
	 * @param adapterName 현재 설정된 광고 네트워크 명(SDK에서 사용되는 키)
	 */
	public void onClickedAd(String adapterName, AdView adView);
}
