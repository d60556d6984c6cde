/*
 * Plays one scripted session in the order the game would: it starts BackendStandIn and gives it a
 * runtime config and an experiment config for "qtonz"/1001, installs the game package, then starts
 * ExampleGameActivity. It waits until the experiments file has been requested and then calls the
 * banner, level, purchase, interstitial, rewarded, app-open and GDPR APIs, with a short run()
 * after each so posted work can finish. Finally it prints the Adjust events, the ad revenues and
 * the backend tracking entries that were recorded.
 */
package com.ads.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustStandIn;
import com.ads.sdk.ads.Mediation;
import com.ads.sdk.iap.IapBridge;
import com.ads.sdk.puzzleLevel.PuzzleLevelBridge;
import com.ads.sdk.supplemental.experiment.ExperimentManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.backend.BackendStandIn;

/**
 * The example run (mvn -B -q -Pexample test): Robolectric stands for the device and
 * ExampleGameActivity for the game. It plays one session as the game would and prints what came
 * back. The ad networks, Adjust and the backend are stand-ins (stubs/).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGameRun {
    /**
     * The same value goes into the runtime switch's "builds" list and into the installed version
     * code, so the installed build is a listed one; the tests show that a listed build turns
     * ironSource on.
     */
    private static final int BuildNumber = 7;

    @Test
    public void playOneSession() throws Exception {
        BackendStandIn backend = BackendStandIn.start();
        backend.putRuntimeConfig("qtonz", 1001, new JSONObject()
                .put("aro_events", new JSONObject().put("et1", "event1_rev1@2_1_1").put("et2", "event2_rev1@1_1").put("et3", "event3_rev1@30"))
                .put("admon_is_mediation_switch", new JSONObject().put("builds", "" + BuildNumber)).toString());
        backend.putExperimentConfig("qtonz", 1001, new JSONObject()
                .put("big_break_ad", new JSONObject().put("ev", "1").put("ts", "1").put("off_cv", "").put("info", "50_50")).toString());

        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = ExampleGameActivity.GamePackage;
        packageInfo.setLongVersionCode(BuildNumber);
        // Registers the package with Robolectric's PackageManager, so a lookup of GamePackage
        // returns version code 7.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(packageInfo);

        step("The game starts (SdkManager.initialiseManager, Mediation.initialiseMediationSDK)");
        // setup() drives the activity through create, start and resume, so onCreate initialises
        // the SDK and mediation before run() lets posted work execute.
        ActivityController<ExampleGameActivity> game = Robolectric.buildActivity(ExampleGameActivity.class).setup();
        run(2000);
        step("The SDK's 10 s ticker fetches the runtime config and the experiments");
        long deadline = System.currentTimeMillis() + 20_000;
        // Polls on the wall clock for at most 20 s. If the deadline passes first, the loop exits
        // anyway and the run goes on with whatever variant has been chosen by then.
        while (backend.requestCount("/misc_web_server/experiments/prod/0/qtonz/1001/config.json") == 0 && System.currentTimeMillis() < deadline) {
            run(200);
        }
        // Seeing the request does not mean the response has been applied, so the looper gets one
        // more second before the variant is read.
        run(1000);
        System.out.println("  big_break_ad variant: " + ExperimentManager.getInstance().getChosenVariant("big_break_ad"));

        Mediation mediation = Mediation.getInstance();
        step("showBannerAd: " + mediation.showBannerAd());
        run(500);
        step("A level: start, power-up, complete");
        PuzzleLevelBridge.getInstance().onLevelStart(1);
        PuzzleLevelBridge.getInstance().onPowerUpUsed("power_up_1");
        PuzzleLevelBridge.getInstance().onLevelComplete(1, 42);
        step("A purchase of 1.99 USD");
        IapBridge.getInstance().updateIapInDollarsData(1.99, "USD");
        // Java evaluates the concatenation left to right, so availability is read before
        // showInterstitialAd() consumes the ad; 151 and 153 rely on the same order.
        step("Interstitial available: " + mediation.isInterstitialAdAvailable() + ", shown: " + mediation.showInterstitialAd());
        run(500);
        step("Rewarded video available: " + mediation.isRewardedVideoAdAvailable() + ", shown: " + mediation.showRewardedVideoAd());
        run(500);
        step("App open ad available: " + mediation.isAppOpenAdAvailable() + ", shown: " + mediation.showAppOpenAd());
        run(500);
        step("Should show the GDPR dialog: " + mediation.shouldShowGDPRConsentDialog() + "; showing it");
        mediation.showGDPRConsentDialog();
        run(500);
        step("The game is paused and resumed");
        // pause() followed by resume() calls the activity's onPause and onResume, which forward to
        // Mediation.
        game.pause().resume();
        run(1000);

        step("Adjust events the stand-in received");
        for (AdjustEvent event : AdjustStandIn.events()) {
            // Only events that carry a currency print a revenue amount; the others print just
            // their token and partner parameters.
            System.out.println("  " + event.getToken() + (event.getCurrency() != null ? " " + event.getRevenue() + " " + event.getCurrency() : "") + " " + event.getPartnerParameters());
        }
        for (AdjustAdRevenue revenue : AdjustStandIn.adRevenues()) {
            System.out.println("  ad revenue " + revenue.getSource() + " " + revenue.getRevenue() + " " + revenue.getAdRevenueUnit() + " " + revenue.getAdRevenuePlacement());
        }
        step("Tracking entries the backend received");
        for (String entry : backend.trackedEntries()) {
            System.out.println("  " + entry);
        }
        // Stops the backend once all of its data has been printed.
        backend.stop();
    }

    private static void step(String text) {
        System.out.println("* " + text);
    }

    /** Lets the session run for a while: the main looper runs what the SDK and networks posted. */
    private static void run(long millis) throws InterruptedException {
        // Uses the wall clock, not Robolectric's clock: each pass runs whatever the main looper
        // has due, then sleeps 20 ms so work on other threads can post results. Because the loop
        // is a do-while, even run(0) idles once.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }
}
