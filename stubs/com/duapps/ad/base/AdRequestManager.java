/*
 * Stand-in for the ad server: serves offerwall pages from a local offers file, a JSON array of ads
 * (id, packageName, type) at the path in the system property offerwall.ads, by default
 * stubs/offerwall.json.
 */
package com.duapps.ad.base;

import android.content.Context;

import com.duapps.ad.entity.AdData;
import com.duapps.ad.entity.AdModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

public class AdRequestManager {

    private static AdRequestManager instance;

    public static synchronized AdRequestManager getInstance(Context context) {
        if (instance == null)
            instance = new AdRequestManager();
        return instance;
    }

    /**
     * Page p, counted from 1, holds the ads at indexes (p-1)*size to p*size-1 of the file.
     */
    public void requestOfferwallAds(int placementId, int page, RequestCallback<AdModel> callback, int size) {
        callback.onStart();
        AdModel model = new AdModel();
        try {
            String path = System.getProperty("offerwall.ads", "stubs/offerwall.json");
            JSONArray array = new JSONArray(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            model.ads = new ArrayList<AdData>();
            for (int i = (page - 1) * size; i < Math.min(page * size, array.length()); i++) {
                JSONObject item = array.getJSONObject(i);
                AdData ad = new AdData();
                ad.id = item.getLong("id");
                ad.packageName = item.optString("packageName", null);
                ad.type = item.optInt("type");
                model.ads.add(ad);
            }
            model.total = array.length();
        } catch (IOException | JSONException e) {
            callback.onFail(HttpURLConnection.HTTP_INTERNAL_ERROR, e.toString());
            return;
        }
        model.pageSize = size;
        model.pageIndex = page;
        callback.onSuccess(HttpURLConnection.HTTP_OK, model);
    }
}
