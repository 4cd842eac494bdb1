/*
 * Shows a remote player URL or a locally stored issue in one WebView, then checks in the
 * background whether the main package needs updating. onCreate builds and configures the WebView,
 * starts push-notification registration and loads the content. The first window focus while in
 * stateInit hands control to executeNextState, a small state machine. Each of its steps either
 * moves on directly or starts an AsyncTask whose onPostExecute calls executeNextState again with
 * its result. currentTask holds the latest such task so onDestroy can cancel it, and a changed
 * root URL or a stale package finishes this activity and restarts MainActivity.
 */
package com.solrenor.fim;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.solrenor.fim.Helpers.Helper;
import com.solrenor.fim.Helpers.NotificationHelper;
import com.solrenor.fim.Stats.StatsEngine;
import com.solrenor.fim.Stats.StatsMessage;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

public class PlayerActivity extends Activity {
    protected WebView mWebView;
    /**
     * Current step of executeNextState; onWindowFocusChanged starts a new cycle only when this is
     * stateInit.
     */
    protected mState mCurrentState;
    protected FrameLayout webViewPlaceholder;
    protected String mPlayerUrl;
    /**
     * Name of the issue folder under the document folder; it is also passed to Integer.parseInt
     * when subscribing to notifications.
     */
    protected String mPlayerIssueId;
    protected LinkWebViewClient mWebViewClient;
    protected Boolean mInitialPageIsLoading;
    protected WebSettings mWebSettings;
    protected StatsEngine mStatsEngine;
    protected GoogleCloudMessaging gcm;
    /**
     * Push registration ID, read from storage in onCreate, replaced by registerInBackgroundTask
     * and sent by registerInIpcTask.
     */
    protected String regid;
    /**
     * Issue to subscribe to when the intent carried no issueId.
     */
    protected String mNotificationsIssueId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        // Setup runs only while the field is unset; attaching to the placeholder below runs on
        // every call.
        if(mWebView == null) {
            mCurrentState = mState.stateInit;

            Intent intent = getIntent();
            mPlayerUrl = intent.getStringExtra("issueUrl");
            mPlayerIssueId = intent.getStringExtra("issueId");

            mWebView = new WebView(this);
            // Passing true also drops cached disk files, so the content is fetched again.
            mWebView.clearCache(true);
            mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mWebViewClient = new LinkWebViewClient();
            mWebView.setWebViewClient(mWebViewClient);
            // Scale 1 combined with the wide viewport lets the page open zoomed out to its full
            // width.
            mWebView.setInitialScale(1);
            mWebView.setBackgroundColor(Color.TRANSPARENT);

            mWebSettings = mWebView.getSettings();
            mWebSettings.setSupportZoom(true);
            mWebSettings.setJavaScriptEnabled(true);
            mWebSettings.setUseWideViewPort(true);
            // These file-URL settings exist only from API 16, so older devices keep their
            // defaults.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mWebSettings.setAllowFileAccessFromFileURLs(true);
                mWebSettings.setAllowUniversalAccessFromFileURLs(false);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                mWebSettings.setMediaPlaybackRequiresUserGesture(false);

            mInitialPageIsLoading = true;

            // With no explicit issue, the notification subscription falls back to the issue ID
            // kept by DatasManager.
            if(mPlayerIssueId == null)
            {
                mNotificationsIssueId = DatasManager.getInstance().getNotificationsIssueId();
            }

            this.gcm = GoogleCloudMessaging.getInstance(this);
            this.regid = NotificationHelper.getRegistrationId(this.getApplicationContext());
            // A stored ID only needs the backend subscription; otherwise a new ID is requested
            // first, and that task sends it once obtained.
            if (regid.isEmpty()) {
                registerInBackground();
            }
            else
            {
                new registerInIpcTask().execute();
            }

            // A non-empty issueUrl wins over issueId; with neither, nothing is loaded.
            if(mPlayerUrl != null && mPlayerUrl.length() > 0){
                mWebView.loadUrl(mPlayerUrl);
            }
            else if(mPlayerIssueId != null && mPlayerIssueId.length() > 0){
                // The path is document folder, issue ID, initial file name; for example issue 42
                // opens the initial file inside folder 42.
                File indexFile = new File(DatasManager.getInstance().getDocumentFolder() + File.separator + mPlayerIssueId + File.separator + MainActivity.PACKAGEINITIALFILENAME);
                mWebView.loadUrl("file:///" + indexFile.getAbsolutePath());

                // Stats are sent only for locally stored issues, not for remote URLs.
                mStatsEngine = new StatsEngine(this, DatasManager.getInstance().statsUrl, true, false);
                mStatsEngine.transmitMessage(new StatsMessage(mPlayerIssueId, "0", 18, "2", "0", "", "", "", "", "", ""), true);
            }
        }

        webViewPlaceholder = findViewById(R.id.webViewPlaceholder);

