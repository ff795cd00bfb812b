/*
 * Checks VolleyGet's request helpers against a MockWebServer bound to loopback on a free port. The
 * areas covered are login and authorized calls carrying the stored session, unauthorized calls
 * carrying none, multipart uploads with progress, image decoding and the ImageLoader's cache. Each
 * test enqueues responses and fires a call with result::set as both the listener and the error
 * listener. awaitResult then pumps the main looper until a callback lands, and taken reads the
 * request the server recorded. Since success and error share one slot, a test tells them apart
 * only by comparing the value.
 */
package com.torrilix.app.Business.ServerConnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.android.volley.Request.Method;
import com.android.volley.toolbox.ImageLoader;
import com.torrilix.app.Business.ApplicationController;
import com.torrilix.app.Model.SharedPreferenceAccess.ServerPreferenceManager;
import com.torrilix.app.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
// Robolectric's native graphics have no Linux Arm build; its legacy graphics decode PNG pixels too.
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class VolleyGetTest {

    /**
     * The same four headers are served on login, written to preferences by storeSession and
     * expected on each authorized request by assertSession.
     */
    private static final Map<String, String> SESSION_HEADERS =
            Map.of("Id1", "one", "Id2", "two", "Id3", "three", "SRToken", "token");

    private final MockWebServer server = new MockWebServer();
    private final VolleyGet volley = VolleyGet.getInstance();
    /** What a listener or error listener was last given. */
    private final AtomicReference<Object> result = new AtomicReference<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; url() reads it back, so it only gives a usable
        // address after this start.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    @Test
    public void loginSessionGoesBackWithAnAuthorizedCall() throws Exception {
        // Set-Cookie arrives twice, in two letter cases; assertSession on /note later expects both
        // cookies, so login must keep each of them.
        MockResponse login = new MockResponse().setBody("{\"user\":\"ann\"}")
                .addHeader("Set-Cookie", "session=s1; Path=/; HttpOnly").addHeader("set-cookie", "route=r2");
        SESSION_HEADERS.forEach(login::addHeader);
        server.enqueue(login);
        volley.makeLoginRequest(Method.POST, url("/login"), "{\"name\":\"ann\"}", result::set, result::set);
        assertEquals("{\"user\":\"ann\"}", awaitResult().toString());
        // Taking the login request off the server's queue makes the next taken() return the /note
        // request.
        taken();

        server.enqueue(new MockResponse().setBody("{\"saved\":true}"));
        volley.makeJsonObjectRequestAuthorized(Method.POST, url("/note"), "{\"text\":\"hi\"}", result::set, result::set);
        assertEquals("{\"saved\":true}", awaitResult().toString());
        RecordedRequest note = taken();
        assertEquals("{\"text\":\"hi\"}", note.getBody().readUtf8());
        assertSession(note, url("/note"));
    }

    @Test
    public void everyAuthorizedKindSendsTheSessionAndTheStatusCallGetsTheStatus() throws Exception {
        // The session goes straight into preferences, so these calls do not depend on a login
        // having run.
        storeSession();
        server.enqueue(new MockResponse().setBody("[1,2]"));
        volley.makeJsonArrayRequestAuthorized(Method.GET, url("/list"), null, result::set, result::set);
        assertEquals("[1,2]", awaitResult().toString());
        assertSession(taken(), url("/list"));

        server.enqueue(new MockResponse().setBody("plain"));
        volley.makeStringRequestAuthorized(Method.GET, url("/text"), result::set, result::set);
        assertEquals("plain", awaitResult());
        assertSession(taken(), url("/text"));

        // The status-code call hands the listener the HTTP status as an Integer, hence the
        // comparison with 202 rather than with a body.
        server.enqueue(new MockResponse().setResponseCode(202));
        volley.makeStatusCodeRequestAuthorized(Method.PUT, url("/state"), "{\"on\":true}", result::set, result::set);
        assertEquals(202, awaitResult());
        RecordedRequest state = taken();
        assertEquals("{\"on\":true}", state.getBody().readUtf8());
        assertSession(state, url("/state"));
    }

    @Test
    public void unauthorizedKindsSendNoSession() throws Exception {
        storeSession();
        server.enqueue(new MockResponse().setBody("{}"));
        volley.makeJsonObjectRequestUnauthorized(Method.GET, url("/object"), null, result::set, result::set);
        assertEquals("{}", awaitResult().toString());
        server.enqueue(new MockResponse().setBody("[]"));
        volley.makeJsonArrayRequestUnauthorized(Method.GET, url("/array"), null, result::set, result::set);
        assertEquals("[]", awaitResult().toString());
        server.enqueue(new MockResponse().setResponseCode(204));
        volley.makeStatusCodeRequestUnauthorized(Method.POST, url("/status"), "{}", result::set, result::set);
        assertEquals(204, awaitResult());
        // Three calls were made, so three recorded requests are taken in order; none may carry a
        // cookie, Referer or session header even though a session is stored.
        for (int call = 0; call < 3; call++) {
            RecordedRequest request = taken();
            for (String name : Arrays.asList("Cookie", "Referer", "Id1", "Id2", "Id3", "SRToken")) {
                // The message names the path and the header, so a failure shows which call sent
                // which header.
                assertNull(request.getPath() + " " + name, request.getHeader(name));
            }
        }
    }

    @Test
    public void uploadsPostTheFileAndStringPartsReportingProgress() throws Exception {
        // The file name becomes the part's filename, which assertParts checks as note.txt.
        File file = new File(ApplicationController.getInstance().getCacheDir(), "note.txt");
        Files.writeString(file.toPath(), "file body");
        AtomicLong written = new AtomicLong();
        server.enqueue(new MockResponse().setBody("stored"));
        volley.uploadFile(url("/upload"), file, "caption", result::set, result::set, written::set);
        assertEquals("stored", awaitResult());
        RecordedRequest upload = taken();
        // written keeps only the last progress value, so progress must end at the full multipart
        // body size the server received, boundaries included.
        assertEquals(upload.getBodySize(), written.get());
        // uploadFile uses the part names "file" and "data"; makeMultiPartRequest below takes them
        // from its arguments and is given no progress listener.
        assertParts(upload, "file", "data");

        server.enqueue(new MockResponse().setBody("kept"));
        volley.makeMultiPartRequest(url("/upload"), "photo", file, "comment", "caption", result::set, result::set, null);
        assertEquals("kept", awaitResult());
        assertParts(taken(), "photo", "comment");
    }

    @Test
    public void imageRequestAndLoaderDecodeTheServedPngAndTheLoaderCachesIt() throws Exception {
        BufferedImage red = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
        int[] pixels = new int[3 * 2];
        Arrays.fill(pixels, Color.RED);
        red.setRGB(0, 0, 3, 2, pixels, 0, 3);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(red, "png", png);
        // Two identical responses: one for makeImageRequest and one for the loader's first get;
        // the loader's second get must come from its cache, which the request count of 2 checks.
        for (int response = 0; response < 2; response++) {
            server.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));
        }
        // Zero maximum width and height ask Volley for no downscaling, so the decoded bitmap keeps
        // its 3 by 2 size.
        volley.makeImageRequest(url("/red.png"), result::set, 0, 0, ImageView.ScaleType.CENTER_INSIDE,
                Bitmap.Config.ARGB_8888, result::set);
        assertRed((Bitmap) awaitResult());

        ImageLoader loader = volley.getImageLoader();
        ImageView view = new ImageView(ApplicationController.getInstance());
        loader.get(url("/red.png"), ImageLoader.getImageListener(view, 0, 0));
        // The loader hands bitmaps over after a 100 ms batching delay on the main looper.
        assertTrue(Phone.idleUntil(() -> {
            Phone.idleFor(100);
            return view.getDrawable() != null;
        }));
        Bitmap loaded = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertRed(loaded);
        // The second get returns the very same Bitmap object straight from the returned container,
        // showing the loader answered from its memory cache.
        assertSame(loaded, loader.get(url("/red.png"), ImageLoader.getImageListener(view, 0, 0)).getBitmap());
        assertEquals(2, server.getRequestCount());
    }

    private String url(String path) {
        // assertSession compares the Referer with this exact string, so the host must match what
        // the call was given.
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    private Object awaitResult() {
        // Ten seconds at most; getAndSet(null) then empties the slot, so the next call's callback
        // cannot be confused with this one.
        assertTrue("no callback", Phone.idleUntil(() -> result.get() != null));
        return result.getAndSet(null);
    }

    private RecordedRequest taken() throws InterruptedException {
        // The five-second limit makes a call that never reaches the server fail with "no request"
        // instead of hanging.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull("no request", request);
        return request;
    }

    private static void storeSession() {
        ApplicationController app = ApplicationController.getInstance();
        // The cookies are stored as "name=value; name=value", the form that assertSession splits
        // on "; ".
        ServerPreferenceManager.getInstance().setCookiePreference(app, "session=s1; route=r2");
        ServerPreferenceManager.getInstance().setHeaderPreference(app, SESSION_HEADERS);
    }

    /** The cookies in either order (the JDK's client lists repeated headers reversed), and the rest. */
    private static void assertSession(RecordedRequest request, String url) {
        // Comparing as sets accepts either cookie order.
        assertEquals(new HashSet<>(Arrays.asList("session=s1", "route=r2")),
                new HashSet<>(Arrays.asList(request.getHeader("Cookie").split("; "))));
        SESSION_HEADERS.forEach((name, value) -> assertEquals(value, request.getHeader(name)));
        assertEquals(url, request.getHeader("Referer"));
    }

    private static void assertParts(RecordedRequest request, String filePart, String stringPart) {
        assertTrue(request.getHeader("Content-Type").startsWith("multipart/form-data; boundary="));
        String body = request.getBody().readUtf8();
        assertTrue(body, body.contains("name=\"" + filePart + "\"; filename=\"note.txt\""));
        // Each match captures a part's name and the content between the blank line ending its
        // headers and the next boundary line. DOTALL lets .*? cross lines, and the lazy
        // quantifiers stop at the nearest boundary. For example, a part named data holding caption
        // gives data mapped to caption.
        Matcher part = Pattern.compile("name=\"([^\"]+)\".*?\r\n\r\n(.*?)\r\n--", Pattern.DOTALL).matcher(body);
        Map<String, String> parts = new HashMap<>();
        while (part.find()) {
            parts.put(part.group(1), part.group(2));
        }
        // Map equality also rules out any extra part beyond the file and string parts.
        assertEquals(Map.of(filePart, "file body", stringPart, "caption"), parts);
    }

    private static void assertRed(Bitmap bitmap) {
        assertEquals(3, bitmap.getWidth());
        assertEquals(2, bitmap.getHeight());
        // Pixel (2,1) is the bottom-right of the 3 by 2 grid, so a decode that stopped early would
        // not pass.
        assertEquals(Color.RED, bitmap.getPixel(2, 1));
    }
}
