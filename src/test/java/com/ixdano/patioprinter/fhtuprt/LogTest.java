/*
 * Checks the call log and the crash log the library writes. The log switches are static, so each
 * test sets them through init() before fhtPrInit, and restoreTheDefaults puts them back after
 * fhtPrTerm. Log files are read whole and each line matched against LINE. The crash log is
 * produced by an uncaught exception on a fresh thread and then read from the folder that
 * logLocalStrage picked.
 */
package com.ixdano.patioprinter.fhtuprt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The log (SdcardLog) and the crash log (ErrorReporter). Their switches are static: each test sets its own. */
@RunWith(RobolectricTestRunner.class)
public class LogTest {
    /**
     * A log line is four digits and a colon, the date, the time with milliseconds, the call name
     * padded with spaces, four digits in parentheses, then the rest. The prefix before the name is
     * 5 + 10 + 1 + 12 + 1 = 29 characters, which is why the fhtPrInit check skips exactly .{29}.
     */
    private static final String LINE = "\\d{4}:\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3} \\S+ *\\(\\d{4}\\) .*";
    private final Context context = RuntimeEnvironment.getApplication();
    private final File printData = new File(Environment.getExternalStorageDirectory(), "PrintData");
    private final AppHost app = new AppHost();
    private final fhtUprt prt = new fhtUprt();

    /**
     * fhtPrTerm comes first because logEnable and logLocalStrage give PRT_SEQUENCE_ERROR while the
     * library is initialised, as the third test shows.
     */
    @After
    public void restoreTheDefaults() {
        prt.fhtPrTerm();
        assertEquals(fhtUprt.PRT_SUCCESS, prt.logEnable(true));
        assertEquals(fhtUprt.PRT_SUCCESS, prt.logLocalStrage(context, false));
    }

    /**
     * The switches are set before fhtPrInit, since they are refused once the library is
     * initialised.
     */
    private void init(boolean isLocalStrage, boolean isEnable) {
        assertEquals(fhtUprt.PRT_SUCCESS, prt.logLocalStrage(context, isLocalStrage));
        assertEquals(fhtUprt.PRT_SUCCESS, prt.logEnable(isEnable));
        assertEquals(fhtUprt.PRT_SUCCESS, prt.fhtPrInit(context, app.handler));
    }

    private static List<String> lines(File file) throws IOException {
        return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    }

    @Test
    public void logsEachCallToPrintDataOnExternalStorage() throws IOException {
        init(false, true);

        List<String> lines = lines(new File(printData, "log.txt"));
        assertTrue(lines.stream().allMatch(line -> line.matches(LINE)));
        assertTrue(lines.stream().anyMatch(line -> line.matches(".{29}fhtPrInit +\\(\\d{4}\\) out PRT_SUCCESS")));
    }

    @Test
    public void logsToTheFilesFolderAndMovesAFullLogToOld() throws IOException {
        File log = new File(context.getFilesDir(), "log.txt");
        // A 50001-byte file stands in the files folder as the log before init writes to it.
        Files.write(log.toPath(), new byte[50001]);

        init(true, true);

        // The oversized log is moved whole to log.txt.old and a fresh log.txt is begun, under
        // 50000 bytes and with well-formed lines.
        assertEquals(50001, new File(context.getFilesDir(), "log.txt.old").length());
        assertTrue(log.length() < 50000);
        assertTrue(lines(log).stream().allMatch(line -> line.matches(LINE)));
        assertFalse(new File(printData, "log.txt").exists());
    }

    @Test
    public void logEnableFalseWritesNoFileAndTheSwitchesWaitForTerm() {
        init(false, false);
        // A call after init, so a missing log file is down to the switch and not to a lack of
        // calls.
        prt.fhtPrGetStatus();

        assertFalse(new File(printData, "log.txt").exists());
        assertEquals(fhtUprt.PRT_SEQUENCE_ERROR, prt.logEnable(true));
        assertEquals(fhtUprt.PRT_SEQUENCE_ERROR, prt.logLocalStrage(context, true));
    }

    private static void explode() {
        throw new IllegalStateException("crash");
    }

    private void crash(File expLog) throws Exception {
        Thread thread = new Thread(LogTest::explode);
        thread.start();
        // The uncaught exception is handled on the dying thread itself, so join returns only after
        // the crash log has been written.
        thread.join();
        List<String> lines = lines(expLog);
        // The crash log starts with a timestamp line, then the package with its versionName; it
        // also holds DEVICE and MODEL lines and each stack frame as class#method:line.
        assertTrue(lines.get(0).matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3}"));
        assertTrue(lines.get(1).startsWith("[" + context.getPackageName() + "] versionName:"));
        assertTrue(lines.contains("DEVICE: " + android.os.Build.DEVICE));
        assertTrue(lines.contains("MODEL: " + android.os.Build.MODEL));
        assertTrue(lines.stream().anyMatch(line -> line.matches("com\\.ixdano\\.patioprinter\\.fhtuprt\\.LogTest#explode:\\d+")));
    }

    @Test
    public void aCrashIsLoggedInTheFilesFolderOrInPrintDataByLogLocalStrage() throws Exception {
        init(true, true);
        crash(new File(context.getFilesDir(), "fhtUprtExp.log"));
        assertFalse(new File(printData, "fhtUprtExp.log").exists());

        // Term first so the switches may change; with logLocalStrage false the second crash is
        // written to PrintData instead.
        prt.fhtPrTerm();
        init(false, true);
        crash(new File(printData, "fhtUprtExp.log"));
    }
}
