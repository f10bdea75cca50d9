/*
 * Collects runtime diagnostics for the app: it starts and stops method tracing guarded by a static
 * flag, reads CPU counters from /proc, logs every thread with its stack, and builds text reports
 * of system memory and of each of the app's processes. dumpProcessMemory combines memory figures
 * from ActivityManager with getProcessCpuTime and getTotalCpuTime, so each process entry pairs
 * that process's CPU ticks with the system total read right after it. The broadcast helpers only
 * send the "start_trace" and "stop_trace" actions; acting on them is left to whichever receiver
 * handles those actions.
 */
package com.obdarel.wearable.smartband2.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Debug;
import android.os.Process;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

public class DiagnosticUtil {
    static final String TAG = DiagnosticUtil.class.getSimpleName();

    public static void sendStartTraceBroadcast(Context context) {
        Intent intent = new Intent ("start_trace");
        context.sendBroadcast(intent);
    }

    public static void sendStopTraceBroadcast(Context context) {
        Intent intent = new Intent ("stop_trace");
        context.sendBroadcast(intent);
    }

    /**
     * Shared by startTrace and stopTrace so repeated calls neither start a second trace nor stop
     * one that is not running.
     */
    public static boolean tracing = false;

    public static void stopTrace() {
        Log.v(TAG, "stopTrace " + tracing);
        if (tracing) {
            Debug.stopMethodTracing();
            tracing = false;
        }
    }

    public static void startTrace() {
        Log.v(TAG, "startTrace " + tracing);
        if(!tracing) {
            // The trace file is named after this class's fully qualified name, an underscore, the
            // process id and ".trace"; the trace buffer is 64 MiB (64 * 1024 * 1024 bytes).
            Debug.startMethodTracing(DiagnosticUtil.class.getName() +
                        "_" + Process.myPid() + ".trace", 64 * 1024 * 1024);
            tracing = true;
        }
    }

    public static void testCrash() {
        Log.v(TAG, "testCrash begin " + DiagnosticUtil.class.getName());
        // assertEquals(false, true) always throws AssertionFailedError, so this method always ends
        // with an unchecked error and the "end" line below is never logged.
        Assert.assertEquals(false, true);
        Log.v(TAG, "testCrash end");
    }

