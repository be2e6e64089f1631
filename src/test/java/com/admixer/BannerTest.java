package com.admixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerTest extends TestEnv {

    AdView banner(Activity activity) {
        AdView view = new AdView(activity);
        view.setAdViewListener(new AdViewListener() {
            public void onReceivedAd(String adapterName, AdView adView) { events.add("received " + adapterName); }
            public void onFailedToReceiveAd(int errorCode, String errorMsg, AdView adView) { events.add("failed " + errorCode); }
            public void onClickedAd(String adapterName, AdView adView) { events.add("clicked " + adapterName); }
        });
        return view;
    }

    @Test
    public void bannerFailsOverToTheSecondAdapter() {
        server.setServerConfig("k1", config(entry("cauly", "") + "," + entry("tad", "tad-code"), "", null));
        Activity activity = showInActivity(null);
        AdView view = banner(activity);
        view.setAdInfo(new AdInfo("k1"), activity);
        ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
        assertTrue(pumpFor("received tad", 10000));
        assertEquals("tad", view.getCurrentAdapterName());
        assertTrue(pump(() -> server.getLogs().size() == 1, 5000));
        assertTrue(server.getLogs().get(0).contains("type=impression&axkey=k1&shape=1&adapter=tad"));
    }
}
