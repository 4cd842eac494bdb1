/*
 * Launch screen that prepares and opens the app's content through a main-thread state machine,
 * executeNextState. It restores the last saved configuration and downloads a fresh one when
 * online, then stores the WS_URL and STATS_URL it names. Next it either opens a URL from the
 * intent in BlankActivity, or classifies the root package URL and hands a downloaded package or a
 * plain URL to PlayerActivity. Three AsyncTasks run the network steps and return their results
 * through the static activity reference, so each callback reaches the most recently created
 * MainActivity. When the BlankActivity opened for intent content closes and focus returns, the
 * workflow restarts.
 */
package com.solrenor.fim;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrenor.fim.Helpers.Helper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Hashtable;

import org.json.JSONObject;

public class MainActivity extends Activity {

    public static final boolean LOCK_ROTATION = false;

    public static final String CONFIGURL = "https://www.config-host.example/standalones_configs/config_fim_2.0.json";
    public static final String ISSUEJSONFILENAME = "Issue.json";
    public static final String CONFIGFILENAME = "config.json";
    public static final String DOCUMENTFOLDER = "ipc";
    public static final String ISSUEJSONFOLDER = "issues";
    public static final String UNZIPTEMPFOLDER = "unzipTemp";
    public static final String PACKAGEFILENAME = "package.zip";
    public static final String APP_LOG_ID = "Standalone iPC";
    public static final String WSCACHEDIR = "WSCACHE";
    /**
     * Entry page opened inside an unzipped package; the folder and file names above describe the
     * local storage layout shared with other classes.
     */
    public static final String PACKAGEINITIALFILENAME = "index.html";

    // GoogleCloudMessaging
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String PREFS_NOTIFICATIONS = "NotificationsPreferences";
    public static final String PREFS_NAME = "StandalonePrefs";
    public static final String CIPHER_KEY = "YOUR_16_CHAR_KEY";

    // ACTIVITY
    protected static MainActivity activity;
    public static String lastDeviceToken = null;

    /**
     * Returns the instance last registered by onCreate. The task callbacks send their results
     * through it rather than through the enclosing instance.
     */
    public static MainActivity getActivity() {
        return activity;
    }
    /**
     * The cast throws ClassCastException when any other Activity subclass is passed.
     */
    public static void setActivity(Activity activity) {
        MainActivity.activity = (MainActivity)activity;
    }

    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    // Workflow status enum
    protected enum mState {
        stateInit,
        stateDownloadingConfig,
        stateReadingConfig,
        stateCheckingUrlType,
        stateDownloadingPackage,
        stateLaunchingPlayer,
        stateGeneralError,
        /**
         * Set while BlankActivity shows the intent content; onWindowFocusChanged restarts the
         * workflow when focus returns in this state.
         */
        stateNotificationContentOpens
    }

    protected mState mCurrentState;
    public AsyncTask currentTask;
    /**
     * URL from the "url" intent extra. When set at the config step it opens in BlankActivity
     * instead of the player, and it is cleared there so the later restart takes the package path.
     */
    protected String mInputUrl;

    /**
     * Returns true only when Google Play services are available. A recoverable problem shows the
     * resolution dialog; otherwise the activity finishes. The check gates only the intent-URL
     * branch, so a false result falls through to the normal package check.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (ConnectionResult.SUCCESS != resultCode) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(MainActivity.APP_LOG_ID, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Registered before the workflow starts so the task callbacks can find this instance.
        MainActivity.setActivity(this);

        Intent intent = getIntent();
        mInputUrl = intent.getStringExtra("url");

        startApp();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // allows the sceen to power off
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Cancelled tasks skip onPostExecute, so no workflow step runs after destruction.
        if(currentTask != null) {
            currentTask.cancel(true);
        }

    }

    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Focus comes back here when the BlankActivity opened by displayNotificationContent
        // closes. The workflow then restarts with mInputUrl already cleared.
        if(hasFocus && mCurrentState == mState.stateNotificationContentOpens) {
            startApp();
        }
    }

    protected void startApp() {
        starting();
    }

    protected void startingWithUrl(String url)
    {
    }

    /**
     * Restores the configuration saved under "CONFIG" so an offline start can still go on, resets
     * to stateInit and runs the first step. A stored value that is not valid JSON is ignored,
     * leaving configurationJson as it was. The working folder is created only while no
     * "LastMainUrl" has been saved.
     */
    protected void starting()
    {

        // Check/recover Json file at application launch, if needed
        DatasManager manager = DatasManager.getInstance();

        // Load last config
        String data = Helper.readStringSettings("CONFIG");

        if(data != null) {
            try {
                manager.configurationJson = new JSONObject(data);
            } catch (Exception ex) {

            }
        }

        Log.d(APP_LOG_ID, "Start loading");

        String lastUrl = Helper.readStringSettings("LastMainUrl");
        mCurrentState = mState.stateInit;

        if(lastUrl == null || lastUrl.length() < 1) {
            // No previous url: set up the working folder
            manager.createWorkingFolder();
        }

        executeNextState(null);
    }


