/*
 * Decides when the screen opens whether a data update runs, then moves on to the main activity.
 * With a network connection and a forced or scheduled update, UpdateManager runs, and when it ends
 * an ImageManager fetches the images it names. Once those downloads end, the progress views are
 * hidden and the main activity starts. With a connection and no update due, the main activity
 * starts at once. Without a connection nothing happens and this screen stays open. The preference
 * date written on each launch decides whether the next update is scheduled.
 */
package de.sybemex.phoenixsee.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.alrovik.benthaus.R;
import de.sybemex.phoenixsee.IntentNames;
import de.sybemex.phoenixsee.update.ImageManager;
import de.sybemex.phoenixsee.update.UpdateManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

public final class UpdateActivity extends FragmentActivity implements UpdateManager.UpdateManagerObserver,
        ImageManager.ImageManagerObserver {

    public static final String PREFERENCE_DATE = "date";

    private ProgressBar progressBar;
    private TextView progressText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        progressBar = (ProgressBar) findViewById(R.id.update_progress);
        progressText = (TextView) findViewById(R.id.update_text);

        checkStatus();
    }

    @Override
    public void onFirstUpdate() {
        Toast.makeText(this, R.string.announce_update, Toast.LENGTH_LONG).show();
    }

    private void checkStatus() {
        // check if the data update should be initiated
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = networkInfo != null && networkInfo.isConnected();

        boolean isUpdateForced = getIntent().getBooleanExtra(IntentNames.INTENT_FORCE_UPDATE, false);
        boolean isUpdateScheduled = isUpdateScheduled();

        // Without a connection neither branch runs, so the activity stays on screen with no
        // further action.
        if (isConnected && (isUpdateForced || isUpdateScheduled)) {
            String baseUrl = getResources().getString(R.string.server);
            UpdateManager task = new UpdateManager(new Handler(), this, baseUrl, this, isUpdateForced);
            task.execute();
        } else if (isConnected) {
            launchMainActivity();
        }
    }

    private void launchMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // The current time is recorded here, so the day's first launch of the main activity stops
        // further scheduled updates that day.
        updatePreferences();
        startActivity(intent);
        finish();
    }

    private void updatePreferences() {
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.US);
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        preferences.edit().putString(PREFERENCE_DATE, format.format(new Date())).apply();
    }

    private boolean isUpdateScheduled() {
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.US);
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        // A missing preference falls back to the formatted epoch, so the first run always counts
        // as scheduled.
        String dateString = preferences.getString(PREFERENCE_DATE, format.format(new Date(0)));
        Date date;
        try {
            date = format.parse(dateString);
        } catch (ParseException ex) {
            // invalid format => set date to 0
            date = new Date(0);
        }

        // get a format for the day
        DateFormat dayFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);
        Date today;
        try {
            // Formatting and then parsing with a date-only format cuts the current time to
            // midnight today.
            today = dayFormat.parse(dayFormat.format(new Date()));
        } catch (ParseException ex) {
            throw new AssertionError(); // should not occur
        }
        // A date stored earlier today is not before midnight, so no update runs. Any date from a
        // previous day triggers one.
        return date.before(today);
    }

    @Override
    public void onDownloadProgress(int progress, int max, String message) {
        progressBar.setProgress(progress);
        progressBar.setMax(max);
        progressText.setText(message);
    }

    @Override
    public void onDownloadStart() {
        // nothing to do
    }

    @Override
    public void onDownloadEnd() {
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        // The image download is the last stage, whether it started from onUpdateEnd, so leaving
        // here is what ends the update flow.
        launchMainActivity();
    }

    @Override
    public void onUpdateStart() {
        progressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onUpdateProgress(int progress, int max, String message) {
        progressBar.setProgress(progress);
        progressBar.setMax(max);
        progressText.setText(message);
    }

    @Override
    public void onUpdateEnd(Set<String> images) {
        // The set of image names from the update is handed to ImageManager, whose callbacks then
        // drive the progress views.
        ImageManager manager = new ImageManager(getAssets(),
                getExternalFilesDir(null), this, this, images);
        manager.execute();
    }
}
