package com.duapps.ad.base;

import android.content.Context;
import android.text.TextUtils;

import com.duapps.ad.entity.AdData;

import java.util.ArrayList;
import java.util.List;

public class AdDataFilter {

    /**
     * Drops the ads that cannot be offered, those with no package name, and keeps the rest in
     * their order.
     */
    public static List<AdData> filter(Context context, List<AdData> ads) {
        List<AdData> result = new ArrayList<AdData>();
        for (AdData ad : ads) {
            if (!TextUtils.isEmpty(ad.packageName))
                result.add(ad);
        }
        return result;
    }
}
