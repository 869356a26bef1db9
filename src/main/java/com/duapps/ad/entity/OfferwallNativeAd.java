/*
 * Wraps one AdData as a NativeAd whose real data is that same object, so callers can cast
 * getRealData back to AdData.
 */
package com.duapps.ad.entity;

import android.content.Context;

import com.duapps.ad.base.RequestCallback;
import com.duapps.ad.entity.strategy.NativeAd;

/**
 * An offerwall ad made from one AdData.
 */
public class OfferwallNativeAd implements NativeAd {

    private AdData adData;

    /**
     * Only adData is kept; the context, callback and channel go unused.
     */
    public OfferwallNativeAd(Context context, AdData adData, RequestCallback<AdData> callback, String channel) {
        this.adData = adData;
    }

    public AdData getAdData() {
        return adData;
    }

    @Override
    public Object getRealData() {
        return adData;
    }
}
