/*
 * Holds the ad settings a publisher fills in before loading: app key, location, gender, test mode,
 * timeouts, retry limit, the interstitial and half ad types with their popup options, and the
 * texts of the close popup. Setters store values as given, except that the timeout setters convert
 * seconds to milliseconds and the type setters ignore null. Adapters receive the object through
 * AdAdapter.initAdapter and read it back through the getters; AdMixerAdapter, for example, reads
 * the RTB vertical alignment.
 */
package com.admixer;

/**
 * AdInformation 클래스
 *
 */
public class AdInfo {
    /**
     * TestMode 키값
     */
    public static final String TEST_APP_CODE = "ADMIXER";

    /**
     * Success is 0 and each failure code sits a small fixed offset above Integer.MIN_VALUE, e.g.
     * ADER_NO_FILL is -2147483648 + 4 = -2147483644, far from ordinary codes such as -1.
     */
    public static final int ADER_SUCCESS = 0, ADER_TIMEOUT = Integer.MIN_VALUE + 1, ADER_LOAD_FAIL = Integer.MIN_VALUE + 2, ADER_NO_ADAPTER = Integer.MIN_VALUE + 3, ADER_NO_FILL = Integer.MIN_VALUE + 4, ADER_CONFIG_FAIL = Integer.MIN_VALUE + 5;

    public enum Gender {all, male, female};
    public enum RTBVerticalAlign {Top, Center, Bottom};
    public enum InterstitialAdType {Basic, Popup};
    public enum HalfAdType {Basic, Popup};

    /**
     * axKey is set only by the constructor; latitude and longitude stay null until setLocation is
     * called.
     */
    String axKey, latitude, longitude;
    Gender gender = Gender.all;
    boolean isTestMode;
    int threadProirity = Thread.NORM_PRIORITY;
    /**
     * Both hold milliseconds; 0 is the default until a timeout setter is called.
     */
    int interstitialTimeout = 0, halfTimeout = 0;
    int defaultAdTime = 0; //디폴트 광고 실행 최소 시간 (ms)
    /**
     * -1 is the default until setMaxRetryCountInSlot is called.
     */
    int maxRetryCountInSlot = -1; //슬롯당 최대 retry카운트
    RTBVerticalAlign rtbVerticalAlign = RTBVerticalAlign.Center;
    boolean useRTBGPSInfo = false;
    InterstitialAdType interstitialAdType = InterstitialAdType.Basic;
    PopupInterstitialAdOption popupAdOption;
    HalfAdType halfAdType = HalfAdType.Basic;
    PopupHalfAdOption popupHalfAdOption;
    boolean isUseBackgroundAlpha = true;
    /**
     * The button and description getters return these same defaults whenever a field has been set
     * to null or empty, so callers never receive an empty text.
     */
    String closeAdLeftBtn = "예" , closeAdRightBtn = "아니요" , closeAdText = "종료하시겠습니까?";

    public AdInfo(String axKey) {
        this.axKey = axKey;
    }

