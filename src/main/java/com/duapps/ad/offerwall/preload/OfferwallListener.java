package com.duapps.ad.offerwall.preload;

/**
 * Told on the main thread how a load of OfferwallAdLoader ended.
 */
public interface OfferwallListener {

    void onAdsLoaded();

    void onLoadFailed();
}
