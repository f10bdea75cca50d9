package com.obdarel.wearable.smartband2.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.common.CommandProtocol;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.util.BroadcastActions;
import com.obdarel.wearable.standin.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SettingTask pushes the settings on connect and on change, and reads back versions and battery. */
@RunWith(RobolectricTestRunner.class)
public class SettingTaskTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private int broadcasts(String action, int eventId) {
        int n = 0;
        for (Intent intent : TestBand.sentBroadcasts(app)) {
            n += action.equals(intent.getAction())
                    && (eventId < 0 || intent.getIntExtra("extra.sync.event.id", -1) == eventId) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void settingsGoToTheBandOnConnectAndOnChange() {
        StandInBand band = TestBand.connect(app, "SMARTBAND2", "C0:FF:EE:00:00:03");
        assertTrue("the profile is pushed on connect", TestBand.runUntil(app,
                () -> band.received('W', 0x05).size() == 1 && broadcasts(BroadcastActions.ALLOW_SYNC_DATA_ACTION, -1) == 1, 30000));
        assertEquals(1, band.received('W', 0x08).size());
        assertEquals(1, band.received('W', 0x72).size());

        // a screen changes a setting: only that command goes out, and the band's answer is stored
        band.answer('W', 0x08, new byte[] {4, 1, 0});
        band.answerText('W', 0x7a, "HW2");
        String success = BleStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE_SUCCESS;
        int battery = broadcasts(success, 0x08);
        int hardware = broadcasts(success, 0x7a);
        for (CommandProtocol.Command command : new CommandProtocol.Command[] {
                CommandProtocol.Command.GET_BATTERY_LEVEL, CommandProtocol.Command.GET_HW_VERSION}) {
            app.sendBroadcast(new Intent(BleStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE)
                    .putExtra("extra.sync.event.id", command.code));
        }
        WearableSettings settings = WearableSettings.getInstance(app);
        assertTrue(TestBand.runUntil(app, () -> settings.getBatteryLevel() == 4
                && "HW2".equals(settings.getHwVersion()), 10000));
        assertTrue(settings.isBatteryCharging());
        assertTrue(broadcasts(success, 0x08) > battery);
        assertTrue(broadcasts(success, 0x7a) > hardware);
        assertEquals(2, band.received('W', 0x08).size());
        assertEquals(1, band.received('W', 0x05).size());
    }
}
