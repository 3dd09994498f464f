// Stand-in for the legacy AdMob SDK (not served): an ad view that shows no ad. Each request
// tells the listener that no ad arrived, so the view stays hidden.
package com.google.ads;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdView extends LinearLayout implements Ad {
    private AdListener adListener;

    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
        setVisibility(GONE);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Releases the view: a request still under way tells the listener nothing. */
    public void destroy() {
        adListener = null;
    }

    public void loadAd(final AdRequest request) {
        // The SDK fetches an ad; this stub posts NO_FILL instead, so the listener hears only after
        // loadAd returns.
        post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onFailedToReceiveAd(AdView.this, AdRequest.ErrorCode.NO_FILL);
                }
            }
        });
    }
}
