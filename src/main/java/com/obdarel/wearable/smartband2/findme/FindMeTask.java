/*
 * Wires band commands to phone-side actions: when the task is created it stores its context and
 * registers one listener for each of four commands. A find-me start opens the notice screen, a
 * find-me cancel and a find-my-watch result each send a broadcast, and an SOS command calls the
 * emergency contact. The listeners are inner classes, so they all read the task's shared context
 * field and do nothing while it is null.
 */
package com.obdarel.wearable.smartband2.findme;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obdarel.wearable.common.CommandProtocol;
import com.obdarel.wearable.common.Task;
import com.obdarel.wearable.smartband2.ui.activities.PopFindMeNoticeActivity;
import com.obdarel.wearable.smartband2.ui.activities.gowatch.FindMyWatchActivity;

/**
 * Connects band commands to UI actions; the four command callbacks are registered once in
 * onCreate.
 */
public class FindMeTask extends Task {
    @Override
    public void onCreate(Context ctx) {
        super.onCreate(ctx);
        // The context is stored before registering, so the listeners already have it when the
        // first command arrives.
        context = ctx;

        CommandProtocol.Command.SEND_FINE_ME_START.registerCallback(new FindMeRingCallback());
        CommandProtocol.Command.SEND_FINE_ME_CANCEL.registerCallback(new FindMeCancelCallback());
        CommandProtocol.Command.SEND_SOS_CALL_START.registerCallback(new SosCallCallback());
        CommandProtocol.Command.SEND_FINE_MY_WATCH_RESULT.registerCallback(new FindMyWatchCallback());
    }

    @Override
    public void run() {
        update();
    }


    private void showFindMeNotice() {
        if (context != null) {
            Intent intent = new Intent(context,PopFindMeNoticeActivity.class);
            // NEW_TASK is required to start an activity from a context that is not itself an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    private void sendCancelBroadcast() {
        if (context != null) {
            // Nothing is stopped here directly; ending the alarm is left to whichever receiver
            // listens for this action.
            Intent cancelFindMeIntent = new Intent(PopFindMeNoticeActivity.cancelFindMeAction);
            context.sendBroadcast(cancelFindMeIntent);
        }
    }

    private void callEmergencyContact() {
        if (context != null) {
            EmergencyContactCaller.callEmergencyContact(context);
        }
    }

    public class FindMeRingCallback implements CommandProtocol.DataListener {

        @Override
        public boolean onData(long l, int i, byte[] bytes) {
            Log.d("PerPheralActionTaskTag", "FindMeRinging IKeyCallback");
             showFindMeNotice();
            return true;
        }
    }

    public class FindMeCancelCallback implements CommandProtocol.DataListener {

        @Override
        public boolean onData(long l, int i, byte[] bytes) {
            Log.d("PerPheralActionTaskTag", "FindMeRingingCancel IKeyCallback");
            sendCancelBroadcast();
            return true;
        }
    }

    public class SosCallCallback implements CommandProtocol.DataListener {

        @Override
        public boolean onData(long l, int i, byte[] bytes) {
            Log.d("PerPheralActionTaskTag", "SosCallContact IKeyCallback");
            callEmergencyContact();
            return true;
        }
    }

    public class FindMyWatchCallback implements CommandProtocol.DataListener {

        @Override
        public boolean onData(long l, int i, byte[] bytes) {
            Log.d("PerPheralActionTaskTag", "FindMyWatchResult IKeyCallback");
            if (context != null) {
                // The broadcast carries no data from the band; it only signals that the result
                // arrived.
                Intent intent = new Intent(FindMyWatchActivity.findMyWatchResultAction);
                context.sendBroadcast(intent);
            }
            return true;
        }
    }
}
