/*
 * Shows one URL in a WebView. A background check first decides whether the URL is a plain page or
 * a zip package, and a package is downloaded and its index file opened from local storage.
 * onCreate reads the target and the fullscreen flag from the intent, then starts executeNextState,
 * a small state machine that CheckUrlTask and DownloadPackageTask resume from their onPostExecute.
 * Orientation stays locked and the screen stays on until a page is shown; onDestroy releases both
 * again and cancels the pending task. LinkWebViewClient handles special links: js2objc commands
 * toggle the fullscreen flag that the close button reads, and links containing httpf open a fresh
 * BlankActivity.
 */
package com.solrenor.fim;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrenor.fim.Helpers.Helper;

import java.io.File;
import java.util.Hashtable;

public class BlankActivity extends Activity {

    /**
     * Steps of the load workflow. executeNextState switches on the current value, and each branch
     * sets the next value before it starts a task whose result returns into executeNextState.
     * stateLaunchingPackage has no case, so a call made after the page is shown does nothing.
     */
    private enum mState {
        stateInit,
        stateCheckingUrlType,
        stateDownloadingPackage,
        stateLaunchingPackage,
        stateGeneralError
    }

    /**
     * URL from the "targetUrl" extra. CheckUrlTask classifies it, and it is the page loaded when a
     * package download yields no issueId.
     */
    public String blankUrlTarget;
    /**
     * When true, the close button asks the page to leave fullscreen instead of finishing. It
     * starts from the "fullscreenMode" extra and is flipped by the js2objc openFullScreen and
     * closeFullScreen commands.
     */
    protected Boolean mIpcFullscreenMode;
    protected mState mCurrentState;
    /**
     * Set once the URL type is known. navigateTo allows file access from file URLs only when this
     * is true, because only unzipped packages are opened from file paths.
     */
    protected Boolean mIsLocalPackage;

