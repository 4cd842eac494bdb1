/*
 * Runs the app end to end under Robolectric. Each test copies stubs/content into a temporary
 * folder and starts a Device on it. It then sends events such as start, focus, tap, close and
 * offline. Finally it checks the top screen's page and what AppServer recorded: requests, tokens
 * and stats. Some tests call DatasManager directly after loading the config into it. Tests that
 * change the served content rewrite files in the copy, since the server reads them again at each
 * request.
 */
package com.solrenor.fim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.solrenor.fim.Helpers.NotificationHelper;
import com.solrenor.fim.stubs.Device;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;

// The app's jobs, run on the device stand-in against the server stand-in serving a copy of stubs/content
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppTest {

    /**
     * Both the path the app fetches its config from and the file in the content folder.
     * PACKAGE_URL must appear in it word for word for setPackageUrl to change anything.
     */
    private static final String CONFIG = "standalones_configs/config_fim_2.0.json";
    private static final String PACKAGE_URL = "http://www.cdn.example/packages/fim.zip";

    /**
     * The rule removes the copy after every test, so edits never reach the next test or
     * stubs/content.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File content;
    private Device device;

    @Before
    public void startDevice() throws IOException {
        content = folder.newFolder("content");
        Path example = Paths.get("stubs/content");
        // The walk's stream is closed by the try. Only regular files are copied, and their folders
        // are made as needed, so an empty folder in stubs/content is not copied.
        try (Stream<Path> paths = Files.walk(example)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                if (Files.isRegularFile(path)) {
                    Path copy = content.toPath().resolve(example.relativize(path).toString());
                    Files.createDirectories(copy.getParent());
                    Files.copy(path, copy);
                }
            }
        }
        // a new process: nothing in memory
        DatasManager.getInstance().configurationJson = null;
        DatasManager.getInstance().wsUrl = null;
        DatasManager.getInstance().statsUrl = null;
        // The Device comes last, once the content is in place, since its server answers from that
        // folder.
        device = new Device(content);
    }

    @After
    public void stopDevice() {
        // Stops the server and clears the proxy settings, so the next test's Device sets its own
        // ports.
        device.close();
    }

    private String page() {
        // Null when the top screen has no visible WebView.
        return Device.pageOf(device.top());
    }

    private void write(String path, String text) throws IOException {
        Files.createDirectories(new File(content, path).getParentFile().toPath());
        Files.write(new File(content, path).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private void setPackageUrl(String url) throws IOException {
        // Every occurrence is replaced. If the config lacks PACKAGE_URL, it is written back
        // unchanged.
        String config = new String(Files.readAllBytes(new File(content, CONFIG).toPath()), StandardCharsets.UTF_8);
        write(CONFIG, config.replace(PACKAGE_URL, url));
    }

    private DatasManager managerWithConfig() throws Exception {
        DatasManager manager = DatasManager.getInstance();
        // Puts the config straight into the singleton with no request, so its methods can be
        // called without a start.
        manager.configurationJson = new JSONObject(new String(Files.readAllBytes(new File(content, CONFIG).toPath()), StandardCharsets.UTF_8));
        return manager;
    }

    @Test
    public void firstStartDownloadsThePackageAndPlaysIt() throws Exception {
        // handle() returns only once the app has settled, so the download and unzip are already
        // over here.
        device.handle("start");
        // MainActivity has finished and been dropped, and only the player is left.
        assertEquals(1, device.screens.size());
        assertTrue(device.top() instanceof PlayerActivity);
        assertTrue(page().startsWith("file:///"));
        assertTrue(page().endsWith("/ipc/42/index.html"));
        // The " over TLS" suffix shows the config came over https.
        assertTrue(device.server.requests.contains("GET /" + CONFIG + " over TLS"));
        assertTrue(device.server.requests.contains("GET /packages/fim.zip"));
        // the downloaded page's script reaches no other origin from file:
        assertFalse(Device.webView(device.top()).getSettings().getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void plainUrlIsPlayedAsItIsAndNotChecked() throws Exception {
        // The package URL now names a plain page instead of a zip.
        setPackageUrl("http://www.plain.example/welcome.html");
        device.handle("start");
        assertEquals("http://www.plain.example/welcome.html", page());
        // the notifications follow the package's NOTIFICATIONS_ISSUE_ID
        assertEquals(Set.of(7), device.server.tokens.values().iterator().next());
        // From here the requests are counted afresh, so the check below sees only what the focus
        // sends.
        device.server.requests.clear();
        device.handle("focus");
        // For a plain page, focus makes no request, so there is no config or package check.
        assertTrue(device.server.requests.isEmpty());
    }

    @Test
    @Config(qualifiers = "fr")
    public void packageForTheDeviceLanguageComesThroughTheConnector() throws Exception {
        device.handle("start");
        assertTrue(page().endsWith("/ipc/42/index.html"));
        // The query value is the package folder's URL, percent-encoded, and the server answers
        // with that folder zipped.
        assertTrue(device.server.requests.contains("GET /ws/download?ipcUrl=http%3A%2F%2Fwww.cdn.example%2Fpackages%2Ffim"));
    }

    @Test
    @Config(qualifiers = "de")
    public void packageWithoutTheDeviceLanguageIsTheFirst() throws Exception {
        // Only the loaded config decides this. Nothing is started or downloaded.
        assertEquals(PACKAGE_URL, managerWithConfig().getRootPackageUrl());
    }

    @Test
    public void nextStartWithTheSamePackageDownloadsNothing() throws Exception {
        device.handle("start");
        device.server.requests.clear();
        device.handle("start");
        // A second start only checks the package with HEAD and does not fetch it again.
        assertTrue(device.server.requests.contains("HEAD /packages/fim.zip"));
        assertFalse(device.server.requests.contains("GET /packages/fim.zip"));
        assertTrue(page().endsWith("/ipc/42/index.html"));
    }

    @Test
    public void offlineStartPlaysTheSavedConfigAndPackage() throws Exception {
        device.handle("start");
        // With no config in memory, the next start must read the one saved by the first start.
        DatasManager.getInstance().configurationJson = null;
        device.handle("offline");
        device.server.requests.clear();
        device.handle("start");
        assertTrue(page().endsWith("/ipc/42/index.html"));
        // An empty list shows the server was never reached, as offline the proxies point at port
        // 1.
        assertTrue(device.server.requests.isEmpty());
    }

    @Test
    public void offlineStartWithoutSavedConfigShowsTheError() throws Exception {
        device.handle("offline");
        device.handle("start");
        TextView label = device.top().findViewById(R.id.statusLabel);
        // With no saved config to fall back on, the start ends on MAIN_ERROR in the status label.
        assertEquals(device.top().getString(R.string.MAIN_ERROR), label.getText().toString());
    }

    @Test
    public void urlTypes() throws Exception {
        DatasManager manager = managerWithConfig();
        // A connector link: its ipcUrl value is percent-encoded again onto the web service's
        // download URL, as the next line shows.
        Hashtable<String, String> connector = manager.checkUrlType("http://www.reader.example/r?ipcUrl=http://www.cdn.example/packages/fim");
        assertEquals("1", connector.get("urlType"));
        assertEquals("http://www.ws.example/ws/download?ipcUrl=http%3A%2F%2Fwww.cdn.example%2Fpackages%2Ffim", connector.get("url"));
        // A zip URL is a package, type "2".
        assertEquals("2", manager.checkUrlType(PACKAGE_URL).get("urlType"));
        Hashtable<String, String> page = manager.checkUrlType("http://www.cdn.example/packages/fim/index.html");
        assertEquals("2", page.get("urlType"));
        assertEquals(PACKAGE_URL, page.get("url"));
        // A page outside any package folder is type "3" and keeps its URL.
        Hashtable<String, String> plain = manager.checkUrlType("http://www.cdn.example/news/today.html");
        assertEquals("3", plain.get("urlType"));
        assertEquals("http://www.cdn.example/news/today.html", plain.get("url"));
    }

    private Hashtable<String, String> unzip(String... namesAndTexts) throws IOException {
        DatasManager manager = DatasManager.getInstance();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(manager.getPackageFile()))) {
            // Arguments alternate between an entry name and its text. A name ending in "/" with ""
            // makes a folder entry. An odd count runs off the end of the array.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // The URL and md5 are fixed, and the callback never cancels and ignores progress. Null is
        // the refusal these tests look for.
        return manager.unzipPackageWithUrlAndContentMd5("http://www.cdn.example/evil.zip", "md5", new IAsyncTaskWithProgress() {
            public void onProgressUpdate(Integer... values) {
            }

            public boolean isCancelled() {
                return false;
            }
        });
    }

    @Test
    public void unzipRefusesPackagesWithEntriesThatFailOrLeaveTheirFolder() throws Exception {
        // Offline, the start downloads nothing, so the zips written below are the only packages
        // unzipped.
        device.handle("offline");
        device.handle("start");
        File documents = DatasManager.getInstance().getDocumentFolder();
        // "../evil.txt" would land beside the document folder, and a refusal must leave it
        // unwritten.
        assertNull(unzip("../evil.txt", "x", "issues/", "", "issues/Issue.json", "{\"issue\":{\"id\":\"5\"}}"));
        assertFalse(new File(documents, "evil.txt").exists());
        // the folder of images/logo.png is not in the zip, so that entry can't be written
        assertNull(unzip("issues/", "", "issues/Issue.json", "{\"issue\":{\"id\":\"5\"}}", "images/logo.png", "png"));
        // A refused package leaves nothing of issue 5 behind.
        assertFalse(new File(documents, "5").exists());
        // Here the entries are harmless, but the issue id itself climbs out of the folder.
        assertNull(unzip("issues/", "", "issues/Issue.json", "{\"issue\":{\"id\":\"../../escape\"}}"));
    }

    @Test
    public void playerRestartsTheAppWhenThePackageOrItsUrlChanged() throws Exception {
        device.handle("start");
        Activity first = device.top();
        // The server zips the folder at each request, so this edit changes the zip's bytes and its
        // Content-MD5.
        write("packages/fim/issues/Issue.json", "{\"issue\":{\"id\":\"43\"}}");
        device.handle("focus");
        // A new player replaces the old one instead of adding a screen.
        assertNotSame(first, device.top());
        assertEquals(1, device.screens.size());
        assertTrue(page().endsWith("/ipc/43/index.html"));

        write("packages/fim2/index.html", "<p>second</p>");
        write("packages/fim2/issues/Issue.json", "{\"issue\":{\"id\":\"44\"}}");
        // The config now names another folder, which the server zips in the same way.
        setPackageUrl("http://www.cdn.example/packages/fim2.zip");
        device.handle("focus");
        assertTrue(page().endsWith("/ipc/44/index.html"));
    }

    @Test
    public void focusWithNothingChangedKeepsThePlayer() throws Exception {
        device.handle("start");
        Activity player = device.top();
        device.server.requests.clear();
        device.handle("focus");
        assertSame(player, device.top());
        // Exactly two requests, in this order: the config again, then a HEAD of the package.
        assertEquals(List.of("GET /" + CONFIG + " over TLS", "HEAD /packages/fim.zip"), device.server.requests);
    }

    @Test
    public void playerLinksOpenALinkScreenOrAreReadAsCommands() throws Exception {
        device.handle("start");
        // The js2objc scheme is read as a command. It opens no screen and only logs.
        device.handle("tap js2objc://openFullScreen/1");
        assertEquals(1, device.screens.size());
        assertTrue(ShadowLog.getLogsForTag(MainActivity.APP_LOG_ID).stream().anyMatch(log -> log.msg.equals("Command openFullScreen received from JS")));
        // The httpf scheme opens a BlankActivity on the same address over http.
        device.handle("tap httpf://www.plain.example/news.html");
        assertTrue(device.top() instanceof BlankActivity);
        assertEquals("http://www.plain.example/news.html", page());
    }

    @Test
    public void notificationUrlOpensALinkScreenThenTheStartGoesOn() throws Exception {
        // The "url" extra opens a link screen before the start does its own work.
        device.handle("start http://www.plain.example/news.html");
        assertTrue(device.top() instanceof BlankActivity);
        assertEquals("http://www.plain.example/news.html", page());
        // Closing the link screen lets the start finish, leaving only the player.
        device.handle("close");
        assertEquals(1, device.screens.size());
        assertTrue(page().endsWith("/ipc/42/index.html"));
    }

    @Test
    public void linkScreenShowsAPackageFromItsIndexElseItsUrl() throws Exception {
        // A package URL given as the extra is unzipped and shown from its index, like the player,
        // with file access limited as well.
        device.handle("start " + PACKAGE_URL);
        assertTrue(page().endsWith("/ipc/42/index.html"));
        assertFalse(Device.webView(device.top()).getSettings().getAllowUniversalAccessFromFileURLs());
        device.handle("close");
        // The server answers 404 for this zip, so the URL itself is loaded.
        device.handle("start http://www.cdn.example/packages/missing.zip");
        assertEquals("http://www.cdn.example/packages/missing.zip", page());
    }

    @Test
    public void linkScreenFullscreenModeAndNestedLinks() throws Exception {
        device.handle("start http://www.plain.example/news.html");
        Activity first = device.top();
        // The first link screen enters fullscreen mode, then the next tap opens a second link
        // screen on top.
        device.handle("tap js2objc://openFullScreen");
        device.handle("tap httpf://www.plain.example/more.html");
        assertEquals("http://www.plain.example/more.html", page());
        assertEquals("http://www.plain.example/news.html", Device.pageOf(first));
        // The first close closes only the nested screen, and the first screen keeps its WebView.
        device.handle("close");
        assertSame(first, device.top());
        assertNotNull(Device.webView(first));
        // the first screen is still in fullscreen mode
        device.handle("close");
        assertSame(first, device.top());
        // In fullscreen mode, close stays on the screen, and the last URL it loaded contains
        // closeFullscreenAction.
        assertTrue(page().contains("closeFullscreenAction"));
        device.handle("tap js2objc://closeFullScreen");
        device.handle("close");
        // Once closeFullScreen is received, close finishes the first screen.
        assertNotSame(first, device.top());
    }

    @Test
    public void playerRegistersItsTokenForItsIssueOnce() throws Exception {
        device.handle("start");
        // The token is read back from the app's own notification preferences, with the top
        // activity as the Context.
        String token = NotificationHelper.getRegistrationId(device.top());
        assertEquals(Map.of(token, Set.of(42)), device.server.tokens);
        device.handle("start");
        // A second start adds no token and no issue.
        assertEquals(Map.of(token, Set.of(42)), device.server.tokens);
    }

    @Test
    public void openingADownloadedIssueSendsItsStats() throws Exception {
        device.handle("start");
        assertEquals(1, device.server.stats.size());
        // The server URL-decodes the whole body, so the fields are compared in plain text. Those
        // after the event code are the message's values.
        assertTrue(device.server.stats.get(0).startsWith("issueId=42&pageId=0&event=18&"));
    }
}
