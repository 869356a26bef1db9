/*
 * Runs the offerwall loader once from the command line. Packages from the installed property are
 * put on the shadow PackageManager, the chosen page is loaded for placement 1, and the available
 * count, hasMore and every taken ad are printed. If remove is set, a cache-result broadcast for
 * that ad id is sent with the parse property as its result. The count is then printed again before
 * the loader is destroyed.
 */
package com.duapps.ad.offerwall.preload;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.duapps.ad.entity.AdData;
import com.duapps.ad.entity.strategy.NativeAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Loads a page of offers as a host app would. Run with
 * mvn -q test -Dtest=OfferwallExample [-Dpage=N] [-Dinstalled=pkg,pkg] [-Dremove=ID [-Dparse=N]]
 * [-Dofferwall.ads=FILE].
 */
@RunWith(RobolectricTestRunner.class)
public class OfferwallExample {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // Sends Log output, including the reporter's and the stats lines, to the console.
        ShadowLog.stream = System.out;
        // An unset property splits to one empty name, which the check skips.
        for (String name : System.getProperty("installed", "").split(",")) {
            if (name.isEmpty())
                continue;
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        OfferwallAdLoader loader = new OfferwallAdLoader(1, app, new OfferwallListener() {
            @Override
            public void onAdsLoaded() {
                System.out.println("onAdsLoaded");
            }

            @Override
            public void onLoadFailed() {
                System.out.println("onLoadFailed");
            }
        });
        loader.loadAds(Integer.parseInt(System.getProperty("page", "1")));
        // Idling delivers the listener callback before the counts are printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("available: " + loader.getAvailableCount() + ", hasMore: " + loader.hasMore());
        for (NativeAd ad : loader.takeAds()) {
            AdData data = (AdData) ad.getRealData();
            System.out.println("ad " + data.id + " " + data.packageName + " type " + data.type);
        }
        String remove = System.getProperty("remove");
        if (remove != null) {
            Intent intent = new Intent("action_notify_preparse_cache_result");
            intent.putExtra("ad_id", Long.parseLong(remove));
            // Parse defaults to 0, which the tests show removes the ad; 1 keeps it.
            intent.putExtra("parse_result_type", Integer.parseInt(System.getProperty("parse", "0")));
            LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("available: " + loader.getAvailableCount());
        }
        loader.destroy();
    }
}
