/*
 * Starts the app, which installs ExceptionHandler as the default uncaught handler, then calls that
 * handler directly on the test thread with an IllegalStateException. The handler writes a
 * "Crashed" line to today's journal and one report file under the root's crash directory, then
 * kills the process, which ShadowProcess only records. The second test strips the stack trace to
 * check that a report is still written.
 */
package com.raldavo.serformance.tools;

import android.os.Process;

import com.raldavo.serformance.AppTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CrashReportTest extends AppTestBase {

    @Test
    public void crashGoesToTheJournalAndAReportFile() throws Exception {
        start();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof ExceptionHandler);

        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

        // The journal file is named after today's date as yyyyMMdd with a .log ending, formatted
        // with Locale.ROOT.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date());
        String journal = new String(Files.readAllBytes(new File(Journal.getLogDirectory(), today + ".log").toPath()), StandardCharsets.UTF_8);
        // The journal line separates its fields with tabs and ends with a newline.
        assertTrue(journal.contains("\tCrashed: boom\n"));

        String[] reports = new File(FilePaths.getRootPath() + "/crash").list();
        assertEquals(1, reports.length);
        // The report name is a fixed prefix plus 32 uppercase hexadecimal digits.
        assertTrue(reports[0], reports[0].matches("mt4clan\\.[0-9A-F]{32}"));
        byte[] bytes = Files.readAllBytes(new File(FilePaths.getRootPath() + "/crash/" + reports[0]).toPath());
        // Bytes 0xFF 0xFE are the UTF-16LE byte order mark, so the text is decoded from the third
        // byte on.
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xFE, bytes[1]);
        String report = new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16LE);
        assertTrue(report, report.contains("Exception   : java.lang.IllegalStateException: boom at "
                + CrashReportTest.class.getName() + ":"));
        // Report lines end with CRLF, and the stack trace starts at this test method, the throw
        // site.
        assertTrue(report.contains("State    : CRASHED\r\n           at " + CrashReportTest.class.getName()
                + ".crashGoesToTheJournalAndAReportFile(CrashReportTest.java:"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void crashWithoutAStackTraceIsReportedToo() throws Exception {
        start();
        IllegalStateException exc = new IllegalStateException("boom");
        exc.setStackTrace(new StackTraceElement[0]);

        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exc);

        String[] reports = new File(FilePaths.getRootPath() + "/crash").list();
        assertEquals(1, reports.length);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
