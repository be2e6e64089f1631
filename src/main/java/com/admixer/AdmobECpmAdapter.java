/*
 * Reuses all AdMob adapter behaviour but reports the ADAPTER_ADMOB_ECPM name.
 */
package com.admixer;

public class AdmobECpmAdapter extends AdmobAdapter {
    @Override
    public String getAdapterName() {
        return ADAPTER_ADMOB_ECPM;
    }
}