        // A view can have only one parent, so it is detached before being added; the cast expects
        // that parent to be a FrameLayout.
        if(mWebView.getParent() != null)
            ((FrameLayout)mWebView.getParent()).removeView(mWebView);
        if(mWebView != null && webViewPlaceholder != null)
            webViewPlaceholder.addView(mWebView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A cancelled AsyncTask skips onPostExecute, so a pending step cannot drive the state
        // machine after the activity is gone.
        if(currentTask != null)
            currentTask.cancel(true);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Focus returns often, for example when coming back from BlankActivity, so only a machine
        // sitting in stateInit begins a new check; a cycle in progress is left alone.
        if(hasFocus)   {
            if(mCurrentState == mState.stateInit) {
                executeNextState(null);
            }
        }
    }

    /**
     * Opens the URL in BlankActivity, not in fullscreen mode, with transition animations turned
     * off before and after the start.
     */
    public void openBlank(String targetUrl){
        overridePendingTransition(0, 0);

        Intent intent = new Intent(getApplicationContext(), BlankActivity.class);
        intent.putExtra("targetUrl", targetUrl);
        intent.putExtra("fullscreenMode", false);

        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    private class LinkWebViewClient extends WebViewClient {
        private boolean catchGoto(String theUrl) {
            if (theUrl.startsWith("js2objc")) {
                String command = theUrl.replace("js2objc://", "");
                String[] commandElements = command.split("/");
                if (commandElements != null && commandElements.length > 0) {
                    final String commandName = commandElements[0];

                    Log.d(MainActivity.APP_LOG_ID, "Command " + commandName + " received from JS");
                }
            }
            else if(theUrl.contains("httpf")){
                final String fixedUrl = theUrl.replace("httpf", "http");
                Log.d(MainActivity.APP_LOG_ID, "Go to URL: " + fixedUrl);

                openBlank(fixedUrl);
            }

            return true;
        }

        @Override
        public void onPageStarted(WebView wv, String theUrl, Bitmap favicon) {
        }

        @Override
        public void onPageFinished(WebView webView, String theUrl) {
            mInitialPageIsLoading = false;
            if(mWebView != null) {
                // Runs after every finished page: it flags standalone mode and hides the
                // fullscreen close button when the page defines that function.
                mWebView.loadUrl("javascript:ipc_standaloneAppMode = true;");
                mWebView.loadUrl("javascript:if (typeof setDisplayFullscreenCloseButton == 'function') setDisplayFullscreenCloseButton(false);");
            }

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView wv, String theUrl) {
            return catchGoto(theUrl);
        }
    }


    private void registerInBackground() {
        new registerInBackgroundTask().execute(null, null, null);
    }

    /**
     * Sends the registration ID to the iPC web service.
     */
    private void sendRegistrationIdToBackend() {
        new registerInIpcTask().execute();
    }

    /**
     * finish comes before startActivity so this player leaves the back stack while MainActivity
     * restarts and refreshes the package.
     */
    public void displayMainActivity(){
        overridePendingTransition(0, 0);

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        finish();
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * data is the previous task's result: null after the config download, a Hashtable from
     * CheckUrlTask, a Boolean from CheckValidityTask. Any exception, including a failed cast,
     * resets to stateInit so the next focus retries.
     */
    public void executeNextState(Object data) {
        try
        {
            switch(mCurrentState)
            {
                case stateInit:
                    Log.d(MainActivity.APP_LOG_ID, "Checking");
                    // When offline the state stays stateInit and nothing is started.
                    if(Helper.isOnline()){
                        mCurrentState = mState.stateDownloadingConfig;
                        currentTask = new DownloadConfigTask().execute();
                    }
                    break;
                // Config file downloaded, read it
                case stateDownloadingConfig:
                    // Reading the file is synchronous, so the method recurses at once into the
                    // stateReadingConfig branch.
                    mCurrentState = mState.stateReadingConfig;
                    DatasManager.getInstance().readConfigurationFile();
                    executeNextState(null);
                    break;
                case stateReadingConfig:
                    //check if main package has been updated
                    String lastUrl = Helper.readStringSettings("LastMainUrl");
                    String rootUrl = DatasManager.getInstance().getRootPackageUrl();

                    // The same URL, ignoring case, means no new main package; a missing or
                    // different stored URL forces a restart.
                    if(lastUrl != null && lastUrl.equalsIgnoreCase(rootUrl)){
                        mCurrentState = mState.stateCheckingUrlType;
                        currentTask = new CheckUrlTask().execute(rootUrl);
                    }
                    else{
                        Log.d(MainActivity.APP_LOG_ID, "Main URL '" + lastUrl + "' has changed for '" + rootUrl + "'. Update required, restarting the app");
                        displayMainActivity();
                    }

                    break;

                // Determining type of url (update package / standard url)
                case stateCheckingUrlType:
                    Hashtable<String, String> result = (Hashtable<String, String>)data;

                    String urlType = result.get("urlType");
                    String url = result.get("url");

                    // A null urlType throws and is caught below. Standard URLs and unknown types
                    // leave the state at stateCheckingUrlType, so later focus changes do not start
                    // another cycle.
                    switch(urlType){
                        case DatasManager.URL_TYPE_IPCZIP:
                        case DatasManager.URL_TYPE_EXTERNALZIP:
                            mCurrentState = mState.stateCheckingPackageValidity;
                            currentTask = new CheckValidityTask().execute(url);
                            break;
                        case DatasManager.URL_TYPE_STANDARDURL:
                            Log.d(MainActivity.APP_LOG_ID, "URL is a standard url, nothing to update.");
                            break;
                    }

                    break;
                // checking for updates of package
                case stateCheckingPackageValidity:
                    Boolean isPackageValid = (Boolean) data;

                    // A null result throws on unboxing and is caught below, which resets the
                    // state.
                    if(!isPackageValid) {
                        Log.d(MainActivity.APP_LOG_ID, "Main package is not up-to-date. Update required, restarting the app");
                        displayMainActivity();
                    }
                    else {
                        // Going back to stateInit lets the next window focus run the full check
                        // again.
                        mCurrentState = mState.stateInit;
                    }

                    break;

                case stateGeneralError:
                    mCurrentState = mState.stateInit;
                    break;
            }
        }
        catch(Exception ex){
            Log.d(MainActivity.APP_LOG_ID, "Main task error: " + ex.getMessage());
            mCurrentState = mState.stateInit;
        }
    }

    /**
     * executeNextState walks these steps in declaration order; stateGeneralError only resets to
     * stateInit.
     */
    private enum mState
    {
        stateInit,
        stateDownloadingConfig,
        stateReadingConfig,
        stateCheckingUrlType,
        stateCheckingPackageValidity,
        stateGeneralError
    }

    /**
     * Holds only the latest update-check task; registration tasks are not stored here, so
     * onDestroy never cancels them.
     */
    public AsyncTask currentTask;

    public class DownloadConfigTask extends AsyncTask<Void, Integer, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            // The return value is ignored; onPostExecute simply moves to the next step on the UI
            // thread.
            DatasManager.getInstance().downloadConfigurationFile();
            return 0;
        }

        @Override
        public void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(Integer result) {
            executeNextState(null);
        }
    }

