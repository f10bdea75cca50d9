/*
 * Writes diagnostic log lines to files and keeps per-thread CPU figures in memory. Intents with
 * Logger.ACTION_DUMP_DIAGNOSTICS write a snapshot of those figures, then system and per-process
 * memory reports, to thread_time.txt; any other intent carries one message that is formatted,
 * appended to the file named in the intent, and stored as the latest entry for its process and
 * thread. The in-memory table is created in onCreate and written out once more in onDestroy. Every
 * append goes through writeToFile, which moves aside or deletes a file that grows past
 * LOG_FILE_SIZE.
 */
package com.obdarel.wearable.smartband2.util;

import android.content.Intent;
import android.util.SparseArray;

import com.obdarel.wearable.common.LogHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class LogService extends HandlerIntentService {
	private static final String TAG = "LogService";
	private static final String FILE_NAME = "thread_time.txt";
	public static final long LOG_FILE_SIZE = 50 * 1024 * 1024;
	/**
	 * Uses the Date argument three times: date as year-month-day, time as hours:minutes:seconds,
	 * then milliseconds, followed by "[pid,cpuTime]" and the message, e.g. ending "[1234,56]
	 * connected".
	 */
	private static final String LOG_ENTRY_FORMAT = "%tF %tT.%tL [%d,%d] %s";
	/**
	 * Keyed by process id, then by thread id narrowed to int; each slot holds only the most recent
	 * entry for that thread.
	 */
	private SparseArray<SparseArray<LogEntry>> sparseArrayList;
	public LogService() {
        super("LogService");
    }

	private String writeToFile(String log,File file)
	{
		// A null message writes nothing and returns an empty name.
		if (log == null) {
            return "";
        }
		try {
			if (file.exists() == false) {
			    file.createNewFile();
			}
		} catch (IOException e) {
            e.printStackTrace();
		}

		try {
		    // FileWriter in append mode keeps earlier lines; each call adds the text plus a line
		    // separator.
		    BufferedWriter bWriter = new BufferedWriter(new FileWriter(file, true));
		    try {
		        bWriter.append(log);
		        bWriter.newLine();
		    } finally {
		        bWriter.close();
		    }
		} catch(IOException e) {
		    e.printStackTrace();
		}

		long filesize = file.length();
	    // shrinkFileSizeIfNeed hands back a File for the same path whose length is 0 after a
	    // delete or rename, which ends the loop.
	    while (filesize > LOG_FILE_SIZE) {
	        file = shrinkFileSizeIfNeed(file);
	        filesize = file.length();
	    }

	    return file.getName();
	}

	 private File shrinkFileSizeIfNeed(File file) {
	        long lSize = file.length();
	        LogHelper.verbose(TAG, "shrinkFileSizeIfNeed:" + file + " " + lSize);
	        // Above ten times the limit (500 MiB) the file is deleted; from 50 MiB up it becomes
	        // path + ".bak", replacing any older backup, so at most one backup is kept.
	        if (lSize > 10*LOG_FILE_SIZE) {
	            file.delete();
	        } else if (lSize >= LOG_FILE_SIZE) {
	            String fileAbsPath = file.getAbsolutePath();
	            File bakFile = new File(fileAbsPath + ".bak");
	            if (bakFile.exists())
	                bakFile.delete();
	            file.renameTo(bakFile);
	            file = new File(fileAbsPath);
	        }

	        return file;
	    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null)
		{
			try{
				String actions = intent.getAction();
				if (Logger.ACTION_DUMP_DIAGNOSTICS.equals(actions)) {
					saveThreadTime();
					// Same name as FILE_NAME, so the snapshot and both memory reports land in one
					// file.
					File logFile = new File(Logger.getLogFilePath("thread_time.txt"));
					String memLog = DiagnosticUtil.dumpSystemMemory(getApplicationContext());
					writeToFile(memLog,logFile);
					memLog = DiagnosticUtil.dumpProcessMemory(getApplicationContext());
					writeToFile(memLog,logFile);
				}else {

					String msg = intent.getStringExtra("extra_log");

					int myPid = intent.getIntExtra("extra_log_myPid", 0);
					long logTime = intent.getLongExtra("extra_log_time", 0);
					String threadName = intent.getStringExtra("extra_log_name");
					long cpuTime = intent.getLongExtra("extra_cpu_time", 0);
					long threadId = intent.getLongExtra("extra_thread_id", 0);
					Date date = new Date(logTime);
					// Missing numeric extras default to 0 and a missing message prints as "null".
					String log= String.format(LOG_ENTRY_FORMAT,date,date,date,myPid,cpuTime,msg);
					File logFile = (File) intent
							.getSerializableExtra("extra_log_file");
					// Written before the entry is stored, so a missing file extra makes
					// writeToFile throw and the entry is not recorded either.
					writeToFile(log, logFile);

					SparseArray<LogEntry> logEntries = sparseArrayList.get(myPid);
					if (logEntries == null) {
						logEntries = new SparseArray<LogEntry>();
						sparseArrayList.put(myPid, logEntries);
					}

					// A later message from the same thread replaces the earlier entry.
					logEntries.put((int) threadId, new LogEntry(myPid, logTime, threadName, threadId, cpuTime));

				}

			}catch (Exception ex)
			{
				// Exceptions from one intent are printed and dropped, so later intents are still
				// handled.
				ex.printStackTrace();
			}
		}
	}

	@Override
    public void onCreate() {
        super.onCreate();

        sparseArrayList = new SparseArray<SparseArray<LogEntry>>();
    }

	private class LogEntry implements Comparable<LogEntry> {
        long time;
        long pid;
        long cpuTime;
        long threadId;
        String threadName;

        LogEntry(long pid, long time, String threadName, long threadId, long cpuTime) {
            this.time = time;
            this.pid = pid;
            this.threadName = threadName;
            this.threadId = threadId;
            this.cpuTime = cpuTime;
        }

        public String toString() {
            StringBuilder sb = new StringBuilder(64);
            // Renders as "{pid,time,threadId,cpuTime,threadName}" wrapped in newlines, so a
            // written list spans several lines.
            sb.append("\n{").append(pid).append(",").append(time).append(",")
                .append(threadId).append(",").append(cpuTime).append(",").append(threadName).append("}\n");
            return sb.toString();
        }

        @Override
        public int compareTo(LogEntry another) {
            // Collections.sort relies on this, so lists come out busiest thread first.
            return compareCpuTime(another);
        }

        /**
         * Orders entries by descending cpu time.
         */
        public int compareCpuTime(LogEntry another) {
            return cpuTime > another.cpuTime ? -1 : (cpuTime == another.cpuTime ? 0 : 1);
        }
    }

	private List<LogEntry> sparseArray2ArrayList(SparseArray<LogEntry> logs){
        if (logs == null) {
            // Null in gives null out; saveThreadTime skips null lists.
            return null;
        }

        List<LogEntry> logEntries = new ArrayList<LogEntry>();
        int size = logs.size();
        for (int i = 0; i < size; i++) {
            logEntries.add(logs.valueAt(i));
        }

        Collections.sort(logEntries);
        return logEntries;
    }

	private void saveThreadTime() {
        // Each snapshot starts with a timestamp line, then one line per process listing its
        // threads sorted by CPU time.
        writeToFile(DateTimeUtil.formatLogTimestamp(System.currentTimeMillis()),new File(Logger.getLogFilePath(FILE_NAME)));

        if (sparseArrayList != null) {
            int count = sparseArrayList.size();
            for (int k = 0; k < count; k++) {

                List<LogEntry> logs = sparseArray2ArrayList(sparseArrayList.valueAt(k));
                if (logs != null) {
                	writeToFile(Arrays.toString(logs.toArray()),new File(Logger.getLogFilePath(FILE_NAME)));
                }
            }
        }
    }

	@Override
    public void onDestroy() {

        // Writes the final per-thread snapshot before the service goes away.
        saveThreadTime();

        super.onDestroy();
    }
}
