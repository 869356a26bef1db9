/*
 * Loads one page of offerwall ads and keeps them as OfferwallNativeAd objects for a caller to
 * take. loadAds starts a request through AdRequestManager. loadCallback drops ads whose package is
 * already installed, passes the rest through AdDataFilter, fills nativeAds and tells the listener
 * on the main thread. A local broadcast receiver registered in the constructor removes an ad when
 * its cache-result broadcast carries a result other than 0x01. Every read or change of nativeAds
 * locks on the list itself, because the callback, the receiver and callers all reach it.
 */
package com.duapps.ad.offerwall.preload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.duapps.ad.base.AdDataFilter;
import com.duapps.ad.base.AdDataReporter;
import com.duapps.ad.base.AdRequestManager;
import com.duapps.ad.base.LogHelper;
import com.duapps.ad.base.RequestCallback;
import com.duapps.ad.entity.AdData;
import com.duapps.ad.entity.AdModel;
import com.duapps.ad.entity.OfferwallNativeAd;
import com.duapps.ad.entity.strategy.NativeAd;
import com.duapps.ad.internal.utils.PackageUtils;
import com.duapps.ad.stats.StatsHelper;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OfferwallAdLoader {

    /**
     * Bound to the main looper, so both listener callbacks run on the main thread whatever thread
     * delivers loadCallback.
     */
    private Handler handler;
    private Context context;

    private int placementId;
    /**
     * Number of ads asked for per request; the three-argument constructor passes 20.
     */
    private int size;

    private boolean loaded;
    private boolean loading;

    private List<NativeAd> nativeAds = new ArrayList<NativeAd>();
    /**
     * Set to null by destroy; each posted runnable checks it again when it runs, so a notification
     * queued before destroy is dropped.
     */
    private OfferwallListener listener;
    /**
     * Last model accepted by onSuccess; hasMore reads its paging fields and reports more pages
     * while it is still null.
     */
    private AdModel adModel;


    public OfferwallAdLoader(int placementId, Context ctx, OfferwallListener listener, int size) {
        this.placementId = placementId;
        this.size = size;
        this.context =ctx;
        this.listener = listener;
        handler = new Handler(Looper.getMainLooper());
        // Each construction registers, so every loader stays registered with the
        // LocalBroadcastManager until destroy is called.
        registerCacheResultReceiver();
    }

    public OfferwallAdLoader(int placementId,Context ctx,OfferwallListener listener) {
        this(placementId, ctx, listener, 20);
    }

    /**
     * The list and loaded flag are reset before the request, so counts read before the callback
     * arrives see no ads. The request asks for the size given to the constructor.
     */
    public void loadAds(final int page) {
        loaded = false;
        synchronized (nativeAds) {
            nativeAds.clear();
        }
        AdRequestManager.getInstance( context.getApplicationContext()).requestOfferwallAds(placementId,page, loadCallback,size);
    }

    RequestCallback<AdModel> loadCallback = new RequestCallback<AdModel>() {

        @Override
        public void onStart() {
            loading = true;
        }

        @Override
        public void onSuccess(int code, AdModel model) {
            loaded = true;
            loading = false;
            // loaded is set even when the response is ignored here. Only HTTP_OK with a
            // non-null model replaces adModel and the list.
            if (code != HttpURLConnection.HTTP_OK || model == null) {
                return;
            }
            adModel =model;

            // Ads for installed packages are removed first, and AdDataFilter.filter then decides
            // what remains of the rest.
            List<AdData> allData = AdDataFilter.filter(context,filterNotInstalled(model.ads));
            synchronized (nativeAds) {
                // When nothing survives, the no-ads report is sent and the listener hears a
                // failure; the list is not touched, so it keeps what loadAds left in it.
                if (allData.size() <= 0){
                    StatsHelper.reportNoAds(context,placementId);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener!=null)
                            listener.onLoadFailed();
                        }
                    });
                    return;
                }
                // Cleared again under the lock so the list holds exactly this response's ads, one
                // wrapper per AdData.
                nativeAds.clear();
                for (AdData ad : allData) {
                    nativeAds.add(new OfferwallNativeAd(context, ad,null, "offerwall"));
                }
            }
            // Posted after the lock is released; the log line calls getAvailableCount, which takes
            // the lock again on the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener!=null) {
                        LogHelper.d("DownloadAdsManager2", "Download ads poll data... , size:" + getAvailableCount());
                        listener.onAdsLoaded();
                    }
                }
            });

        }

        @Override
        public void onFail(int code, String message) {
            // loaded stays false here, so a failed request shows only as loading ending.
            loading = false;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener!=null)
                        listener.onLoadFailed();
                }
            });
        }
    };

    private List<AdData> filterNotInstalled(List<AdData> allList){

        List<AdData> newDataList = new ArrayList<AdData>();
        for(AdData item:allList){
            if(!PackageUtils.isInstalled(context,item.packageName))
                newDataList.add(item);
        }
        return newDataList;
    }

    /**
     * Counts against the install state at the moment of the call, not the list size: after the
     * user installs a listed app the count drops while the list is unchanged. The cast holds
     * because onSuccess is the only place that adds to the list.
     */
    public int getAvailableCount(){
        synchronized (nativeAds) {
            int count = 0;
            for (NativeAd ad : nativeAds) {
                String packageName = ((OfferwallNativeAd) ad).getAdData().packageName;
                if (!PackageUtils.isInstalled(context, packageName))
                    count++;
            }
            return count;
        }
    }

    public boolean isLoading(){
        return loading;
    }


    /**
     * Returns a new list of the stored ads whose real data is non-null, without removing them, so
     * a second call returns and reports the same ads again. Ads of type 0x02 go to AdDataReporter
     * together in one call.
     */
    public List<NativeAd> takeAds(){
        List<NativeAd> ads = new ArrayList<NativeAd>();
        synchronized (nativeAds) {
            List<AdData> reportList = new ArrayList<AdData>();
            for (NativeAd ad : nativeAds) {
                AdData adData = (AdData) ad.getRealData();
                if (adData != null && adData.type == 0x02) {
                   reportList.add(adData);
                }
                if (adData!= null) {
                    ads.add(ad);
                }
            }
            if (reportList.size() > 0) {
                AdDataReporter.getInstance(context).report(reportList);
            }
            return ads;

        }
    }

    /**
     * Uses ceiling division, with a total at or below zero treated as 1 and a pageSize of 0
     * treated as 1. Example: total 45 and pageSize 20 give pages 2 and remainder 5, so checkLimit
     * is 3 and hasMore stays true while pageIndex + 1 is at most 3.
     */
    public boolean hasMore(){
        boolean hasMore = true;
        if (adModel != null){
            int total = (adModel.total <= 0 ? 1 : adModel.total);
            int pageSize = (adModel.pageSize == 0 ? 1 : adModel.pageSize);
            int pages = total / pageSize;
            int checkLimit = total % pageSize == 0 ?  pages  :  pages+1;

            hasMore = adModel.pageIndex + 1 <= checkLimit;
        }

        return hasMore;
    }

    private BroadcastReceiver cacheResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_notify_preparse_cache_result".equals(intent.getAction())) {
                // Missing extras default to id -1 and result 0, so a broadcast without a result
                // removes every ad whose id matches.
                long adId = intent.getLongExtra("ad_id",-1);
                int parseResult = intent.getIntExtra("parse_result_type",0);
                synchronized (nativeAds) {
                    if (nativeAds != null && nativeAds.size() > 0) {
                        Iterator<NativeAd> iterator = nativeAds.iterator();
                        while (iterator.hasNext()) {
                            NativeAd ad = iterator.next();
                            // Removal goes through the iterator so the list can shrink inside the
                            // loop without a ConcurrentModificationException; every ad with the
                            // matching id is checked, not only the first.
                            if (((AdData) ad.getRealData()).id == adId) {
                                if (parseResult != 0x01) {
                                    iterator.remove();
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    private void registerCacheResultReceiver(){
        // Any exception while registering is swallowed, and the loader then gets no cache-result
        // updates.
        try {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
            IntentFilter filter = new IntentFilter("action_notify_preparse_cache_result");
            lbm.registerReceiver(cacheResultReceiver, filter);
        }catch (Exception e){}
    }

    private void unregisterCacheResultReceiver(){
        try {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
            lbm.unregisterReceiver(cacheResultReceiver);
        }catch (Exception e){
        }
    }

    public void destroy(){
        // The listener is cleared first so runnables already posted to the handler find it null
        // and skip their notification.
        listener = null;
        synchronized (nativeAds) {
            nativeAds.clear();
        }
        unregisterCacheResultReceiver();
    }


}