    protected void updateStatusLabel(String label) {
        // Updates state label
        TextView tv = findViewById(R.id.statusLabel);
        if(tv != null) {
            tv.setText(label);
        }
    }

    /**
     * A negative value means indeterminate; otherwise the bar shows a percentage out of 100.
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
     * Runs one step for mCurrentState. Steps with no background work set the next state and call
     * themselves, so offline with a saved config goes from stateInit through stateReadingConfig in
     * one call. Steps that start a task return and resume from its onPostExecute with the task's
     * result. An exception shows the error label and rewinds to stateInit without restarting.
     */
    public void executeNextState(Object inputObject) {

        try {

            switch(mCurrentState) {

                case stateInit: {

                    // Put progress bar in indeterminate mode
                    updateProgress(-1);

                    // Lock current orientation for the whole workflow
                    Helper.lockOrientation(MainActivity.this);

                    // Prevents screen from turning off
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    updateStatusLabel(getResources().getString(R.string.MAIN_CONFIG_DOWNLOAD));
                    mCurrentState = mState.stateDownloadingConfig;

                    // Online starts the config download. Offline falls back to the configuration
                    // restored in starting, or goes to the error step when there is none.
                    if (Helper.isOnline()) {
                        currentTask = new DownloadConfigTask().execute();
                    } else {
                        if (DatasManager.getInstance().configurationJson == null) {
                            mCurrentState = mState.stateGeneralError;
                            executeNextState(null);
                        } else {
                            mCurrentState = mState.stateReadingConfig;
                            executeNextState(null);
                        }
                    }

                    break;
                }

                // Reached from DownloadConfigTask.onPostExecute. It reads the configuration file
                // and carries straight on into stateReadingConfig.
                case stateDownloadingConfig: {

                    // Reading config
                    mCurrentState = mState.stateReadingConfig;
                    updateStatusLabel(getResources().getString(R.string.MAIN_CONFIG_READ));
                    DatasManager.getInstance().readConfigurationFile();

                    executeNextState(null);

                    break;
                }

                case stateReadingConfig: {

                    // Downloading package
                    mCurrentState = mState.stateDownloadingPackage;
                    updateStatusLabel(getResources().getString(R.string.MAIN_PACKAGE_DOWNLOAD));

                    // A null configuration here leads to the error step, which shows the error
                    // label and waits at stateInit.
                    if(DatasManager.getInstance().configurationJson == null) {
                        mCurrentState = mState.stateGeneralError;
                        executeNextState(null);
                        break;
                    }

                    // A missing or empty value keeps the URL stored before; a non-empty one is
                    // saved in settings and set on DatasManager.
                    String wsUrl = DatasManager.getInstance().configurationJson.optString("WS_URL", null);
                    if(wsUrl != null && wsUrl.length() > 0) {
                        Helper.saveStringSettings("WS_URL", wsUrl);
                        DatasManager.getInstance().wsUrl = wsUrl;
                    }

                    String statsUrl = DatasManager.getInstance().configurationJson.optString("STATS_URL", null);
                    if(statsUrl != null && statsUrl.length() > 0) {
                        Helper.saveStringSettings("STATS_URL", statsUrl);
                        DatasManager.getInstance().statsUrl = statsUrl;
                    }

                    // checkPlayServices runs first and may show a dialog or finish the activity
                    // even when no intent URL was given. With a URL, the content opens in
                    // BlankActivity and the workflow pauses in stateNotificationContentOpens.
                    if(checkPlayServices() && mInputUrl != null && mInputUrl.length() > 0 && DatasManager.getInstance().configurationJson != null) {
                        // Allows the sceen to rotate
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                        // allows the sceen to power off
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        displayNotificationContent(mInputUrl);

                        break;
                    }

                    // Otherwise the root package URL from the configuration is classified in the
                    // background.
                    mCurrentState = mState.stateCheckingUrlType;
                    currentTask = new CheckUrlTask().execute();

                    break;
                }

                case stateCheckingUrlType: {

                    @SuppressWarnings("unchecked")
                    Hashtable<String, String> inputFromPreviousState = (Hashtable<String, String>)inputObject;

                    updateStatusLabel(getResources().getString(R.string.MAIN_PACKAGE_DOWNLOAD));

                    // Expects "urlType" and "url" entries from checkUrlType; a urlType that
                    // matches no case does nothing more.
                    String packageUrlType = inputFromPreviousState.get("urlType");
                    String targetUrl = inputFromPreviousState.get("url");

                    switch(packageUrlType) {
                        case DatasManager.URL_TYPE_IPCZIP:
                        case DatasManager.URL_TYPE_EXTERNALZIP: {
                            // Package to download

                            mCurrentState = mState.stateDownloadingPackage;
                            currentTask = new DownloadPackageTask().execute(targetUrl);

                            break;
                        }
                        case DatasManager.URL_TYPE_STANDARDURL: {
                            // Launch the player on the url directly

                            Helper.saveStringSettings("LastMainUrl", targetUrl);

                            // Once "LastMainUrl" is saved, a later start skips creating the
                            // working folder.
                            mCurrentState = mState.stateLaunchingPlayer;
                            updateStatusLabel(getResources().getString(R.string.MAIN_PACKAGE_LAUNCH));

                            // Allows the sceen to rotate
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                            // allows the sceen to power off
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                            displayPlayer(null, targetUrl);

                            break;
                        }
                    }

                    break;
                }

                case stateDownloadingPackage: {

                    // A null download result restarts the workflow at stateInit, which downloads
                    // the configuration again.
                    if(inputObject == null) {
                        mCurrentState = mState.stateInit;
                        executeNextState(null);
                    } else {

                        @SuppressWarnings("unchecked")
                        Hashtable<String, String> inputFromPreviousState = (Hashtable<String, String>) inputObject;

                        // Get content folder
                        String issueId = inputFromPreviousState.get("issueId");
                        // The saved "LastMainUrl" is the root package URL from the configuration,
                        // not a local path. The player receives only issueId, with issueUrl null.
                        String targetUrl = DatasManager.getInstance().getRootPackageUrl();

                        Helper.saveStringSettings("LastMainUrl", targetUrl);

                        // Launch player
                        updateStatusLabel(getResources().getString(R.string.MAIN_PACKAGE_LAUNCH));

                        // Allows the sceen to rotate
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                        // Allows the sceen to power off
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        displayPlayer(issueId, null);
                    }

                    break;
                }

                // Shows the error label and rewinds to stateInit; nothing restarts the workflow
                // automatically.
                case stateGeneralError: {

                    // General error : display error label
                    updateStatusLabel(getResources().getString(R.string.MAIN_ERROR));
                    mCurrentState = mState.stateInit;

                    break;
                }

            }

        } catch(Exception ex) {
            Log.d(APP_LOG_ID, "Main task error: " + ex.getMessage());
            updateStatusLabel(getResources().getString(R.string.MAIN_ERROR));
            mCurrentState = mState.stateInit;
        }

    }