    protected WebView mWebView;
    protected WebSettings mWebSettings;
    protected LinkWebViewClient mWebViewClient;
    protected Button mCloseButton;
    protected FrameLayout webViewPlaceholder;
    /**
     * Task now running for the workflow, kept so onDestroy can cancel it; it is replaced each time
     * a step starts a new task.
     */
    public AsyncTask currentTask;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blank);

        // Buttons
        mCloseButton = findViewById(R.id.closeButton);
        // Close button
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In fullscreen mode the page is asked through JavaScript to close its own
                // fullscreen view, and the typeof guard leaves pages without that function
                // untouched. Otherwise the activity finishes.
                if(mIpcFullscreenMode) {
                    mWebView.loadUrl("javascript:if (typeof window.ipc_player.closeFullscreenAction == 'function') window.ipc_player.closeFullscreenAction();");
                } else {
                    // close this view
                    mWebView = null;
                    finish();
                }
            }
        });

        // Builds the WebView and starts the workflow only when no view exists yet. The view is
        // created in code and then attached to the layout placeholder below.
        if(mWebView == null) {
            mWebView = new WebView(this);
            // Passing true also clears disk files, so pages and packages loaded before are fetched
            // again.
            mWebView.clearCache(true);
            mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


            Intent intent = getIntent();
            blankUrlTarget = intent.getStringExtra("targetUrl");
            // A missing extra yields false, so the close button finishes the activity until a page
            // sends openFullScreen.
            mIpcFullscreenMode = intent.getBooleanExtra("fullscreenMode", false);

            mCurrentState = mState.stateInit;
            // Starts false, so navigateTo refuses file-URL access unless the package path later
            // sets it to true.
            mIsLocalPackage = false;

            // hide webview
            mWebView.setVisibility(View.INVISIBLE);

            // Runs the stateInit step, which starts CheckUrlTask; the rest of the workflow
            // continues from that task's onPostExecute.
            executeNextState(null);
        }

        // Ading webview to placeholder (if present)
        webViewPlaceholder = findViewById(R.id.webViewPlaceholder);

        // Removing webView from his old parent (if present)
        if(mWebView.getParent() != null) {
            ((FrameLayout) mWebView.getParent()).removeView(mWebView);
        }

        if (mWebView != null && webViewPlaceholder != null) {
            webViewPlaceholder.addView(mWebView);
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes the orientation lock and the keep-screen-on flag set in stateInit, which matters
        // when the activity closes before any page was shown.
        super.onDestroy();
        // Restore locked orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        // Allows the sceen to power off
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A cancelled AsyncTask skips onPostExecute, so executeNextState is not run for a
        // destroyed activity.
        if(currentTask != null) {
            currentTask.cancel(true);
        }
    }

    /**
     * Looks the label up on every call and skips the update when the layout has no statusLabel.
     */
    protected void updateStatusLabel(String label) {
        // Updates state label
        TextView tv = findViewById(R.id.statusLabel);
        if(tv != null) {
            tv.setText(label);
        }
    }

    /**
     * A negative value switches the bar to indeterminate. Any other value is a percentage on a 0
     * to 100 scale, so 45 fills 45 of 100. Task progress arrives here through onProgressUpdate.
     */
    protected void updateProgress(int progress) {
        // Update progress bar
        ProgressBar progBar = findViewById(R.id.progressBar);
        if(progBar != null) {
            if(progress < 0) {
                progBar.setIndeterminate(true);
            } else {
                progBar.setIndeterminate(false);
                progBar.setMax(100);
                progBar.setProgress(progress);
            }
        }
    }

    /**
     * Sets up the WebView, loads targetUrl, then hides the progress bar and status label. It is
     * called once, at the step that shows the page. The client is installed before loading, so
     * links on the first page are already intercepted.
     */
    protected void navigateTo(String targetUrl) {

        // Link listener
        mWebViewClient = new LinkWebViewClient();
        mWebView.setWebViewClient(mWebViewClient);

        // Webview and iPC settings
        mWebSettings = mWebView.getSettings();
        mWebSettings.setSupportZoom(true);
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setUseWideViewPort(true);
        // The file-access settings exist from API 16. Universal access from file URLs stays off in
        // every case, so a local package can read its sibling files but no other origins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            // Only downloaded local packages need cross-file access from file URLs
            boolean localPackage = mIsLocalPackage != null && mIsLocalPackage;
            mWebSettings.setAllowFileAccessFromFileURLs(localPackage);
            mWebSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        // From API 17 on, media may start playing without a tap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            mWebSettings.setMediaPlaybackRequiresUserGesture(false);
        // With the wide viewport enabled, this minimal initial scale makes the page open zoomed
        // out to its overview width.
        mWebView.setInitialScale(1);
        // A transparent background lets the activity layout show wherever the page draws nothing.
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setVisibility(View.VISIBLE);
        mWebView.loadUrl(targetUrl);

        ProgressBar progBar = findViewById(R.id.progressBar);
        progBar.setVisibility(View.INVISIBLE);

        TextView textView = findViewById(R.id.statusLabel);
        textView.setVisibility(View.INVISIBLE);

    }

    /**
     * Moves the workflow one step forward from mCurrentState. inputObject carries the Hashtable
     * returned by the previous task and is null on the first call. It touches views, so it runs on
     * the main thread, and the tasks call it from onPostExecute.
     */
    public void executeNextState(Object inputObject) {

        try {

            switch(mCurrentState) {

                case stateInit: {

                    // Put progress bar in indeterminate mode
                    updateProgress(-1);

                    // Lock current orientation for the whole workflow
                    Helper.lockOrientation(BlankActivity.this);

                    // Prevents screen from turning off
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    updateStatusLabel(getResources().getString(R.string.MAIN_CONFIG_DOWNLOAD));
                    // The state is advanced before the task starts, so the task's onPostExecute
                    // lands in the stateCheckingUrlType branch.
                    mCurrentState = mState.stateCheckingUrlType;

                    currentTask = new CheckUrlTask().execute();

                    break;
                }

                case stateCheckingUrlType: {

                    @SuppressWarnings("unchecked")
                    Hashtable<String, String> inputFromPreviousState = (Hashtable<String, String>)inputObject;

                    updateStatusLabel(getResources().getString(R.string.MAIN_PACKAGE_DOWNLOAD));

                    String packageUrlType = inputFromPreviousState.get("urlType");
                    String targetUrl = inputFromPreviousState.get("url");

                    // Zip types are downloaded and opened locally, and a standard URL is loaded
                    // directly. A urlType that matches none of the three leaves the state as it
                    // is, and no further step follows.
                    switch(packageUrlType) {
                        case DatasManager.URL_TYPE_IPCZIP:
                        case DatasManager.URL_TYPE_EXTERNALZIP: {
                            // Package to download

                            mIsLocalPackage = true;
                            mCurrentState = mState.stateDownloadingPackage;

                            // The result map comes back through DownloadPackageTask.onPostExecute
                            // into the stateDownloadingPackage branch.
                            currentTask = new DownloadPackageTask().execute(targetUrl);

                            break;
                        }
                        case DatasManager.URL_TYPE_STANDARDURL: {
                            // Browse the url directly

                            mIsLocalPackage = false;
                            mCurrentState = mState.stateLaunchingPackage;

                            updateStatusLabel(getResources().getString(R.string.MAIN_PACKAGE_LAUNCH));

                            // Allows the sceen to rotate
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                            // Allows the sceen to power off
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                            // Browse to URL
                            navigateTo(targetUrl);

                            break;
                        }
                    }

                    break;
                }

                case stateDownloadingPackage: {

                    @SuppressWarnings("unchecked")
                    Hashtable<String, String> inputFromPreviousState = (Hashtable<String, String>)inputObject;

                    // Get content folder to display mag
                    String issueId = null;
                    // A null map or a missing issueId counts as a failed download. The original
                    // blankUrlTarget is then loaded over the network, not the package URL.
                    if(inputFromPreviousState != null) {
                        issueId = inputFromPreviousState.get("issueId");
                    }

                    if(issueId == null) {

                        // Default behaviour : browse init URL
                        mIsLocalPackage = false;

                        Log.d(MainActivity.APP_LOG_ID, "Error downloading package, browsing URL '" + blankUrlTarget + "' instead");
                        mCurrentState = mState.stateLaunchingPackage;

                        updateStatusLabel(getResources().getString(R.string.MAIN_PACKAGE_LAUNCH));

                        // Allows the sceen to rotate
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                        // Allows the sceen to power off
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        navigateTo(blankUrlTarget);

                    } else {

                        // Browse init file downloaded and unzipped
                        mCurrentState = mState.stateLaunchingPackage;

                        updateStatusLabel(getResources().getString(R.string.MAIN_PACKAGE_LAUNCH));

                        // Allows the sceen to rotate
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                        // Allows the sceen to power off
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        // The unzipped package sits under the document folder, in a folder named
                        // after the issue. For an issueId of "42" the entry page is the document
                        // folder, then 42, then index.html.
                        File targetFile = new File(DatasManager.getInstance().getDocumentFolder() + File.separator + issueId + File.separator + MainActivity.PACKAGEINITIALFILENAME);
                        // The page is loaded as a file URL, which is why navigateTo allows file
                        // access from file URLs once mIsLocalPackage is true.
                        String targetUrl = "file:///" + targetFile.getAbsolutePath();

                        // Browse to URL
                        navigateTo(targetUrl);

                    }

                    break;
                }

                // Shows the error label and rewinds to stateInit; a later call would start the
                // workflow from the beginning.
                case stateGeneralError: {

                    // General error : display error label
                    updateStatusLabel(getResources().getString(R.string.MAIN_ERROR));
                    mCurrentState = mState.stateInit;

                    break;
                }

            }

        } catch(Exception ex) {
            // Catches a failure in any step, including a null or unexpected map from a task. The
            // workflow then waits at stateInit with the error label shown.
            Log.d(MainActivity.APP_LOG_ID, "Main task error: " + ex.getMessage());
            updateStatusLabel(getResources().getString(R.string.MAIN_ERROR));
            mCurrentState = mState.stateInit;
        }

    }

    /**
     * Intercepts navigation for the WebView. catchGoto consumes special links, every other link
     * loads normally, and each finished page is told it runs in standalone mode.
     */
    private class LinkWebViewClient extends WebViewClient {

        /**
         * Returns true when the URL was handled here, which makes shouldOverrideUrlLoading stop
         * the WebView from loading it.
         */
        private boolean catchGoto(String url) {

            boolean result = false;

            if(url.startsWith("js2objc")) {
                // iPC specials links (js2objc://)

                String[] parts = url.replace("js2objc://", "").split("/");
                if(parts != null && parts.length > 0) {

                    result = true;

                    String ipcAction = parts[0];
                    Log.d(MainActivity.APP_LOG_ID, "Command " + ipcAction + " received from JS");

                    // Matching ignores case. Any other action is consumed with no effect beyond
                    // the log line.
                    if (ipcAction != null && ipcAction.equalsIgnoreCase("openFullScreen")) {
                        mIpcFullscreenMode = true;
                    } else if (ipcAction != null && ipcAction.equalsIgnoreCase("closeFullScreen")) {
                        mIpcFullscreenMode = false;
                    }
                }

            } else if(url.contains("httpf")) {

                // Replace "httpf by "http"
                // start new view for target URL
                String blankUrlTarget = url.replace("httpf", "http");
                Log.d(MainActivity.APP_LOG_ID, "Go to URL: " + blankUrlTarget);
                openBlank(blankUrlTarget);
                result = true;
            }

            return result;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Do nothing
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            // Runs after every page load, including pages reached through links. It sets a global
            // flag and hides the page's own fullscreen close button, since this activity has its
            // own. The null check covers loads that finish after the close button cleared
            // mWebView.
            if(mWebView != null) {
                // flag standalone mode and hide the fullscreen close button
                mWebView.loadUrl("javascript:ipc_standaloneAppMode = true;");
                mWebView.loadUrl("javascript:if (typeof setDisplayFullscreenCloseButton == 'function') setDisplayFullscreenCloseButton(false);");
            }

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)  {
            // Returning false lets the WebView load ordinary links itself.
            return catchGoto(url);
        }
    }

    /**
     * Opens the link in a new BlankActivity stacked on this one. The current page stays below it
     * and shows again when the new one is closed. Calling overridePendingTransition(0, 0) before
     * and after startActivity suppresses the animation.
     */
    public void openBlank(String targetUrl) {

        // disable animation
        overridePendingTransition(0, 0);

        Intent transition = new Intent(getApplicationContext(), BlankActivity.class);
        transition.putExtra("targetUrl", targetUrl);
        transition.putExtra("fullscreenMode", false);
        startActivity(transition);

        // disable animation
        overridePendingTransition(0, 0);
    }


    /**
     * Classifies blankUrlTarget off the main thread and hands the map to executeNextState on the
     * main thread. onProgressUpdate is public here to satisfy IAsyncTaskWithProgress.
     */
    public class CheckUrlTask extends AsyncTask<Void, Integer, Hashtable<String, String>> implements IAsyncTaskWithProgress {

        protected Hashtable<String, String> doInBackground(Void... voids) {

            return DatasManager.getInstance().checkUrlType(blankUrlTarget);

        }

        public void onProgressUpdate(Integer... progress) {
            updateProgress(progress[0]);
        }

        protected void onPostExecute(Hashtable<String, String> result) {
            executeNextState(result);
        }
    }

    /**
     * Downloads the package at urls[0] and passes itself as IAsyncTaskWithProgress, so the callee
     * can report progress and check for cancellation. The resulting map, with an issueId on
     * success, goes to executeNextState.
     */
    public class DownloadPackageTask extends AsyncTask<String, Integer, Hashtable<String, String>> implements IAsyncTaskWithProgress {

        protected Hashtable<String, String> doInBackground(String... urls) {

            return DatasManager.getInstance().downloadPackageWithUrl(urls[0], this);

        }

        public void onProgressUpdate(Integer... progress) {
            updateProgress(progress[0]);
        }

        protected void onPostExecute(Hashtable<String, String> result) {
            executeNextState(result);
        }
    }

}
