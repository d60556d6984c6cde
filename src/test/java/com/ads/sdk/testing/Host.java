package com.ads.sdk.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.ads.sdk.SdkManager;
import com.ads.sdk.ads.Mediation;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Starts the game as a host would, and lets time pass: background loads finish and the paused main
 * looper runs what the SDK and the stand-ins posted.
 */
public final class Host {
    public static final int BUILD_NUMBER = 42;

    private Host() {
    }

    /** Creates the game's Activity for a listed app, with its PackageInfo registered. */
    public static GameActivity activity(String packageName) {
        GameActivity.gamePackageName = packageName;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.setLongVersionCode(BUILD_NUMBER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(packageInfo);
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    /** SdkManager.initialiseManager, then the loads it starts. */
    public static GameActivity startSdk(String packageName) {
        GameActivity activity = activity(packageName);
        SdkManager.getInstance().initialiseManager(activity, activity);
        settle();
        return activity;
    }

    /** The game's start: the SDK, then mediation, until the networks have loaded their ads. */
    public static GameActivity startGame(String packageName) throws Exception {
        GameActivity activity = startSdk(packageName);
        Mediation.getInstance().initialiseMediationSDK(activity, activity, new JSONObject().put("test_mode", false));
        waitFor(() -> activity.calls.contains("onSdkInitialised"));
        settle();
        return activity;
    }

    /** Mediation.initialiseMediationSDK for a game started with startSdk, until the networks have loaded. */
    public static void startMediation(GameActivity activity) throws Exception {
        Mediation.getInstance().initialiseMediationSDK(activity, activity, new JSONObject().put("test_mode", false));
        waitFor(() -> activity.calls.contains("onSdkInitialised"));
        settle();
    }

    /** Background file loads finish, then the main looper runs what is due now. */
    public static void settle() {
        for (int i = 0; i < 3; i++) {
            ForkJoinPool.commonPool().awaitQuiescence(5, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the main looper's clock run forward, running what falls due. */
    public static void advance(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        settle();
    }

    /** Waits (for network answers and the SDK's worker threads) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("condition not met in time");
            settle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Forgets a singleton, as a new launch would: the next getInstance() builds a fresh one. */
    public static void forget(Class<?> type, String field) throws Exception {
        Field instance = type.getDeclaredField(field);
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Keeps every worker of the common pool busy, as a slow device would: the SDK's background
     * loads and saves wait in the pool's queue until resumePool.
     */
    public static Semaphore pausePool() throws InterruptedException {
        int workers = ForkJoinPool.commonPool().getParallelism();
        Semaphore gate = new Semaphore(0);
        CountDownLatch busy = new CountDownLatch(workers);
        for (int i = 0; i < workers; i++) {
            ForkJoinPool.commonPool().execute(() -> {
                busy.countDown();
                gate.acquireUninterruptibly();
            });
        }
        busy.await(10, TimeUnit.SECONDS);
        return gate;
    }

    /** One worker first runs what waited, one task after another in the order queued; then all go on. */
    public static void resumePool(Semaphore gate) throws InterruptedException {
        gate.release();
        while (ForkJoinPool.commonPool().getQueuedSubmissionCount() > 0) Thread.sleep(10);
        gate.release(ForkJoinPool.commonPool().getParallelism());
        settle();
    }

    /** The SDK's own folder, where FileOperations keeps its files. */
    public static File sdkFile(String name) {
        File directory = new File(RuntimeEnvironment.getApplication().getFilesDir().getParent(), "adsSDK");
        directory.mkdirs();
        return new File(directory, name);
    }

    public static String readSdkFile(String name) throws Exception {
        File file = sdkFile(name);
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    public static void writeSdkFile(String name, String content) throws Exception {
        Files.write(sdkFile(name).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }
}
