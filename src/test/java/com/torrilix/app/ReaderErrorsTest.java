/*
 * Drives the reader's first load and its later page fetches into failures and back out again. The
 * app's HTTP is pointed through the http.proxyHost and http.proxyPort system properties at a
 * MockWebServer, a closed port or the affirmations API server. setOnline fakes connectivity
 * through the shadow ConnectivityManager. Results are read from the error texts, the retry
 * button's visibility, the latest dialog and ReaderTest.stored. stopServers clears both proxy
 * properties after each test, so the next test starts without them.
 */
package com.torrilix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import affirmationsapi.AffirmationApiServer;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

/** The first load's error paths, and fetching again once back online. */
@RunWith(RobolectricTestRunner.class)
public class ReaderErrorsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    private AffirmationApiServer api;

    @After
    public void stopServers() throws Exception {
        server.shutdown();
        if (api != null) {
            api.stop();
        }
        // System properties outlive a test in the same JVM, so both proxy properties are cleared
        // here.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    static void setOnline(boolean online) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the app sees being offline; the connected Wi-Fi info makes
        // it online.
        shadowOf(connectivity).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private static void proxyTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    private void serveApi() throws Exception {
        api = new AffirmationApiServer(AffirmationApiServer.DATA).useAsProxy();
    }

    private static String text(Activity reader, int id) {
        return ((TextView) reader.findViewById(id)).getText().toString();
    }

    /**
     * True only when the error text matches the given string resource and the retry button is
     * visible together.
     */
    private boolean showsError(Activity reader, int message) {
        return text(reader, R.id.txtError).equals(app.getString(message)) && reader.findViewById(R.id.btnRetry).getVisibility() == View.VISIBLE;
    }

    @Test
    public void serverErrorEnvelopeIsFetchedThreeTimesThenShowsTheRetryTexts() throws Exception {
        // Three identical error envelopes, one for each fetch the reader makes before giving up;
        // the server's request count of 3 confirms it stopped there.
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse().setHeader("Content-Type", "application/json")
                    .setBody("{\"data\":null,\"errorViewModel\":{\"errorCode\":500,\"errorMessage\":\"down\"}}"));
        }
        server.start(InetAddress.getLoopbackAddress(), 0);
        proxyTo(server.getPort());
        Activity reader = Phone.launchApp();
        assertTrue(Phone.idleUntil(() -> showsError(reader, R.string.retry)));
        // The error title is checked only after a further 500 ms of looper time.
        Phone.idleFor(500);
        assertEquals(app.getString(R.string.retry_title), text(reader, R.id.txtErrorTitle));
        assertEquals(3, server.getRequestCount());
        // The envelopes carry null data, so nothing is stored.
        assertEquals(0, ReaderTest.stored(reader));
    }

    @Test
    public void noConnectionIsRetriedThenTheRetryButtonLoads() throws Exception {
        int closedPort;
        // Binding and then closing a socket yields a loopback port nothing listens on, so requests
        // through that proxy are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        proxyTo(closedPort);
        Activity reader = Phone.launchApp();
        assertTrue(Phone.idleUntil(() -> showsError(reader, R.string.retry)));

        // With the server up, the retry button's load stores the first page of 20 and hides both
        // error views.
        serveApi();
        reader.findViewById(R.id.btnRetry).performClick();
        assertTrue(Phone.idleUntil(() -> ReaderTest.stored(reader) == 20));
        assertEquals(View.GONE, reader.findViewById(R.id.txtError).getVisibility());
        assertEquals(View.GONE, reader.findViewById(R.id.btnRetry).getVisibility());
    }

    @Test
    public void timeoutShowsTheTimeoutTextWithoutRetrying() throws Exception {
        // Two unanswered requests: Volley's first try and its own second try both hang; a third
        // request would indicate a retry by the reader.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        server.start(InetAddress.getLoopbackAddress(), 0);
        proxyTo(server.getPort());
        Activity reader = Phone.launchApp();
        // Volley gives up after 2.5 s and its own second try of 5 s; a retry by the reader would hide the texts.
        BooleanSupplier timedOut = () -> showsError(reader, R.string.volleyError_Timeout);
        // Two waits allow up to twenty seconds in all, more than the 7.5 s of timeouts.
        assertTrue(Phone.idleUntil(timedOut) || Phone.idleUntil(timedOut));
    }

    @Test
    public void offlineFirstLoadShowsTheAlertThenTheOfflineTextsAndRetryLoadsOnline() throws Exception {
        serveApi();
        // Offline before launch, the first load shows an alert instead of fetching.
        setOnline(false);
        Activity reader = Phone.launchApp();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.connection_offline_msg), ((TextView) alert.findViewById(R.id.txtAlertMessage)).getText().toString());
        alert.findViewById(R.id.btnOk).performClick();
        assertTrue(showsError(reader, R.string.connection_offline_msg));
        assertEquals(app.getString(R.string.connection_offline_msg_title), text(reader, R.id.txtErrorTitle));

        setOnline(true);
        reader.findViewById(R.id.btnRetry).performClick();
        assertTrue(Phone.idleUntil(() -> ReaderTest.stored(reader) == 20));
    }

    @Test
    public void backOnlineTheConnectivityReceiverFetchesTheNextPage() throws Exception {
        serveApi();
        Activity reader = ReaderTest.openReader();
        setOnline(false);
        // Moving to page 19 while offline opens the offline alert instead of fetching the next
        // page.
        ReaderTest.pager(reader).setCurrentItem(19);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());

        setOnline(true);
        // The connectivity change is broadcast explicitly; the receiver then fetches the next 20
        // and dismisses the alert.
        reader.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        assertTrue(Phone.idleUntil(() -> ReaderTest.stored(reader) == 40));
        assertEquals("Back online", ShadowToast.getTextOfLatestToast());
        assertFalse(alert.isShowing());
    }

    @Test
    public void returningOnlineToAReaderStuckOfflineFetchesTheNextPageOnce() throws Exception {
        serveApi();
        Activity reader = ReaderTest.openReader();
        // The old port is kept so that, once the server stops, the proxy points at a port where
        // nothing answers.
        int port = api.getPort();
        api.stop();
        proxyTo(port);
        setOnline(false);
        ReaderTest.pager(reader).setCurrentItem(18);
        // Settling lets the first page move's failed request finish before the second move.
        settle();
        ReaderTest.pager(reader).setCurrentItem(19);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        Instrumentation phone = InstrumentationRegistry.getInstrumentation();
        // Pausing and stopping, then restarting with connectivity back, checks that a return to
        // the foreground fetches again.
        phone.callActivityOnPause(reader);
        phone.callActivityOnStop(reader);
        setOnline(true);
        serveApi();
        phone.callActivityOnRestart(reader);
        phone.callActivityOnStart(reader);
        phone.callActivityOnResume(reader);
        // Waiting for at least 40 and then settling before checking for exactly 40 catches any
        // fetch beyond the expected one.
        assertTrue(Phone.idleUntil(() -> ReaderTest.stored(reader) >= 40));
        settle();
        assertEquals(40, ReaderTest.stored(reader));
    }

    /** Runs the main looper for a second of real time, so that answers in flight arrive. */
    private static void settle() {
        // idleUntil's ten-second limit exceeds one second, so this returns after about a second of
        // real time.
        long end = System.currentTimeMillis() + 1000;
        Phone.idleUntil(() -> System.currentTimeMillis() >= end);
    }
}
