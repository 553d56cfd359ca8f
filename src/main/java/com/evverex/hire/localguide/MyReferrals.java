package com.evverex.hire.localguide;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.evverex.hire.localguide.library.CreditsImage;
import com.evverex.hire.localguide.library.SharePreferencesManager;
import com.evverex.hire.localguide.rapi.Rapi;

/**
 * Shows the user's referral code, which friends enter to be linked to the user, with the invite
 * share and the promotional code entry of CreditsImage.
 */
public class MyReferrals extends BaseActivity {

    private TextView referralKey;
    /**
     * The stored key, or the one the server returned; empty until one is known.
     */
    private String myKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_referrals);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        setTitle(R.string.referralsTitle);

        referralKey = findViewById(R.id.referralKey);

        // The key cached by the drawer is shown at once; the server is asked again, as the
        // drawer does, and a new answer replaces it.
        myKey = SharePreferencesManager.getMe().getGenericString("connectFriendsKey");
        if (myKey == null) {
            myKey = "";
        }
        showKey();

        new Thread(new Runnable() {
            @Override
            public void run() {
                final JsonNode data = Rapi.generateMyKey();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (data != null && data.asText().length() > 0) {
                            myKey = data.asText();
                            SharePreferencesManager.getMe().setGenericString("connectFriendsKey", myKey);
                            showKey();
                        } else if (myKey.length() == 0) {
                            referralKey.setText(R.string.errorContactingServer);
                        }
                    }
                });
            }
        }).start();

        findViewById(R.id.referralInvite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a key the invite link would carry an empty code.
                if (myKey.length() > 0) {
                    CreditsImage.inviteFriends(MyReferrals.this, myKey);
                }
            }
        });

        findViewById(R.id.referralPromoCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreditsImage.enterPromotionalCode(MyReferrals.this);
            }
        });
    }

    private void showKey() {
        if (myKey.length() > 0) {
            referralKey.setText(myKey);
        } else {
            referralKey.setText(R.string.referralKeyLoading);
        }
        findViewById(R.id.referralInvite).setEnabled(myKey.length() > 0);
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
