/*
 * These tests drive FilePlugin's nativeAction through the plugin instance that RalviTia's own
 * PluginManager holds, the same way the page would reach it. A local HttpServer stands in for the
 * download URL and can give HEAD and GET different statuses. Each call gets a fresh Callback, and
 * the tests check both the message it receives and the file left in the activity's files
 * directory.
 */
package com.zenmetor.fileplugin;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pt.ralvitia.ralvitia.RalviTia;
import pt.ralvitia.ralvitia.RalviTiaLaunch;

/** nativeAction through the FilePlugin that RalviTia's own PluginManager holds, as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class FilePluginTest {

    /**
     * Rebuilt before each test, so every test starts with a freshly created activity and its
     * plugin.
     */
    private RalviTia activity;
    private HttpServer server;
    /**
     * Replaced on every execute call, so assertOk and the result checks always read the most
     * recent call's outcome.
     */
    private RalviTiaLaunch.Callback callback;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(RalviTia.class).setup().get();
    }

    @After
    public void stop() {
        // A test may never call serve, so the server can still be null here.
        if (server != null) server.stop(0);
    }

    /** Serves body at /settings.xml on 127.0.0.1, answering HEAD and GET with the given statuses; returns its URL. */
    private String serve(int headStatus, int getStatus, String body) throws Exception {
        // Some tests call serve more than once, and each call replaces the previous server.
        if (server != null) server.stop(0);
        // Port 0 lets the system choose a free port, which the returned URL then reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/settings.xml", exchange -> {
            byte[] bytes = body.getBytes(UTF_8);
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            // A length of -1 sends no response body, as a HEAD reply needs, while a GET reply
            // declares the exact byte count.
            exchange.sendResponseHeaders(head ? headStatus : getStatus, head ? -1 : bytes.length);
            if (!head) exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/settings.xml";
    }

    private boolean execute(String action, JSONObject argument) throws Exception {
        callback = new RalviTiaLaunch.Callback(RalviTiaLaunch.webView(activity).getCordovaWebView());
        // The argument goes in as a JSON string wrapped in a one-element array, not as a
        // JSONObject.
        return RalviTiaLaunch.filePlugin(activity).execute(action, new JSONArray().put(argument.toString()), callback);
    }

    private boolean nativeAction(String file, String url) throws Exception {
        return execute("nativeAction", new JSONObject().put("result", "success").put("file", file)
                .put("downloadurl", url).put("base_path", "www/xml/"));
    }

    private void assertOk(String message) throws Exception {
        // getStatus returns an int, so the test compares it against the enum's ordinal; await
        // blocks for up to ten seconds.
        assertEquals(PluginResult.Status.OK.ordinal(), callback.await().getStatus());
        assertEquals(message, callback.result.getStrMessage());
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), UTF_8);
    }

    @Test
    public void firstRunSeedsTheBundledFile() throws Exception {
        String bundled;
        try (InputStream in = activity.getAssets().open("www/xml/settings.xml")) {
            bundled = new String(in.readAllBytes(), UTF_8);
        }

        // No settings.xml exists in the files directory yet, so the bundled asset wins over the
        // served body both as the reply and as the written file.
        assertTrue(nativeAction("settings.xml", serve(200, 200, "served\n")));

        assertOk(bundled);
        assertEquals(bundled, read(new File(activity.getFilesDir(), "settings.xml")));
    }

    @Test
    public void refreshTakesTheDownloadOnlyWhenTheUrlAnswers200() throws Exception {
        File settings = new File(activity.getFilesDir(), "settings.xml");
        // A file already in place makes this a refresh rather than a first run.
        Files.write(settings.toPath(), "<old/>\n".getBytes(UTF_8));

        String served = "<settings>\n  <new/>\n</settings>\n";

        nativeAction("settings.xml", serve(200, 200, served));
        assertOk(served);
        assertEquals(served, read(settings));
        // The download runs off the main thread, where Android refuses network connections.
        assertNotSame(Looper.getMainLooper().getThread(), callback.thread);

        // A 404 leaves the previously downloaded content in place.
        nativeAction("settings.xml", serve(404, 404, "<missing/>\n"));
        assertOk(served);

        // A HEAD that answers 200 with a GET that fails keeps the old file.
        nativeAction("settings.xml", serve(200, 500, "<error/>\n"));
        assertOk(served);
    }

    @Test
    public void refusesWithoutSuccessAndOtherActions() throws Exception {
        // Without "result":"success", execute returns false and sends an ERROR with a fixed
        // message.
        assertFalse(execute("nativeAction", new JSONObject().put("file", "settings.xml")));
        assertEquals(PluginResult.Status.ERROR.ordinal(), callback.result.getStatus());
        assertEquals("Oops, Error :(", callback.result.getStrMessage());

        // An unknown action returns false and never calls back, so the result stays null.
        assertFalse(execute("otherAction", new JSONObject().put("result", "success")));
        assertNull(callback.result);
    }

    @Test
    public void fileNameClimbingOutOfTheFilesDirIsNeitherWrittenNorRead() throws Exception {
        // The target file sits in the parent of the files directory, which "../x" would reach.
        File outside = new File(activity.getFilesDir().getParentFile(), "x");
        Files.write(outside.toPath(), "outside\n".getBytes(UTF_8));

        nativeAction("../x", serve(200, 200, "replaced\n"));

        // The reply is empty, and the outside file keeps its original content.
        assertOk("");
        assertEquals("outside\n", read(outside));
    }
}