    /**
     * 위치 설정
     */
    public void setLocation(String latitude, String longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Dim 처리 여부
     * default : true
     */
    public void setBackgroundAlpha(boolean isUseBackgroundAlpha) {
        this.isUseBackgroundAlpha = isUseBackgroundAlpha;
    }

    /**
     * 전면 광고 형식 지정
     */
    public void setInterstitialAdType(InterstitialAdType adType, PopupInterstitialAdOption adConfig) {
        // A null type leaves the current type unchanged.
        if (adType == null) return;

        this.interstitialAdType = adType;
        if (adType.equals(InterstitialAdType.Popup)) {
            // For Popup the type switches even when adConfig is null; in that case any popup
            // option set earlier is kept.
            if (adConfig == null) return;
            popupAdOption = adConfig;
        }
    }

    public void setInterstitialAdType(InterstitialAdType adType) {
        if (adType == null) return;
        this.interstitialAdType = adType;
    }

    public InterstitialAdType getInterstitialAdType() {
        return interstitialAdType;
    }

    /**
     * 중간 광고 형식 지정
     */
    public void setHalfAdType(HalfAdType adType, PopupHalfAdOption adConfig) {
        // Same rules as setInterstitialAdType: null is ignored, and a null option with Popup keeps
        // the previous popupHalfAdOption.
        if (adType == null) return;

        this.halfAdType = adType;
        if (adType.equals(HalfAdType.Popup)) {
            if (adConfig == null) return;
            popupHalfAdOption = adConfig;
        }
    }

    public void setHalfAdType(HalfAdType adType) {
        if (adType == null) return;
        this.halfAdType = adType;
    }

    public HalfAdType getHalfAdType() {
        return halfAdType;
    }

    /**
     * 성별 설정
     */
    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public Gender getGender() {
        return gender;
    }

    /**
     * 테스트 모드 여부를 지정합니다.
     *
     * @param isTestMode 테스트때만 true 로 설정하십시요
     */
    public void setTestMode(boolean isTestMode) {
        this.isTestMode = isTestMode;
    }

    public boolean isTestMode() {
        return isTestMode;
    }

    public void setThreadPriority(int priority) {
        threadProirity = priority;
    }

    public int getThreadPriority() {
        return threadProirity;
    }

    public void setInterstitialTimeout(int timeout) {
        // Takes seconds and stores milliseconds, e.g. 5 becomes 5000, which is what
        // getInterstitialTimeout then returns.
        interstitialTimeout = timeout * 1000;
    }

    public int getInterstitialTimeout() {
        return interstitialTimeout;
    }

    public void setHalfTimeout(int timeout) {
        // Also seconds in, milliseconds out: 3 is stored as 3000.
        halfTimeout = timeout * 1000;
    }

    public int getHalfTimeout() {
        return halfTimeout;
    }

    public void setDefaultAdTime(int defaultAdTime) {
        // Stored without conversion, so pass milliseconds here, unlike the timeout setters.
        this.defaultAdTime = defaultAdTime;
    }

    public int getDefaultAdTime() {
        return defaultAdTime;
    }

    public void setRTBVerticalAlign(RTBVerticalAlign align) {
        this.rtbVerticalAlign = align;
    }

    public void setMaxRetryCountInSlot(int count) {
        this.maxRetryCountInSlot = count;
    }

    public int getMaxRetryCountInSlot() {
        return maxRetryCountInSlot;
    }

    public RTBVerticalAlign getRTBVerticalAlign() {
        return this.rtbVerticalAlign;
    }

    /**
     * RTB 광고요청시 GPS 정보를 같이 보낼 지 설정
     *
     * @param useGPS (default false)
     */
    public void setUseRTBGPSInfo(boolean useGPS) {
        useRTBGPSInfo = useGPS;
    }

    /**
     * 팝업형 디스플레이 버튼 텍스트 (SDK default 버튼인 "예"/"아니요" 사용 가능)
     */
    public void setButtonText(String leftBtn, String rightBtn) {
        this.closeAdLeftBtn = leftBtn;
        this.closeAdRightBtn = rightBtn;
    }


    public String getLeftButtonText() {
        // Falls back when the text is null or has length 0, e.g. after setButtonText(null, "").
        if (this.closeAdLeftBtn == null || this.closeAdLeftBtn.length() <= 0)
            return "예";
        return this.closeAdLeftBtn;
    }

    public String getRightButtonText() {
        if (this.closeAdRightBtn == null || this.closeAdRightBtn.length() <= 0)
            return "아니요";

        return this.closeAdRightBtn;
    }

    /**
     * 팝업형 광고 디스플레이 텍스트 (SDK default 텍스트인 "종료하시겠습니까?" 사용 가능)
     */
    public void setDescriptionText(String adText) {
        this.closeAdText = adText;
    }

    public String getDescriptionText() {
        if (this.closeAdText == null || this.closeAdText.length() <= 0)
            return "종료하시겠습니까?";

        return this.closeAdText;
    }

    /**
     * 팝업형 광고 표시시 뒤로가기 키 비활성 여부 (항상 true)
     */
    public boolean getDisableBackKey() {
        // Returns the constant true whatever else has been configured.
        return true;
    }
}
