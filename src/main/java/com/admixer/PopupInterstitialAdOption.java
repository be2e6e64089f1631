package com.admixer;

/**
 * Options of the popup interstitial (AdInfo.InterstitialAdType.Popup), sent to the RTB
 * module. Null texts and colors are left out.
 */
public class PopupInterstitialAdOption {
    public boolean isDisableBackKey;
    public boolean isUseRightButton;
    public String leftButtonText;
    public String leftButtonColor;
    public String rightButtonText;
    public String rightButtonColor;
    public String buttonFrameColor;
}
