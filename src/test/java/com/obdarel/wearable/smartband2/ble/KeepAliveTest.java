package com.obdarel.wearable.smartband2.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.common.CoreService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** CoreService and DaemonService keep each other alive. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void keepAliveServicesBindEachOtherAndRebindWhenOneIsLost() {
        assertTrue(TestBand.runUntil(app, () -> connections(DaemonService.class.getName() + "$BleServiceConnection") == 1
                && connections(CoreService.class.getName() + "$CoreBleConnection") == 1, 5000));
        assertEquals(1, connections(DaemonService.class.getName() + "$CloudServiceConnection"));
        ServiceConnection daemonToCore = bound(DaemonService.class.getName() + "$BleServiceConnection");
        ServiceConnection coreToDaemon = bound(CoreService.class.getName() + "$CoreBleConnection");
        // the system reports each lost service to its clients
        daemonToCore.onServiceDisconnected(new ComponentName(app, CoreService.class));
        coreToDaemon.onServiceDisconnected(new ComponentName(app, DaemonService.class));
        assertTrue(TestBand.runUntil(app, () -> bound(DaemonService.class.getName() + "$BleServiceConnection") != daemonToCore
                && bound(CoreService.class.getName() + "$CoreBleConnection") != coreToDaemon, 5000));
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(daemonToCore));
    }

    private int connections(String cls) {
        int n = 0;
        for (ServiceConnection c : shadowOf(app).getBoundServiceConnections()) {
            n += c.getClass().getName().equals(cls) ? 1 : 0;
        }
        return n;
    }

    private ServiceConnection bound(String cls) {
        ServiceConnection last = null;
        for (ServiceConnection c : shadowOf(app).getBoundServiceConnections()) {
            last = c.getClass().getName().equals(cls) ? c : last;
        }
        return last;
    }
}
