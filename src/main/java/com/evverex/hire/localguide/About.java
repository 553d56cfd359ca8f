/*
 * Shows the app version and support address, opens a mail app chooser for feedback and links to
 * the terms screen; the up arrow closes the screen.
 */
package com.evverex.hire.localguide;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.evverex.hire.localguide.library.Library;

/**
 * Static screen with the app name and version, a short description, a feedback mail to the
 * support address and the terms and conditions.
 */
public class About extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        setTitle(R.string.aboutTitle);

        TextView version = findViewById(R.id.aboutVersion);
        // The version line is a formatted string resource that takes the current version name as
        // its argument.
        version.setText(getString(R.string.aboutVersion, Library.getCurrentAppVersionName()));

        TextView email = findViewById(R.id.aboutSupportEmail);
        email.setText(getString(R.string.supportEmail));

        findViewById(R.id.aboutSendFeedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same mail hand-off as the report entries of the POI and user option sheets.
                Intent intent = new Intent(Intent.ACTION_SENDTO)
                        .setData(Uri.parse("mailto:"))
                        .putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.supportEmail)})
                        .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " + Library.getCurrentAppVersionName());
                // The chooser lets the user pick a mail app on every tap rather than reusing a
                // default.
                startActivity(Intent.createChooser(intent, getString(R.string.send_feedback_email)));
            }
        });

        findViewById(R.id.aboutTerms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(About.this, TermsAndConditions.class));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up only finishes this screen, so the user returns to whichever screen opened About.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
