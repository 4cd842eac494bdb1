/*
 * Sends StatsMessage forms to a stats URL, either on the calling thread or in an AsyncTask, and
 * logs failures rather than throwing them. Whether anything is sent, and whether forms are logged,
 * is fixed at construction.
 */
package com.solrenor.fim.Stats;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.solrenor.fim.Helpers.Helper;
import com.solrenor.fim.MainActivity;

// Sends stats messages to the config's STATS_URL
public class StatsEngine {

    private final String statsUrl;
    private final boolean enabled;
    private final boolean verbose;

    /**
     * The context is not kept.
     */
    public StatsEngine(Context context, String statsUrl, boolean enabled, boolean verbose) {
        this.statsUrl = statsUrl;
        this.enabled = enabled;
        this.verbose = verbose;
    }

    public void transmitMessage(final StatsMessage message, boolean inBackground) {
        // When disabled or given no URL, a message is dropped before it is even encoded.
        if (!enabled || statsUrl == null)
            return;

        if (inBackground) {
            // Each background send is its own AsyncTask. execute() queues these on the serial
            // executor, so they go out one after another.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    send(message);
                    return null;
                }
            }.execute();
        } else {
            // The caller waits for the whole request.
            send(message);
        }
    }

    private void send(StatsMessage message) {
        try {
            String form = message.toForm();
            if (verbose)
                Log.d(MainActivity.APP_LOG_ID, "Stats: " + form);
            Helper.postForm(statsUrl, form);
        } catch (Exception e) {
            // Every failure ends here as a debug log: encoding (a null issue or page id fails in
            // URLEncoder), network, or an answer other than 200.
            Log.d(MainActivity.APP_LOG_ID, "Stats error: " + e.getMessage());
        }
    }
}
