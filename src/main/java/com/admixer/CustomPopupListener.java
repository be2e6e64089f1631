package com.admixer;

public interface CustomPopupListener {

    /**
     * 팝업광고가 시작되었을 경우 Callback이 호출됩니다.
     */
    void onStartedCustomPopup();

    /**
     * 팝업광고가 보여지기 전 Callback이 호출됩니다.
     * @param popupId
     */
    void onWillShowCustomPopup(String popupId);

    /**
     * 팝업광고가 보여진후 Callback이 호출됩니다.
     * @param popupId
     */
    void onShowCustomPopup(String popupId);

    /**
     * 팝업광고가 닫히기전 Callback이 호출됩니다.
     * @param popupId
     */
    void onWillCloseCustomPopup(String popupId);

    /**
     * 팝업광고가 닫힌후 Callback이 호출됩니다.
     * @param popupId
     */
    void onCloseCustomPopup(String popupId);

    /**
     * 광고를 호출했으나 팝업광고가 없을경우 Callback을 사용합니다.
     */
    void onHasNoCustomPopup();
}
