/*
 * Screen that offers to change the logged-in user into user type 2, whose label comes from
 * UserModel.getLabelForType("2"). Tapping the button sends userType 2 with both sharing flags set
 * to true through Rapi.setUserInfo on a background thread. It then stores the returned info in
 * LoginManager and closes, or shows an alert if the server call fails. Any activity result, and
 * the toolbar's home button, also close the screen.
 */
package com.evverex.hire.localguide;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.businessLogic.UserModel;
import com.evverex.hire.localguide.library.Library;
import com.evverex.hire.localguide.rapi.Rapi;

import org.json.JSONException;
import org.json.JSONObject;

public class AreYouTravelGuide extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_are_you_travel_guide);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // The label for type "2" is inserted into the title here and, uppercased, into the button
        // text.
        setTitle(getString(R.string.title_activity_are_you_travel_guide, UserModel.getLabelForType("2")));

        TextView label = findViewById(R.id.areYouGuideLabelTop);
        // The resource string contains HTML markup, which is rendered here as styled text.
        label.setText(Html.fromHtml(getString(R.string.RegisterTextAreYouGuide)));

        TextView becomeGuide = findViewById(R.id.becomeGuide);
        becomeGuide.setText(getString(R.string.becomeAGuide, UserModel.getLabelForType("2").toUpperCase()));

        findViewById(R.id.becomeGuide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startAnimation(null);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // put with these literal keys and plain values does not fail; the catch
                        // only satisfies the checked exception.
                        JSONObject data = new JSONObject();
                        try {
                            data.put("userType", 2);
                            data.put("sharePhotoAndName", true);
                            data.put("everybodyCanConnectWithMe", true);
                        } catch (JSONException e) {}
                        // Runs off the UI thread because setUserInfo is a blocking network call.
                        final ObjectNode resp = Rapi.setUserInfo(LoginManager.getInstance().getUserId(), data);
                        if (resp != null) {
                            // The returned user info is saved through LoginManager before the
                            // screen closes.
                            LoginManager.getInstance().setInfoLogin(resp);
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopAnimation();
                                // On success the screen closes; on failure it stays open with an
                                // error alert, so the user can tap again.
                                if (resp != null) {
                                    finish();
                                } else {
                                    Library.securedAlert(AreYouTravelGuide.this, getString(R.string.errorContactingServer),
                                            getString(R.string.close), getString(R.string.error), false, null);
                                }
                            }
                        });
                    }
                }).start();
            }
        });
    }

    /**
     * Any result from a launched activity closes this screen, whatever the request or result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow simply finishes this screen instead of navigating to a parent
        // activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
