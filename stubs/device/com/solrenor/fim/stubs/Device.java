// Stand-in for the Android device, and the app's start. Robolectric is the Android host here; this class
// does the device's part and no more: it starts the server stand-in (AppServer) on a content folder, points
// the http and https proxies at it and trusts its certificate, then takes host events, one a line on
// standard input:
//   start [url]  the launcher intent to MainActivity, with the "url" extra that a notification would carry
//   focus        the top screen loses and regains window focus
//   tap URL      the page in the top WebView asks to go to URL (its WebViewClient is asked first)
//   close        press the top screen's closeButton
//   back         press back on the top screen
//   offline, online
// After each event it runs the main looper until the app settles, then prints each open screen and the
// app's new log lines. Like Android it builds each Activity that the app starts from its Intent, gives the
// top screen window focus, and drops those that finish. The device has mounted external storage with free
// space, and Play services installed.
package com.solrenor.fim.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrenor.fim.MainActivity;
import com.solrenor.fim.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

public class Device {

    public final AppServer server;
    public final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<? extends Activity> focused;
    private int logsShown;
    // AsyncTasks run as the app asks (one after the other), counted from execute() to their result
    private final AtomicInteger tasksRunning = new AtomicInteger();

    public Device(File content) throws IOException {
        server = new AppServer(content);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyHost", "127.0.0.1");
        HttpsURLConnection.setDefaultSSLSocketFactory(AppServer.tls.getSocketFactory());
        setOnline(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasksRunning.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    tasksRunning.decrementAndGet();
                }
            });
        });
    }

    public void close() {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    // Offline, the network says so and the proxies point at a closed port
    private void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        System.setProperty("http.proxyPort", online ? String.valueOf(server.port()) : "1");
        System.setProperty("https.proxyPort", online ? String.valueOf(server.tunnelPort()) : "1");
    }

    private ActivityController<? extends Activity> topScreen() {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1);
    }

    public Activity top() {
        return topScreen() == null ? null : topScreen().get();
    }

    public void handle(String line) throws Exception {
        String[] words = line.trim().split("\\s+", 2);
        String argument = words.length > 1 ? words[1] : null;
        switch (words[0]) {
            case "start":
                Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
                if (argument != null)
                    intent.putExtra("url", argument);
                app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case "focus":
                focused.windowFocusChanged(false).windowFocusChanged(true);
                break;
            case "tap":
                WebView webView = webView(top());
                // Only the String form of shouldOverrideUrlLoading is asked here. Android asks the
                // WebResourceRequest form, whose WebViewClient default hands the URL on to this
                // one, so an app that overrides only the request form is not consulted.
                if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, argument))
                    webView.loadUrl(argument);
                break;
            case "close":
                top().findViewById(R.id.closeButton).performClick();
                break;
            case "back":
                // onBackPressed is called directly. Android first dispatches a back key event, so
                // overrides of onKeyDown and onKeyUp are skipped here.
                top().onBackPressed();
                break;
            case "offline":
            case "online":
                setOnline(words[0].equals("online"));
                break;
            default:
                throw new IllegalArgumentException("unknown event: " + line);
        }
        settle();
    }

    // Runs the main looper and follows the screens until no task runs and nothing is queued, a minute at most
    public void settle() throws Exception {
        long end = System.currentTimeMillis() + 60000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while ((followScreens() || tasksRunning.get() > 0 || !shadowOf(Looper.getMainLooper()).isIdle())
                && System.currentTimeMillis() < end);
    }

    // Builds the Activities that were started, drops those that finished, gives the top one focus
    private boolean followScreens() throws ClassNotFoundException {
        boolean changed = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; changed = true) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() creates, starts and resumes each new Activity. The screens beneath it are
            // never paused or stopped here, unlike Android, which pauses an Activity once another
            // covers it; only their window focus goes.
            screens.add(Robolectric.buildActivity(type, intent).setup());
        }
        for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
            if (screen.get().isFinishing()) {
                screens.remove(screen);
                screen.pause().stop().destroy();
                changed = true;
            }
        }
        ActivityController<? extends Activity> top = topScreen();
        if (top != focused) {
            if (focused != null && screens.contains(focused))
                focused.windowFocusChanged(false);
            focused = top;
            if (top != null)
                top.windowFocusChanged(true);
            changed = true;
        }
        return changed;
    }

    public static WebView webView(Activity activity) {
        ViewGroup placeholder = activity.findViewById(R.id.webViewPlaceholder);
        for (int i = 0; placeholder != null && i < placeholder.getChildCount(); i++) {
            if (placeholder.getChildAt(i) instanceof WebView)
                return (WebView) placeholder.getChildAt(i);
        }
        return null;
    }

    public static String pageOf(Activity activity) {
        WebView webView = webView(activity);
        return webView == null || webView.getVisibility() != View.VISIBLE ? null : shadowOf(webView).getLastLoadedUrl();
    }

    public static String describe(Activity activity) {
        StringBuilder text = new StringBuilder(activity.getClass().getSimpleName());
        TextView label = activity.findViewById(R.id.statusLabel);
        if (label != null && label.getVisibility() == View.VISIBLE)
            text.append(" | status: ").append(label.getText());
        ProgressBar bar = activity.findViewById(R.id.progressBar);
        if (bar != null && bar.getVisibility() == View.VISIBLE)
            text.append(" | progress: ").append(bar.isIndeterminate() ? "busy" : bar.getProgress() + "%");
        String page = pageOf(activity);
        if (page != null)
            text.append(" | page: ").append(page);
        return text.toString();
    }

    public void print() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(MainActivity.APP_LOG_ID);
        for (; logsShown < logs.size(); logsShown++)
            System.out.println("log: " + logs.get(logsShown).msg);
        if (screens.isEmpty())
            System.out.println("screen: none open");
        for (ActivityController<? extends Activity> screen : screens)
            System.out.println("screen: " + describe(screen.get()));
    }

    public static void main(String[] args) {
        System.setProperty("device.content", args.length > 0 ? args[0] : "stubs/content");
        Result result = JUnitCore.runClasses(Host.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    // Robolectric runs the device as a test; the JDK does its TLS, as Conscrypt is not on every machine
    @RunWith(RobolectricTestRunner.class)
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public static class Host {
        @Test
        public void run() throws Exception {
            Device device = new Device(new File(System.getProperty("device.content")));
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) {
                if (line.isBlank())
                    continue;
                System.out.println("> " + line);
                try {
                    device.handle(line);
                } catch (Exception e) {
                    System.out.println("event failed: " + e);
                }
                device.print();
            }
            device.close();
        }
    }
}
