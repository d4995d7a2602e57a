/*
 * Installs an uncaught-exception handler for the whole process that appends a crash record to a
 * log file and then passes the throwable on to whichever default handler existed when this class
 * was loaded. setup must run first, because it stores the Context that the crash path later uses
 * for preferences, the files directory and the activity service. At crash time the
 * "LogLocalStrage" preference, which defaults to true, picks the app's files directory or a
 * PrintData folder on external storage. Each record holds a timestamp, package version, heap and
 * system memory, device fields and the stack frames.
 */
package com.ixdano.patioprinter.fhtuprt;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Calendar;

/**
 * アプリケーションの異常発生時にログ記録します.
 * 
 * 使用方法： （メインアクティビティのonCreate()へ追記する)
 * ErrorReporter.setup(this);
 */
class ErrorReporter implements Thread.UncaughtExceptionHandler{

    private static Context sContext = null;
    private static PackageInfo sPackageInfo = null;
    private static ActivityManager.MemoryInfo sMemoryInfo = new ActivityManager.MemoryInfo();
    /**
     * Starts as the external path; setup replaces it, and each crash sets it again from the
     * preference.
     */
    private static String EXP_FILE = Environment.getExternalStorageDirectory().getPath()+ "/PrintData/fhtUprtExp.log";
    /**
     * This is captured during class initialization, which runs before setup installs the new
     * handler, so it holds the previous handler rather than an ErrorReporter, even if setup is
     * called twice.
     */
    private static final Thread.UncaughtExceptionHandler sDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    public static void setup(Context context) {
        try {
            // If the lookup fails, sPackageInfo stays null and the report writes the
            // unknown-package line instead of the version.
            sPackageInfo =
                context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        sContext = context;
        EXP_FILE = sContext.getFilesDir().getPath() + "/fhtUprtExp.log";
        Thread.setDefaultUncaughtExceptionHandler(new ErrorReporter());
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        e.printStackTrace();
        BufferedWriter bw = null;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(sContext);
        // When the preference has never been set, the report goes to local storage.
        boolean isLogLocalStrage = sharedPref.getBoolean("LogLocalStrage",true);

        try {
            FileOutputStream file = null;

            if(isLogLocalStrage){
                EXP_FILE = sContext.getFilesDir().getPath() + "/fhtUprtExp.log";
                // Opening in append mode keeps earlier crash records, so each crash adds to the
                // end of the file.
                file = new FileOutputStream(EXP_FILE, true);
            } else {
                EXP_FILE = Environment.getExternalStorageDirectory().getPath() + "/PrintData/fhtUprtExp.log";
                file = new FileOutputStream(EXP_FILE, true);
            }
            Calendar cal = Calendar.getInstance();
            bw =
                new BufferedWriter(new OutputStreamWriter(file, "UTF-8"));

            // Calendar.MONTH is zero-based, so the +1 turns a value of 2 into the printed month
            // 03.
            bw.append(String.format("%04d/%02d/%02d %02d:%02d:%02d.%03d\r\n",
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DATE),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND),
                cal.get(Calendar.MILLISECOND)));

            if (sPackageInfo != null) {
                bw.append(String.format("[%s] versionName:%s, versionCode:%d\n",
                    sPackageInfo.packageName, sPackageInfo.versionName, sPackageInfo.versionCode));
            } else {
                bw.append("[Unkown]\n");
            }

            // Each memory block has its own try, so a failure there only drops that line and the
            // rest of the report is still written.
            try {
                // Used memory is total minus free: for example, 8192KB total and 2048KB free gives
                // 6144KB used.
                bw.append(String.format("Runtime Memory: total: %dKB, free: %dKB, used: %dKB\n",
                    Runtime.getRuntime().totalMemory() / 1024, Runtime.getRuntime().freeMemory() / 1024,
                    (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024));
            } catch (Exception ex) {ex.printStackTrace();}

            try {
                ActivityManager activityManager =
                    (ActivityManager) sContext.getSystemService(Context.ACTIVITY_SERVICE);
                // The shared static MemoryInfo is filled in place on each call rather than being
                // allocated while the process is failing.
                activityManager.getMemoryInfo(sMemoryInfo);

                bw.append(String.format("availMem: %dKB, lowMemory: %b\n",
                    sMemoryInfo.availMem / 1024, sMemoryInfo.lowMemory));
            } catch (Exception ex) {ex.printStackTrace();}

            bw.append(String.format("DEVICE: %s\n", android.os.Build.DEVICE));
            bw.append(String.format("MODEL: %s\n", android.os.Build.MODEL));
            bw.append(String.format("VERSION.SDK: %s\n", android.os.Build.VERSION.SDK));

            StackTraceElement[] stacks = e.getStackTrace();
            // Only the frames of the thrown throwable itself are written, one per line in the form
            // class#method:line.
            for (int i = 0, len = stacks.length; i < len; i++) {
                final StackTraceElement stack = stacks[i];
                bw.append(stack.getClassName()).append("#");
                bw.append(stack.getMethodName()).append(":");
                bw.append(String.valueOf(stack.getLineNumber()));
                bw.append("\r\n");
            }
            bw.close();
        } catch (Exception ex) {ex.printStackTrace();}
        bw = null;

        // The throwable is handed on even when writing the report threw, so the earlier handler's
        // normal handling still runs.
        sDefaultHandler.uncaughtException(t, e);
    }
}
