/*
 * Hands a handled exception to ACRA's error reporter on a separate thread, drives Robolectric's
 * fake clock and main looper until that thread ends, and then checks the toast text and the single
 * report file in the unapproved folder. The driving loop is needed because the reporter waits for
 * its toast on the fake clock, which only moves when the test moves it.
 */
package ch.renvilia.idbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * Crash reporting as the screens use it: a handled exception shows the configured toast and is
 * stored as a report waiting for the user's approval in the dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void handledExceptionShowsToastAndStoresReport() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // on the main thread the toast's wait blocks on Robolectric's clock: report from another
        // thread and move the clock on while idling
        Thread reporter = new Thread(() -> ACRA.getErrorReporter().handleException(new IllegalStateException("crash report test")));
        reporter.start();
        // The 30-second bound is in real time, so a reporter that hangs makes the assertFalse
        // below fail instead of stalling the suite.
        long end = System.currentTimeMillis() + 30000;
        while (reporter.isAlive() && System.currentTimeMillis() < end) {
            // Each pass moves the fake clock one second so the toast's timed wait can expire, then
            // runs whatever the toast posted to the main looper.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertFalse(reporter.isAlive());

        assertEquals(application.getString(R.string.crash_toast_text), ShadowToast.getTextOfLatestToast());
        // listFiles returns null when the folder does not exist, so a missing folder fails with a
        // NullPointerException rather than with the count assertion.
        File[] reports = application.getDir("ACRA-unapproved", Context.MODE_PRIVATE).listFiles();
        assertEquals(1, reports.length);
        String report = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
        // The report must contain the message of the thrown exception.
        assertTrue(report.contains("crash report test"));
    }
}
