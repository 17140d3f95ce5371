/*
 * Robolectric tests of MainActivity run through the JsSide rule, which launches the activity under
 * the real application and hands out the AppUtils module. They cover the splash video and when it
 * is hidden, the wake lock across lifecycle steps, the back key, the storage-permission round trip
 * through the settings screen, and app exit. Time moves only when the tests advance the main
 * looper.
 */
package com.torrerio.tocmobile;

import static com.torrerio.tocmobile.JsSide.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;

import androidx.lifecycle.Lifecycle;

import com.torrerio.tocmobile.rnutils.AppUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final JsSide js = new JsSide();

    /**
     * The splash dialog is showing at launch with its video started. It is still up after 4.9 s of
     * looper time and gone after 5.1 s, so it is hidden somewhere in that window.
     */
    @Test
    public void launchShowsTheSplashVideoThenHidesItAfterFiveSeconds() {
        assertTrue(js.activity.getApplication() instanceof MainApplication);
        assertEquals(Lifecycle.State.RESUMED, js.activity.getLifecycle().getCurrentState());
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        ShadowVideoView video = shadowOf((CustomVideoView) splash.findViewById(R.id.video_view));
        assertTrue(video.getVideoURIString().endsWith("/" + R.raw.splash));
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // Robolectric's main looper does not run delayed tasks until it is advanced, which lets
        // the test step time in exact amounts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(splash.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(splash.isShowing());
    }

    /**
     * The lock is held once setup reaches resumed and is released by pause and stop. After restart
     * and resume a held lock is back, and destroy releases it.
     */
    @Test
    public void wakeLockIsHeldOnlyWhileResumedAndReleasedOnDestroy() {
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        js.controller.pause().stop();
        assertFalse(lock.isHeld());
        js.controller.restart().resume();
        // The lock is fetched again because resuming may acquire a new lock object.
        lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        js.controller.pause().stop().destroy();
        assertFalse(lock.isHeld());
    }

    /**
     * Back sends the task to the background instead of finishing the activity.
     */
    @Test
    public void backMovesTheTaskBackInsteadOfFinishing() {
        js.activity.onBackPressed();
        assertTrue(shadowOf(js.activity).isTaskMovedToBack());
        assertFalse(js.activity.isFinishing());
    }

    /**
     * With the all-files app op set to ignored, the check resolves false. The request then opens
     * the all-files settings screen for a result and leaves its promise pending. Once the op is
     * allowed, the activity result with REQUEST_CODE resolves it true. A request made while the op
     * is allowed resolves true at once.
     */
    @Test
    public void storagePermissionRequestIsAnsweredByActivityResult1234() throws Exception {
        AppUtils appUtils = js.module("AppUtils");
        // This registers an external storage directory before any storage checks run.
        ShadowEnvironment.addExternalDir("sdcard");
        AppOpsManager appOps = (AppOpsManager) js.activity.getSystemService(Context.APP_OPS_SERVICE);
        int uid = js.activity.getApplicationInfo().uid;
        String app = js.activity.getPackageName();
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, app, AppOpsManager.MODE_IGNORED);
        assertEquals(false, call(appUtils::checkStoragePermissionR));

        JsSide.Result requested = new JsSide.Result();
        appUtils.requestStoragePermissionR(requested.promise);
        Intent settings = shadowOf(js.activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        // The promise stays open until onActivityResult arrives.
        assertFalse(requested.isDone());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, app, AppOpsManager.MODE_ALLOWED);
        // Result code 0 is RESULT_CANCELED, yet the promise resolves true, so the answer comes
        // from the app-op mode, not from the result code.
        js.activity.onActivityResult(AppUtils.REQUEST_CODE, 0, null);
        assertEquals(true, requested.get());
        assertEquals(true, call(appUtils::requestStoragePermissionR));
        // When access is already allowed, no settings screen is started.
        assertNull(shadowOf(js.activity).getNextStartedActivityForResult());
    }

    /**
     * exitApp resolves true, leaves the activity finishing and kills the process, as ShadowProcess
     * records.
     */
    @Test
    public void exitAppFinishesTheActivitiesAndEndsTheProcess() throws Exception {
        AppUtils appUtils = js.module("AppUtils");
        assertEquals(true, call(appUtils::exitApp));
        assertTrue(js.activity.isFinishing());
        assertTrue(org.robolectric.shadows.ShadowProcess.wasKilled(Process.myPid()));
    }
}
