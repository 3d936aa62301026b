/*
 * Shows the release note for one firmware range, chosen in onCreate from the session's range
 * settings and the default product profile. The chosen range's info id is sent to the API on a
 * worker thread. The first entry of a successful reply's body supplies the version and note text,
 * which are posted to the UI thread and revealed. A failed request is retried every two seconds
 * while the activity is started. The retry uses the paused flag, which onStop sets and onStart
 * clears.
 */
package com.selletra.pppe;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selletra.powerpanellibrary.ApiClient;
import com.selletra.powerpanellibrary.PowerPanelUtils;
import com.selletra.powerpanellibrary.model.LicenseSession;
import com.selletra.powerpanellibrary.model.RangeSetting;
import com.selletra.powerpanellibrary.model.TrialState;
import com.selletra.powerpanellibrary.model.UserProfile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseNoteActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private TextView versionText;
    private TextView noteText;
    private LinearLayout noteLayout;
    private BroadcastReceiver receiver;
    private RangeSetting currentRelease = null;
    /**
     * Written on the UI thread and read by the retry loop on worker threads. It only stops the
     * retry chain; onStart clears it but does not start a new request.
     */
    private boolean paused = false;

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * Each call starts one thread. On failure that thread sleeps 2000 ms and calls this method
     * again before ending, so each chain has a single request in flight. Success ends the chain
     * even when the reply carries no usable fields.
     */
    private void checkLatestRelease() {
        if (currentRelease == null || currentRelease.getInfoId() == null)
            return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                String version = null;
                String releaseNote = null;
                List<String> params = new ArrayList<String>();
                // getInfoId was checked for null above, so unboxing it here cannot fail.
                params.add(Integer.toString(currentRelease.getInfoId()));
                String result = new ApiClient(ReleaseNoteActivity.this).requestApi(58, params);
                try {
                    JSONObject obj = new JSONObject(result);
                    // success reflects only the result flag. A true result whose body is missing
                    // or empty, or lacks Version or ReleaseNote, leaves both values null, so
                    // nothing is shown and no retry happens.
                    success = !obj.isNull("result") && obj.getBoolean("result");
                    if (success && !obj.isNull("msg")) {
                        obj = obj.getJSONObject("msg");
                        if (!obj.isNull("body")) {
                            // body arrives as a string holding a JSON array, so it is parsed a
                            // second time, and only its first entry is used.
                            JSONArray array = new JSONArray(obj.getString("body"));
                            if (array.length() > 0) {
                                obj = array.getJSONObject(0);
                                if (!obj.isNull("Version") && !obj.isNull("ReleaseNote")) {
                                    version = obj.getString("Version");
                                    releaseNote = obj.getString("ReleaseNote");
                                }
                            }
                        }
                    }
                } catch (Exception ignored) { }

                // A non-JSON reply throws before success is set, so it stays false and leads to a
                // retry unless the activity is stopped.
                if (success)
                    showReleaseNote(version, releaseNote);
                else if (!paused){
                    try {
                        Thread.sleep(2000);
                        checkLatestRelease();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Both values are required; if either is null, the views keep the state the layout gave them.
     * The version label gets version_help, a space and the version, and the note is rendered from
     * HTML.
     */
    private void showReleaseNote(final String version, final String note) {
        if (version == null || note == null)
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                versionText.setVisibility(View.VISIBLE);
                noteLayout.setVisibility(View.VISIBLE);
                versionText.setText(getResources().getString(R.string.version_help) + " " + version);
                noteText.setText(Html.fromHtml(note));
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_release_note);

        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(getResources().getString(R.string.release_note));
        this.setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btn_titlebar_back);
        toolbar.setNavigationOnClickListener(backClickListener);

        versionText = findViewById(R.id.versionText);
        noteText = findViewById(R.id.noteText);

        noteLayout = findViewById(R.id.noteLayout);
        noteLayout.setBackgroundResource(R.drawable.corner_radius_10);
        GradientDrawable side = (GradientDrawable) noteLayout.getBackground();
        side.setColor(Color.WHITE);

        // Picks the range whose min value equals the profile's high threshold and whose step value
        // equals its low threshold, or where both are null. A later match replaces an earlier one
        // until one newer than the profile's note is picked; after that only a newer match does,
        // so the highest newer version is picked, as the update screen offers. Without a note, no
        // range is picked and nothing is requested.
        UserProfile profile = LicenseSession.getDefaultProduct();
        if (profile.getNote() != null) {
            List<RangeSetting> ranges = LicenseSession.getRangeSettings();
            for (RangeSetting range : ranges) {
                boolean isFirmware = false;
                if (profile.getHighThreshold() != null && range.getDeviceType() != null && profile.getHighThreshold().equals(range.getDeviceType())
                        && (profile.getLowThreshold() != null && range.getRegionCode() != null && profile.getLowThreshold().equals(range.getRegionCode())
                        || profile.getLowThreshold() == null && range.getRegionCode() == null))
                    isFirmware = true;
                // Suppose the matches come in list order A, B, C, with only B and C after the note
                // and C not after B. A is picked, then B replaces it, and C is skipped because B
                // is already after the note.
                boolean newerPicked = currentRelease != null && TrialState.isAfter(currentRelease.getVersion(), profile.getNote());
                if (isFirmware && (!newerPicked || TrialState.isAfter(range.getVersion(), currentRelease.getVersion()))) {
                    currentRelease = range;
                }
            }
        }
        // When no range matched, checkLatestRelease returns at once and no request is made.
        checkLatestRelease();

        receiver = new PowerPanelUtils.AlertReceiver(this, true);
    }

    @Override
    public void onStop() {
        // Unregistered here and registered in onStart, so alerts arrive only while the screen is
        // started; paused also halts pending retries.
        super.onStop();
        paused = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        paused = false;
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,new IntentFilter("alertMessage"));
    }
}
