/*
 * Runs the logger under Robolectric against an in-process SMTP server on the loopback address.
 * Before each test, the server gets the sender account and LoggerConfig is pointed at the server's
 * port, with a temporary log folder and no SSL port. The tests cover level filtering, lines
 * written while the writer keeps flushing, rollover past the size limit, the crash report mail,
 * and the issue report mail with its success and error callbacks. Mails are read back from the
 * server and split into the text part and the zipped log part.
 */
package com.calbetra.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.calbetra.logger.Business.CrashReport.LoggerExceptionHandler;
import com.calbetra.logger.Business.Logger;
import com.calbetra.logger.Business.Logger.LogLevel;
import com.calbetra.logger.Business.ReportIssue.EmailExceptionService;
import com.calbetra.logger.Business.ReportIssue.LoggerEmailCallbacks;
import com.calbetra.logger.Business.ReportIssue.LoggerEmailTask;
import com.calbetra.logger.Model.LoggerConfig;
import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetup;
import com.torrilix.app.Phone;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.zip.ZipInputStream;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

/** The logging library as the app sets it up, mailing through a local SMTP server. */
@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    /**
     * The server and LoggerConfig share this host, so the test mail never leaves the machine.
     */
    private static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();

    /**
     * Port 0 lets the server pick a free port, and configure reads the chosen port back.
     */
    @Rule public final GreenMailRule smtp = new GreenMailRule(new ServerSetup(0, LOOPBACK, "smtp"));
    @Rule public final TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The name comes from the configuration already in place when the test object is built, and
     * the mail subjects are checked against it.
     */
    private final String app = LoggerConfig.getInstance().getAppName();
    private LoggerConfig config;
    private File log;

    @Before
    public void pointTheLoggerAtTheLocalServer() {
        smtp.setUser("sender@logger.test", "secret");
        configure(smtp.getSmtp().getPort());
    }

    private void configure(int smtpPort) {
        // The empty last argument leaves the SSL socket factory port unset, so MailActivation
        // connects plainly to the given port. The folder path ends with a separator because the
        // file names are appended to it.
        config = LoggerConfig.getInstance().setDetailedLoggerConfig(folder.getRoot() + "/", "sender@logger.test",
                "secret", new String[]{"developer@logger.test"}, app, LOOPBACK, String.valueOf(smtpPort), "");
        log = new File(config.getLogFilePath());
    }

    @Test
    public void writeAppendsLinesUpToTheConfiguredLevelToLogLog() {
        Logger.getInstance().restart(log.getPath(), 10, 2, 1);
        Logger.getInstance().write(LogLevel.Info, "Reader", "open", "below Warn");
        Logger.getInstance().write(LogLevel.Warn, "Reader", "open", "at Warn");
        // The test polls because the writer appends on its own schedule. The line holds the level,
        // class and function separated by commas, and the Info line must be absent.
        assertTrue(Phone.idleUntil(() -> read(log).contains("at Warn")));
        assertTrue(read(log).contains("Warn, Reader, open, "));
        assertFalse(read(log).contains("below Warn"));
    }

    @Test
    public void everyLineLoggedWhileTheWriterFlushesIsWrittenOnce() {
        // With no interval the writer flushes over and over while the lines arrive.
        Logger.getInstance().restart(log.getPath(), 10, 4, 0);
        // A writer left sleeping by an earlier test writes this first.
        Logger.getInstance().write(LogLevel.Info, "Burst", "log", "start");
        assertTrue(Phone.idleUntil(() -> read(log).contains("start")));
        for (int line = 0; line < 10000; line++) {
            Logger.getInstance().write(LogLevel.Info, "Burst", "log", "line " + line);
            // Each write is followed by a pause of 10 microseconds, so the lines arrive spread
            // over many flushes instead of in one batch.
            LockSupport.parkNanos(10_000);
        }
        // The wait's result is not asserted, so a timeout still reaches the exact count below.
        // That count catches both lost and doubled lines, because splitting on ", line " gives one
        // more piece than there are lines: three lines give four pieces.
        Phone.idleUntil(() -> read(log).split(", line ").length - 1 == 10000);
        assertEquals(10000, read(log).split(", line ").length - 1);
    }

    @Test
    public void pastTheSizeLimitTheLogRollsOverToTempLog() throws IOException {
        // The log starts one byte over 1024 × 1024 bytes, that is 1048577 bytes, before the logger
        // restarts.
        byte[] full = new byte[1024 * 1024 + 1];
        Files.write(log.toPath(), full);
        Logger.getInstance().restart(log.getPath(), 1, 4, 1);
        Logger.getInstance().write(LogLevel.Debug, "Reader", "open", "after the limit");
        assertTrue(Phone.idleUntil(() -> read(log).contains("after the limit")));
        // The temp file is exactly as long as the filled log, which shows the old content was
        // moved over whole.
        assertEquals(full.length, new File(config.getLogTempFilePath()).length());
    }

    @Test
    public void crashMailsTheCrashReportWithTheZippedLog() throws Exception {
        // This checks that the handler installed at start-up is the logger's.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof LoggerExceptionHandler);
        Files.write(log.toPath(), "before the crash".getBytes());
        List<Intent> started = new ArrayList<>();
        // The handler ends the process right after starting the service; here the start throws instead.
        Context endsAtTheServiceStart = new ContextWrapper(context) {
            @Override
            public ComponentName startService(Intent service) {
                // The intent is kept so the service can be run by hand below.
                started.add(service);
                throw new IllegalStateException("the process ends here");
            }
        };
        LoggerExceptionHandler handler = new LoggerExceptionHandler(endsAtTheServiceStart, null, LoggerConfig.getInstance());
        assertThrows(IllegalStateException.class,
                () -> handler.uncaughtException(Thread.currentThread(), new IllegalArgumentException("boom")));

        // Robolectric does not run started services by itself, so the captured intent is driven
        // through create and startCommand, which sends the mail.
        Robolectric.buildService(EmailExceptionService.class, started.get(0)).create().startCommand(0, 1);
        MimeMessage sent = receivedMail();
        assertEquals(app + " :: Crash Report", sent.getSubject());
        // The text part starts with the exception message followed by " -- ".
        assertTrue(text(sent).startsWith("boom -- "));
        assertEquals("before the crash", zippedLog(sent));
    }

    @Test
    public void issueReportMailsCommentsDeviceDetailsAndTheZippedLog() throws Exception {
        Files.write(log.toPath(), "before the report".getBytes());
        // Exactly one callback ran, and it was the success callback.
        assertEquals(List.of("success"), report("The page stays blank"));
        MimeMessage sent = receivedMail();
        // The subject ends with a date and time of the form dd/dd/dddd_dd:dd.
        assertTrue(sent.getSubject().matches(app + " :: Issue reported on \\d\\d/\\d\\d/\\d{4}_\\d\\d:\\d\\d"));
        // The text gives the comments, a blank line, the DEVICE DETAILS heading and then the app's
        // version name line.
        assertTrue(text(sent).contains("The page stays blank\n\nDEVICE DETAILS:\n" + app + " Version Name: 1.0\n"));
        assertEquals("before the report", zippedLog(sent));
    }

    @Test
    public void failedReportsPassTheErrorToOnErrorListener() throws Exception {
        // With no log file yet, no zip can be made, and the error callback receives that text.
        assertEquals(List.of("zip not created."), report("no log yet"));

        Files.write(log.toPath(), "a line".getBytes());
        int closedPort;
        // Binding a socket to port 0 and then closing it leaves a port that has no listener, so
        // the connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        configure(closedPort);
        String error = report("no server").get(0);
        // The error is passed as the assertion message, so a failure shows the actual text.
        assertTrue(error, error.startsWith("Couldn't connect to host, port: " + LOOPBACK + ", " + closedPort));
    }

    private List<String> report(String comments) {
        List<String> outcome = new ArrayList<>();
        new LoggerEmailTask(context, new LoggerEmailCallbacks() {
            @Override
            public void onSuccessListener() {
                outcome.add("success");
            }

            @Override
            public void onErrorListener(String errorMessage) {
                outcome.add(errorMessage);
            }
        }).execute(comments);
        // Each callback adds one entry, so this waits until one of them has run.
        assertTrue(Phone.idleUntil(() -> !outcome.isEmpty()));
        return outcome;
    }

    private MimeMessage receivedMail() {
        // This waits up to 10 seconds for exactly one mail to arrive.
        assertTrue(smtp.waitForIncomingEmail(10_000, 1));
        return smtp.getReceivedMessages()[0];
    }

    /** The mail's part at index, read without content handlers (the app's JavaMail registers its own). */
    private static InputStream part(MimeMessage mail, int index) throws Exception {
        return new MimeMultipart(new ByteArrayDataSource(mail.getInputStream(), mail.getContentType()))
                .getBodyPart(index).getInputStream();
    }

    private static String text(MimeMessage mail) throws Exception {
        // CRLF line endings from the mail are turned into \n, so the expected text can use plain
        // newlines.
        return new String(part(mail, 0).readAllBytes()).replace("\r\n", "\n");
    }

    private static String zippedLog(MimeMessage mail) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(part(mail, 1))) {
            // The zip's first entry must be named Log.log.
            assertEquals("Log.log", zip.getNextEntry().getName());
            return new String(zip.readAllBytes());
        }
    }

    private static String read(File file) {
        try {
            // A missing file reads as empty, so the polling waits can run before the logger has
            // created it.
            return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
        } catch (IOException e) {
            // The IOException is wrapped as an unchecked exception because read is called inside
            // lambdas.
            throw new IllegalStateException(e);
        }
    }
}
