package com.obdarel.wearable.smartband2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.common.CoreService;
import com.obdarel.wearable.smartband2.ble.DaemonService;
import com.obdarel.wearable.smartband2.cloud.CloudService;
import com.obdarel.wearable.smartband2.preference.CloudLoginPrefs;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.ui.activities.WelcomeActivity;
import com.obdarel.wearable.smartband2.ui.activities.WelcomeSmartbandActivity;
import com.obdarel.wearable.smartband2.util.VersionUtil;
import com.obdarel.wearable.ui.activitys.MoveActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.security.Permission;
import java.time.Duration;

/** The app's start: splash routing, the services and their restart on boot, crashes. */
@RunWith(com.obdarel.wearable.HttpClientTestRunner.class)
public class AppStartTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private String routeFromSplash() {
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void splashSendsANewUserToTheWelcomeAndAReturningOneToMove() {
        assertEquals(WelcomeSmartbandActivity.class.getName(), routeFromSplash());
        // a user who has filled in the profile and has seen the home screen once
        CloudLoginPrefs prefs = CloudLoginPrefs.getInstance(app);
        prefs.setProfileNameFlag(true);
        prefs.setProfileGenderFlag(true);
        prefs.setProfileAgeFlag(true);
        prefs.setProfileHeightFlag(true);
        prefs.setProfileWeightFlag(true);
        WearableSettings.getInstance(app).setGif(false);
        assertEquals(MoveActivity.class.getName(), routeFromSplash());
    }

    @Test
    public void servicesStartWithTheAppAndAgainOnBoot() {
        TestBand.runUntil(app, () -> TestBand.service(DaemonService.class) != null, 3000);
        assertNotNull(TestBand.service(CoreService.class));
        assertNotNull(TestBand.service(CloudService.class));
        assertNotNull("CoreService binds its keep-alive", TestBand.service(DaemonService.class));

        // after a reboot nothing runs until the boot broadcast reaches the manifest's receiver
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent core = null;
        boolean cloud = false;
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            String name = started.getComponent().getClassName();
            core = name.equals(CoreService.class.getName()) ? started : core;
            cloud |= name.equals(CloudService.class.getName());
        }
        assertNotNull(core);
        assertEquals("boot is reason 1", 1, core.getIntExtra("reason", -1));
        assertTrue(cloud);
    }

    @Test
    public void aCrashIsWrittenUnderCrashAndCounted() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String version = VersionUtil.getApkVersionName(app);
        int before = CrashHandler.getApkCrashTimes(version);
        SecurityManager previous = System.getSecurityManager();
        // the handler ends the process; here that exit is refused so the test can look
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit refused");
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("test crash");
            });
            thread.start();
            thread.join(10000);
        } finally {
            System.setSecurityManager(previous);
        }
        File[] reports = new File(WearableApplication.getStoragePath(), "crash").listFiles();
        assertEquals(1, reports.length);
        assertTrue(new String(java.nio.file.Files.readAllBytes(reports[0].toPath()))
                .contains("IllegalStateException: test crash"));
        assertEquals(before + 1, CrashHandler.getApkCrashTimes(version));
    }
}
