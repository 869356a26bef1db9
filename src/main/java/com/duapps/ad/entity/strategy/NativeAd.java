package com.duapps.ad.entity.strategy;

/**
 * An ad as the app shows it. getRealData gives the data it was made from.
 */
public interface NativeAd {

    Object getRealData();
}
