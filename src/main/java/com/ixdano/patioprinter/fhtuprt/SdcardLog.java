/*
 * Appends timestamped lines tagged with the caller's method and line number to log.txt, and echoes
 * each line to logcat. The file is either in PrintData on external storage or in the app's private
 * files directory. setLocalStrageMode chooses the target and supplies the Context that local mode
 * needs for its file calls. setLogEnable gates only the file write, so logcat output and the
 * counter continue while logging is disabled. Before each write, a file larger than 50000 bytes is
 * copied to log.txt.old and removed, so the log starts again from empty. addLog and both setters
 * are synchronized on the class, so a mode switch cannot interleave with a write.
 */
package com.ixdano.patioprinter.fhtuprt;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.util.Calendar;

/**
 * Log Write to PrintData/log.txt on external storage, or to log.txt in local storage.
 *
 * Usage:
 *  In your Activity onCreate();
 *    SdcardLog.addLog("Started.");
 */
public class SdcardLog {

    private static String LOGDIR = Environment.getExternalStorageDirectory().getPath()+ "/PrintData/";
    private static String SDFILE = LOGDIR + "log.txt";
    private static boolean enable = true;
    /**
     * This is the per-line sequence number, kept in the range 1 to 9999 and printed with four
     * digits.
     */
    private static long counter = 0;
    /**
     * When true, SDFILE is an absolute path opened with plain file streams; when false, SDFILE is
     * a bare name that the Context file methods resolve inside the files directory.
     */
    private static boolean sdcardmode = true;
    private static Context mContext = null;

    public static void setup(Context context){
        mContext = context;
    }

    public synchronized static void setLogEnable(boolean benable) {
        enable = benable;
    }

    public synchronized static void setLocalStrageMode(Context context, boolean isLocalStrage){
        mContext = context;
        if(isLocalStrage){
            // LOGDIR is left empty in local mode because the directory is only created in
            // external-storage mode.
            LOGDIR = "";
            SDFILE = "log.txt";
            sdcardmode = false;
        }
        else {
            LOGDIR = Environment.getExternalStorageDirectory().getPath()+ "/PrintData/";
            SDFILE = LOGDIR + "log.txt";
            sdcardmode = true;
        }
    }

    public synchronized static void addLog(String text) {

        counter++;
        // For example, 9999 increments to 10000, which is over the limit, so the next line is
        // numbered 1.
        if(counter > 9999){
            counter = 1;
        }

        Calendar cal = Calendar.getInstance(); 

        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        text = String.format("%-20s(%04d) %s", stackTrace[1].getMethodName(), stackTrace[1].getLineNumber(), text);

        // The logcat copy uses unpadded date fields, unlike the zero-padded file line.
        Log.d("SdcardLog", String.format("%04d", counter) + ":" + cal.get(Calendar.YEAR) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" 
             + cal.get(Calendar.DATE) + " " 
             + cal.get(Calendar.HOUR_OF_DAY) + ":" 
             + cal.get(Calendar.MINUTE) + ":" 
             + cal.get(Calendar.SECOND) + "." 
             + cal.get(Calendar.MILLISECOND) + " "
             + text);

        if( enable != true ){ return; }
        FileOutputStream logFile = null;
        try {
            if(sdcardmode){
                // sd card path error treat
                LOGDIR = Environment.getExternalStorageDirectory().getPath()+ "/PrintData/";
                SDFILE = LOGDIR + "log.txt";
                // create folder
                try {
                    // If the folder cannot be created, or the path exists as a plain file, nothing
                    // is written; a folder that already exists is accepted.
                    mkdir_p(LOGDIR);
                } catch (IOException e1) {
                    e1.printStackTrace();
                    return;
                }
            }

            long fsize = 0;
            File finfo = null;
            if(sdcardmode){
                finfo = new File(SDFILE);
                // A missing file reports a length of 0, so no rotation happens and the append
                // below creates the file.
                fsize = finfo.length();
            }
            else {
                FileInputStream file = null;
                try {
                    // A missing local file leaves fsize at 0, and execution continues to the open
                    // below, which creates the file.
                    file = mContext.openFileInput(SDFILE);
                    try {
                        // For this freshly opened local file, the bytes available are taken as its
                        // size.
                        fsize = file.available();
                        file.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                }
            }
            // The limit is strict: 50000 bytes does not rotate, but 50001 does. Opening the .old
            // file without append overwrites any earlier copy.
            if(fsize > 50000){
                // move log to log.txt.old
                FileChannel iChannel = null;
                FileChannel oChannel = null;
                try {
                    if(sdcardmode){
                        iChannel = new FileInputStream(SDFILE).getChannel();
                        oChannel = new FileOutputStream(SDFILE+".old").getChannel();
                        iChannel.transferTo(0, iChannel.size(), oChannel);
                        iChannel.close();
                        oChannel.close();
                        // Deleting the current log makes the append below start a new, empty file.
                        finfo.delete();
                    }
                    else {
                        // The files directory that openFileInput uses, as the full path that
                        // FileInputStream needs.
                        String localpath = mContext.getFilesDir().getPath() + "/";
                        iChannel = new FileInputStream(localpath+SDFILE).getChannel();
                        oChannel = new FileOutputStream(localpath+SDFILE+".old").getChannel();
                        iChannel.transferTo(0, iChannel.size(), oChannel);
                        iChannel.close();
                        oChannel.close();
                        mContext.deleteFile(SDFILE);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // A failed rotation still closes what it opened.
                    try {
                        // Closing a FileChannel that is already closed has no effect, so this is
                        // harmless after a successful copy.
                        if(iChannel != null) iChannel.close();
                        if(oChannel != null) oChannel.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            if(sdcardmode){
                logFile = new FileOutputStream(SDFILE, true);    //true:add
            }
            else {
                // MODE_APPEND creates the file if it is missing and otherwise adds to its end.
                logFile = mContext.openFileOutput(SDFILE,Context.MODE_APPEND);
            }

        } catch (FileNotFoundException e) {

            e.printStackTrace();
            return;
        }

        BufferedWriter bw;
        try {
            bw = new BufferedWriter(new OutputStreamWriter(logFile, "UTF-8"));
            // Counter 7 prints as "0007:", followed by the zero-padded date and time, then the
            // tagged text, ending in CRLF.
            bw.append(String.format("%04d:%04d/%02d/%02d %02d:%02d:%02d.%03d %s\r\n", 
                 counter,
                 cal.get(Calendar.YEAR), (cal.get(Calendar.MONTH)+1), cal.get(Calendar.DATE),
                 cal.get(Calendar.HOUR_OF_DAY),
                 cal.get(Calendar.MINUTE),
                 cal.get(Calendar.SECOND),
                 cal.get(Calendar.MILLISECOND),
                 text));
            bw.close();
        } catch (IOException e) {
            Log.e("SdcardLog", "ERROR: BufferedWriter");
            e.printStackTrace();
            // The writer may not have closed the file, so it is closed here.
            try {
                logFile.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Returns true if it created the directory and false if the directory already exists; it
     * throws if creation fails or if the path names something that is not a directory.
     */
    public static boolean mkdir_p(File dir) throws IOException {
        if (!dir.exists()) {
            if (!dir.mkdirs()) throw new IOException("ERROR: mkdirs()");
            return true;
        } else if (!dir.isDirectory()) {
            throw new IOException("ERROR: isDirectory()");
        }
        return false;
    }

    public static boolean mkdir_p(String dir) throws IOException {
        // This String overload lets callers pass a path such as LOGDIR directly.
        return mkdir_p(new File(dir));
    }
}
