/*
 * Checks the path for a band that refuses to bind. The band answers 'V' 0x01 with 1, the core
 * service is started and run, and a connect command carrying command 2 and the band's address is
 * broadcast while the bind screen is open. The test waits until the bind screen finishes. It then
 * expects the connect screen to be the next activity started, exactly one 'V' 0x01 at the band,
 * and no address kept by the Tracker.
 */
package com.obdarel.wearable.smartband2.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.common.CoreService;
import com.obdarel.wearable.smartband2.tracker.Tracker;
import com.obdarel.wearable.smartband2.ui.activities.device.AddDeviceGuidActivity_bind;
import com.obdarel.wearable.smartband2.ui.activities.device.AddDeviceGuidActivity_connect;
import com.obdarel.wearable.standin.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A band that refuses to bind sends the user back to the scan screen (one case per class: each needs a fresh process). */
@RunWith(RobolectricTestRunner.class)
public class RefusedBindTest {

    private static final String ADDRESS = "C0:FF:EE:00:00:04";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aRefusedBindSendsTheUserBackToTheScan() {
        // The band is only installed here, not connected through TestBand, so the app starts
        // without a link; the connection is asked for by the broadcast below.
        StandInBand band = StandInBand.install("SMARTBAND2", ADDRESS);
        band.answer('V', 0x01, new byte[] {1});
        // what the scan screen does for a tapped band that must be bound (its status 10)
        CoreService.startSTService(app);
        // The started service is run before the bind screen is built and the command is sent, so
        // the service is up when the command arrives.
        TestBand.runServices(app);
        Activity bind = Robolectric.buildActivity(AddDeviceGuidActivity_bind.class).setup().get();
        // The two extras carry the command code and the target address. The bind screen finishing
        // is what the next line waits for as the sign that the refusal came back.
        app.sendBroadcast(new Intent(BleStateManager.ACTION_BLE_CONNECT_COMMAND)
                .putExtra("extra.connect.command", 2).putExtra("extra.connect.command.device.address", ADDRESS));
        assertTrue(TestBand.runUntil(app, bind::isFinishing, 30000));
        assertEquals(AddDeviceGuidActivity_connect.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Exactly one 'V' 0x01 must reach the band, so the test also fails if the refusal leads to
        // another bind request.
        assertEquals(1, band.received('V', 0x01).size());
        assertFalse(Tracker.hasAddress(app));
    }
}
