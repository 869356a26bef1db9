/*
 * Robolectric tests of OfferwallAdLoader run against the file-backed ad server. Each test writes
 * an offers file and points the offerwall.ads property at it, installs packages on the shadow
 * PackageManager where needed, and then loads a page. Listener results arrive only when the main
 * looper is idled, so idle() follows each load. Cache results come as local broadcasts, which
 * broadcast() sends and then delivers the same way. Counters in the listener record how many loads
 * succeeded or failed.
 */
package com.duapps.ad.offerwall.preload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.duapps.ad.entity.AdData;
import com.duapps.ad.entity.strategy.NativeAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OfferwallAdLoaderTest {

    private Application app;
    /**
     * These are the listener call counts; JUnit makes a new test instance per test, so each test
     * starts at zero.
     */
    private int loaded, failed;

    private final OfferwallListener listener = new OfferwallListener() {
        @Override
        public void onAdsLoaded() {
            loaded++;
        }

        @Override
        public void onLoadFailed() {
            failed++;
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** Writes ads "id:package:type" (an empty package leaves the name out) as the offers file. */
    private void offers(String... ads) throws Exception {
        StringBuilder json = new StringBuilder("[");
        for (String ad : ads) {
            String[] f = ad.split(":");
            // A comma goes in only once the builder holds more than "[". For example,
            // "3:com.example.a:2" becomes {"id":3,"type":2,"packageName":"com.example.a"}, while
            // "2::2" splits to "2","","2" and becomes {"id":2,"type":2}.
            json.append(json.length() > 1 ? "," : "").append("{\"id\":").append(f[0]).append(",\"type\":").append(f[2])
                    .append(f[1].isEmpty() ? "" : ",\"packageName\":\"" + f[1] + "\"").append('}');
        }
        File file = File.createTempFile("offers", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), json.append(']').toString().getBytes("UTF-8"));
        // The property persists across tests in the JVM, so every test that loads writes its own
        // file first.
        System.setProperty("offerwall.ads", file.getPath());
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // An installed package here makes PackageUtils.isInstalled return true for that name.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, which is where the loader's listener calls and
        // broadcast receivers are delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Long> ids(List<NativeAd> ads) {
        List<Long> ids = new ArrayList<Long>();
        for (NativeAd ad : ads)
            ids.add(((AdData) ad.getRealData()).id);
        return ids;
    }

    private void broadcast(long adId, int parseResult) {
        Intent intent = new Intent("action_notify_preparse_cache_result");
        intent.putExtra("ad_id", adId);
        intent.putExtra("parse_result_type", parseResult);
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        idle();
    }

    /** Starts loading a page of an installed app, a nameless ad and ads 3 (type 2) and 4 (type 1). */
    private OfferwallAdLoader loadPage() throws Exception {
        install("com.example.installed");
        offers("1:com.example.installed:2", "2::2", "3:com.example.a:2", "4:com.example.b:1");
        // Uses placement 7 with the loader's default page size, which must fit all four ads for
        // page 1 to hold ads 3 and 4.
        OfferwallAdLoader loader = new OfferwallAdLoader(7, app, listener);
        loader.loadAds(1);
        return loader;
    }

    /**
     * Ad 1 is dropped because its app is installed and ad 2 because it has no package name. loaded
     * stays 0 until the looper runs.
     */
    @Test
    public void loadsAPageWithoutInstalledAppsOrNamelessAds() throws Exception {
        OfferwallAdLoader loader = loadPage();
        assertEquals(0, loaded);
        idle();
        assertEquals(1, loaded);
        assertEquals(2, loader.getAvailableCount());
        assertEquals(List.of(3L, 4L), ids(loader.takeAds()));
    }

    /**
     * With size 2 and five ads, page 2 holds indexes 2 and 3 (ids 3 and 4) and page 3 holds only
     * index 4 (id 5). hasMore holds before any load and turns false only after that last page.
     */
    @Test
    public void pagesTakeTheLoaderSizeAndHasMoreEndsAtTheLastPage() throws Exception {
        offers("1:p.a:1", "2:p.b:1", "3:p.c:1", "4:p.d:1", "5:p.e:1");
        OfferwallAdLoader loader = new OfferwallAdLoader(7, app, listener, 2);
        assertTrue(loader.hasMore());
        loader.loadAds(2);
        idle();
        assertEquals(List.of(3L, 4L), ids(loader.takeAds()));
        assertTrue(loader.hasMore());
        loader.loadAds(3);
        idle();
        assertEquals(List.of(5L), ids(loader.takeAds()));
        assertFalse(loader.hasMore());
    }

    /**
     * A page whose every ad is filtered out counts as a failure rather than an empty load, and so
     * does a file the stub cannot read; onAdsLoaded is never called.
     */
    @Test
    public void nothingToOfferOrAnUnreadableFileFails() throws Exception {
        install("com.example.installed");
        offers("1:com.example.installed:2", "2::2");
        OfferwallAdLoader loader = new OfferwallAdLoader(7, app, listener);
        loader.loadAds(1);
        idle();
        assertEquals(1, failed);
        assertEquals(0, loader.getAvailableCount());

        // Reading this path throws IOException in the stub, which then answers through onFail.
        System.setProperty("offerwall.ads", "/nonexistent/offers.json");
        loader.loadAds(1);
        idle();
        assertEquals(2, failed);
        assertEquals(0, loaded);
    }

    /**
     * Installation is checked again when counting, so installing ad 3's package after the load
     * brings the count from 2 to 1.
     */
    @Test
    public void availableCountLeavesOutAnAppInstalledAfterTheLoad() throws Exception {
        OfferwallAdLoader loader = loadPage();
        idle();
        install("com.example.a");
        assertEquals(1, loader.getAvailableCount());
    }

    @Test
    public void takeAdsReportsTheAdsOfType2() throws Exception {
        OfferwallAdLoader loader = loadPage();
        idle();
        // Clears earlier log lines so only the report from takeAds is counted. Only ad 3 has type
        // 2, and the reporter prefixes each id with a space, giving "report ids: 3".
        ShadowLog.clear();
        assertEquals(List.of(3L, 4L), ids(loader.takeAds()));
        assertEquals(1, ShadowLog.getLogsForTag("AdDataReporter").size());
        assertEquals("report ids: 3", ShadowLog.getLogsForTag("AdDataReporter").get(0).msg);
    }

    /**
     * A parse result of 1 leaves ad 4 in place, while 0 removes it.
     */
    @Test
    public void cacheResultDropsTheMatchingAdUnlessParseResultIs1() throws Exception {
        OfferwallAdLoader loader = loadPage();
        idle();
        broadcast(4, 0x01);
        assertEquals(List.of(3L, 4L), ids(loader.takeAds()));
        broadcast(4, 0);
        assertEquals(List.of(3L), ids(loader.takeAds()));
    }

    /**
     * Calling destroy before idle keeps the posted onAdsLoaded from reaching the listener. Even
     * so, takeAds still yields both ads and the broadcast for ad 3 removes nothing.
     */
    @Test
    public void afterDestroyPostedCallbacksAndBroadcastsDoNothing() throws Exception {
        OfferwallAdLoader loader = loadPage();
        loader.destroy();
        idle();
        assertEquals(0, loaded);
        loader.loadAds(1);
        idle();
        broadcast(3, 0);
        assertEquals(List.of(3L, 4L), ids(loader.takeAds()));
    }
}
