package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the ad library's banner view. There is no ad network here, so every load fails:
 * the listener is told so on the main thread, with the network error code.
 */
public class AdView extends View {
    /** The ad library's code for a request that failed for want of a network. */
    private static final int ERROR_CODE_NETWORK_ERROR = 2;
    private AdListener listener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdListener getAdListener() {
        return listener;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        final AdListener target = listener;
        if (target != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    target.onAdFailedToLoad(ERROR_CODE_NETWORK_ERROR);
                }
            });
        }
    }
}
