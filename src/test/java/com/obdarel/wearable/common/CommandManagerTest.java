package com.obdarel.wearable.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.standin.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A command sent in CoreService's process and through its binder; replies reach the listeners. */
@RunWith(RobolectricTestRunner.class)
public class CommandManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<byte[]> replies = new CopyOnWriteArrayList<byte[]>();
    private final List<Integer> results = new CopyOnWriteArrayList<Integer>();
    private volatile RemoteService remote;

    @Test
    public void aCommandFromTheAppAndFromABoundClientGetsTheBandsReply() throws Exception {
        StandInBand band = TestBand.connect(app, "SMARTBAND2", "C0:FF:EE:00:00:02");
        // the settings pushed on connect go first (the profile follows the battery read)
        assertTrue(TestBand.runUntil(app, () -> band.received('W', 0x05).size() == 1, 10000));
        band.awaitIdle();
        band.answer('W', 0x08, new byte[] {2});
        CommandProtocol.Command.GET_BATTERY_LEVEL.registerCallback((stamp, flags, data) -> replies.add(data));

        CommandManager.getInstance().sendCommand(CommandProtocol.Command.GET_BATTERY_LEVEL, null,
                new CommandManager.ResultCallback() {
                    @Override
                    public void onResult(long sid) {
                        results.add(0);
                    }

                    @Override
                    public void onResultCode(long sid, int code) {
                        results.add(code);
                    }
                });
        assertTrue(TestBand.runUntil(app, () -> replies.size() == 1 && results.size() == 1, 10000));
        assertArrayEquals(new byte[] {2}, replies.get(0));
        assertEquals(Integer.valueOf(0), results.get(0));

        // another client binds CoreService and sends through RemoteService.transmit
        final List<int[]> statuses = new CopyOnWriteArrayList<int[]>();
        app.bindService(new Intent(app, CoreService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                remote = RemoteService.RemoteServiceStub.asInterface(binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        assertTrue(TestBand.runUntil(app, () -> remote != null, 2000));
        remote.registerCallback(new RemoteServiceCallback.RemoteServiceCallbackStub() {
            @Override
            public void onStatusChanged(int token, int sid, int result) {
                statuses.add(new int[] {token, result});
            }

            @Override
            public void onDataReceived(int action, int sid, byte[] data) {
            }
        });
        int token = remote.transmit(CommandProtocol.Command.GET_BATTERY_LEVEL.ordinal(), null);
        assertTrue(TestBand.runUntil(app, () -> replies.size() == 2 && statuses.size() == 1, 10000));
        assertEquals(3, band.received('W', 0x08).size());
        assertEquals(token, statuses.get(0)[0]);
        assertEquals(0, statuses.get(0)[1]);
    }
}
