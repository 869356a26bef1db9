/*
 * Stand-in for the ad server's report of offered ads: logs the reported ads' ids.
 */
package com.duapps.ad.base;

import android.content.Context;

import com.duapps.ad.entity.AdData;

import java.util.List;

public class AdDataReporter {

    private static AdDataReporter instance;

    public static synchronized AdDataReporter getInstance(Context context) {
        if (instance == null)
            instance = new AdDataReporter();
        return instance;
    }

    public void report(List<AdData> ads) {
        StringBuilder ids = new StringBuilder();
        for (AdData ad : ads)
            ids.append(' ').append(ad.id);
        LogHelper.d("AdDataReporter", "report ids:" + ids);
    }
}