    /**
     * Passes issueId for a downloaded package or issueUrl for a plain URL, with the other extra
     * null. finish() runs before startActivity, so this screen leaves the back stack and Back from
     * the player does not return to it.
     */
    public void displayPlayer(String issueId, String issueUrl) {

        // disable animation
        overridePendingTransition(0, 0);

        Intent transition = new Intent(getApplicationContext(), PlayerActivity.class);
        transition.putExtra("issueId", issueId);
        transition.putExtra("issueUrl", issueUrl);

        finish();

        startActivity(transition);

        // disable animation
        overridePendingTransition(0, 0);

    }

    /**
     * Sets stateNotificationContentOpens so onWindowFocusChanged restarts the workflow on return.
     * It clears mInputUrl so that restart takes the package path instead of reopening the same
     * URL. Unlike displayPlayer, this activity stays on the stack below BlankActivity.
     */
    public void displayNotificationContent(String blankUrlTarget) {

        mCurrentState = mState.stateNotificationContentOpens;

        // disable animation
        overridePendingTransition(0, 0);

        Intent transition = new Intent(getApplicationContext(), BlankActivity.class);
        transition.putExtra("targetUrl", blankUrlTarget);
        transition.putExtra("fullscreenMode", false);
        mInputUrl = null;

        startActivity(transition);

        // disable animation
        overridePendingTransition(0, 0);
    }

    /**
     * Downloads the configuration file off the main thread. The constant 0 result is ignored, and
     * the callback only advances the state machine through the registered activity.
     */
    public class DownloadConfigTask extends AsyncTask<Void, Integer, Integer> implements IAsyncTaskWithProgress {

        protected Integer doInBackground(Void... params) {

            DatasManager.getInstance().downloadConfigurationFile();
            return 0;
        }

        public void onProgressUpdate(Integer... progress) {
            updateProgress(progress[0]);
        }

        protected void onPostExecute(Integer result) {
            MainActivity.getActivity().executeNextState(null);
        }
    }

    /**
     * Reads the root package URL from DatasManager and classifies it in the background; the
     * resulting map feeds the stateCheckingUrlType step.
     */
    public class CheckUrlTask extends AsyncTask<Void, Integer, Hashtable<String, String>> implements IAsyncTaskWithProgress {

        protected Hashtable<String, String> doInBackground(Void... voids) {

            String url = DatasManager.getInstance().getRootPackageUrl();
            return DatasManager.getInstance().checkUrlType(url);
        }

        public void onProgressUpdate(Integer... progress) {
            updateProgress(progress[0]);
        }

        protected void onPostExecute(Hashtable<String, String> result) {
            MainActivity.getActivity().executeNextState(result);
        }
    }

    /**
     * Passes itself as the progress and cancellation hook for the download; its map, or null,
     * feeds the stateDownloadingPackage step.
     */
    public class DownloadPackageTask extends AsyncTask<String, Integer, Hashtable<String, String>> implements IAsyncTaskWithProgress {

        protected Hashtable<String, String> doInBackground(String... urls) {

            return DatasManager.getInstance().downloadPackageWithUrl(urls[0], this);
        }

        public void onProgressUpdate(Integer... progress) {
            updateProgress(progress[0]);
        }

        protected void onPostExecute(Hashtable<String, String> result) {
            MainActivity.getActivity().executeNextState(result);
        }
    }

}