    /**
     * Returns the sum of the first seven counters on the aggregate "cpu" line of /proc/stat, in
     * clock ticks. If the read fails, it returns 0.
     */
    public static long getTotalCpuTime() {
        BufferedReader reader = null;
        String cpuCmd = "/proc/stat";

        String[] cpuInfoArray = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(
                    cpuCmd)), 1000);
            // Only the first line is read; in /proc/stat that is the aggregate "cpu" line.
            String cpuInfoLine = reader.readLine();
            reader.close();
            // The kernel writes two spaces after "cpu", so splitting on single spaces leaves an
            // empty token at index 1 and the counters start at index 2.
            cpuInfoArray = cpuInfoLine.split(" ");
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }

        long user = Long.parseLong(cpuInfoArray[2]);
        long nice = Long.parseLong(cpuInfoArray[3]);
        long system = Long.parseLong(cpuInfoArray[4]);
        long idle = Long.parseLong(cpuInfoArray[6]);
        long ioWait = Long.parseLong(cpuInfoArray[5]);
        long irq = Long.parseLong(cpuInfoArray[7]);
        long softIrq = Long.parseLong(cpuInfoArray[8]);

        // The seven fields at indices 2 to 8 are only summed, so which name each one is read into
        // does not change the result.
        return (user + nice + system + idle + ioWait + irq + softIrq);
    }

    public static long getProcessCpuTime(int pid) {
        BufferedReader reader = null;

        String[] cpuInfoArray = null;
        try {
            // A pid of 0 stands for the calling process.
            if (pid == 0)
                pid = Process.myPid();
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(
                    "/proc/" + pid + "/stat")), 1000);
            String cpuInfoLine = reader.readLine();
            reader.close();
            // Splitting /proc/<pid>/stat on spaces puts utime, stime, cutime and cstime at
            // zero-based indices 13 to 16.
            cpuInfoArray = cpuInfoLine.split(" ");
        } catch (IOException e) {
            e.printStackTrace();
            // A read failure yields 0, as in getTotalCpuTime.
            return 0;
        }

        long utime = Long.parseLong(cpuInfoArray[13]); /* User mode jiffies */
        long stime = Long.parseLong(cpuInfoArray[14]); /* Kernel mode jiffies */
        long cutime = Long.parseLong(cpuInfoArray[15]); /* User mode jiffies with
                                                        child's */
        long cstime = Long.parseLong(cpuInfoArray[16]); /* Kernel mode jiffies with
                                                        child's */

        return (utime + stime + cutime + cstime);
    }

    public static void dumpThreadInfo() {
        Logger.log(TAG, "Thread.activeCount = " + Thread.activeCount());
        // Thread.getAllStackTraces snapshots every live thread in the VM; each is logged on one
        // line as name/id(state) followed by its frames.
        for (Map.Entry<Thread, StackTraceElement[]> entry:Thread.getAllStackTraces().entrySet()) {
            Logger.log(
                TAG,
                "StackTraceElement: "
                    + entry.getKey().getName()
                    + '/'
                    + entry.getKey().getId()
                    + '('
                    + entry.getKey().getState()
                    + ") =  "
                    + Arrays.toString(entry.getValue()));
        }
    }

    public static String dumpProcessMemory(Context context) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procList = am
                .getRunningAppProcesses();
        int pid = Process.myPid();

        StringBuffer sb = new StringBuffer(1024 * 2);
        for (ActivityManager.RunningAppProcessInfo info : procList) {
            // A substring match on the package name keeps the main process and any sub-process
            // named like "<package>:service", and skips other processes.
            if (info.processName.indexOf(context.getPackageName()) == -1)
                continue;
            // Asking for one pid at a time gives a one-element array, read as mi[0]; its memory
            // figures are in kilobytes.
            Debug.MemoryInfo[] mi = am.getProcessMemoryInfo(new int[] {
                    info.pid});
            sb.append("\nProccess Name:").append(info.processName)
                    .append("\npid:")
                    .append(info.pid)
                    .append("\ndalvikPrivateDirty:")
                    .append(mi[0].dalvikPrivateDirty)
                    .append("\ndalvikPss:")
                    .append(mi[0].dalvikPss)
                    .append("\ndalvikSharedDirty:")
                    .append(mi[0].dalvikSharedDirty)
                    .append("\nnativePrivateDirty:")
                    .append(mi[0].nativePrivateDirty)
                    .append("\nnativePss:")
                    .append(mi[0].nativePss)
                    .append("\nnativeSharedDirty:")
                    .append(mi[0].nativeSharedDirty)
                    .append("\notherPrivateDirty:")
                    .append(mi[0].otherPrivateDirty)
                    .append("\notherPss:")
                    .append(mi[0].otherPss)
                    .append("\notherSharedDirty:")
                    .append(mi[0].otherSharedDirty)
                    .append("\nTotalPrivateDirty:")
                    .append(mi[0].getTotalPrivateDirty())
                    .append("\nTotalPss:").append(mi[0].getTotalPss())
                    .append("\nTotalSharedDirty:")
                    .append(mi[0].getTotalSharedDirty())
                    .append("\nAppCpuTime:")
                    .append(getProcessCpuTime(info.pid))
                    .append("\nTotalCpuTime:")
                    .append(getTotalCpuTime());

        }
        // An empty string results when no running process name contains the package name.
        return sb.toString();
    }

    public static String dumpSystemMemory(Context context) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // One space-separated line: available memory, total memory and low-memory threshold in
        // bytes, the lowMemory flag, and the per-app memory class in megabytes.
        return "MemoryInfo:" + mi.availMem + " " + mi.totalMem + " "
                + mi.threshold + " " + mi.lowMemory + " "
                + am.getMemoryClass() + '\n';
    }
}
