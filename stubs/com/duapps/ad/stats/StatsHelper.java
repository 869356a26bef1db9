/*
 * Stand-in for the ad server's stats: logs the placement that had no ads.
 */
package com.duapps.ad.stats;

import android.content.Context;

import com.duapps.ad.base.LogHelper;

public class StatsHelper {

    public static void reportNoAds(Context context, int placementId) {
        LogHelper.d("StatsHelper", "no ads, placement:" + placementId);
    }
}
