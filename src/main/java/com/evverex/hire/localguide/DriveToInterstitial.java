/*
 * Shows a waiting screen, then opens the "uri" extra with an ACTION_VIEW intent, either when a
 * delayed task fires or when the start button is pressed, whichever comes first. Both paths share
 * the started flag, so the hand-off is tried once. The timer is posted in onResume and withdrawn
 * in onPause, and the activity finishes after its single attempt.
 */
package com.evverex.hire.localguide;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Short pause screen before the "uri" extra (google.navigation:q=lat,lon) is handed to a
 * navigation app; it moves on by itself after a moment or at once on the button. When no app
 * handles the uri it says so and closes.
 */
public class DriveToInterstitial extends BaseActivity {

    /**
     * How long the screen stays before navigation starts by itself.
     */
    private static final long DELAY_MS = 2500;
    private final Handler handler = new Handler();
    /**
     * Set on the first startNavigation call and never cleared, so a later resume does not arm the
     * timer again.
     */
    private boolean started;

    private final Runnable startNavigation = new Runnable() {
        @Override
        public void run() {
            startNavigation();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drive_to_interstitial);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        setTitle(R.string.driveToTitle);

        findViewById(R.id.driveToStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNavigation();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!started) {
            // Posted afresh on each resume while not started, so a pause and resume waits the full
            // delay again rather than the time left.
            handler.postDelayed(startNavigation, DELAY_MS);
        }
    }

    @Override
    protected void onPause() {
        // Without this the task could fire and launch navigation while the screen is in the
        // background.
        handler.removeCallbacks(startNavigation);
        super.onPause();
    }

    /**
     * Runs once, from the button or the timer.
     */
    private void startNavigation() {
        if (started) return;
        started = true;
        handler.removeCallbacks(startNavigation);

        String uri = getIntent().getStringExtra("uri");
        // A null extra becomes an empty uri only so the intent can be built; the null check below
        // still sends that case to the failure branch.
        Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse(uri != null ? uri : ""));
        // Checking that some app resolves the intent keeps startActivity from being called when
        // nothing handles it, which would throw.
        if (uri != null && getPackageManager().resolveActivity(navigation, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            setResult(RESULT_OK);
            startActivity(navigation);
        } else {
            TextView text = findViewById(R.id.driveToText);
            text.setText(R.string.noNavigationApp);
            Toast.makeText(this, R.string.noNavigationApp, Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
