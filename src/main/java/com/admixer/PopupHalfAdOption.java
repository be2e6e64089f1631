package com.admixer;

/**
 * Options of the popup half ad (AdInfo.HalfAdType.Popup), sent to the RTB
 * module. Null texts and colors are left out.
 */
public class PopupHalfAdOption {
    public boolean isDisableBackKey;
    public boolean isUseRightButton;
    public String leftButtonText;
    public String leftButtonColor;
    public String rightButtonText;
    public String rightButtonColor;
    public String buttonFrameColor;
}