    public class CheckValidityTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            // Runs the possibly slow package check off the UI thread and hands its Boolean to
            // executeNextState.
            return DatasManager.getInstance().checkIfPackageIsUpToDate(params[0]);
        }

        @Override
        public void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(Boolean result) {
            executeNextState(result);
        }
    }

    public class CheckUrlTask extends AsyncTask<String, Integer, Hashtable<String, String>> {
        @Override
        protected Hashtable<String, String> doInBackground(String... params) {
            // The returned table must hold urlType and url keys for the stateCheckingUrlType
            // branch.
            return DatasManager.getInstance().checkUrlType(params[0]);
        }

        @Override
        public void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(Hashtable<String, String> result) {
            executeNextState(result);
        }
    }

    /**
     * gcm.register blocks on the network, so it runs here. On IOException the ID is not stored and
     * the next onCreate tries again; the returned message is not used.
     */
    public class registerInBackgroundTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String msg = "";
            try {
                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                }
                // regid is updated before the backend task starts, because that task reads the
                // field.
                regid = gcm.register(MainActivity.SENDER_ID);
                msg = "Device registered, registration ID=" + regid;

                sendRegistrationIdToBackend();

                // Persist the regID - no need to register again.
                NotificationHelper.storeRegistrationId(getApplicationContext(), regid);
            } catch (IOException ex) {
                msg = "Error :" + ex.getMessage();
            }
            return msg;
        }

        @Override
        protected void onPostExecute(String msg) {
        }
    }

    /**
     * Subscribes the token with the web service, then to one issue: the player's issue if set,
     * otherwise the notifications issue. A non-numeric ID makes parseInt throw, which is caught
     * and logged.
     */
    public class registerInIpcTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try
            {
                NotificationHelper.addNotificationWithToken(regid, DatasManager.getInstance().wsUrl);
                if(mPlayerIssueId != null) {
                    NotificationHelper.addNotificationForIssueId(regid, Integer.parseInt(mPlayerIssueId), DatasManager.getInstance().wsUrl);
                }
                else if(mNotificationsIssueId != null) {
                    NotificationHelper.addNotificationForIssueId(regid, Integer.parseInt(mNotificationsIssueId), DatasManager.getInstance().wsUrl);
                }
            }
            catch(Exception e)
            {
                Log.e(MainActivity.APP_LOG_ID, e.getMessage());
            }
            return null;
        }

        protected void onPostExecute(String msg) {
        }
    }
}
