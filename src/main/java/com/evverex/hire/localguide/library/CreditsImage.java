/*
 * Static UI actions for credits and referrals. They open the recharge page in the in-app Browser,
 * open the referrals screen, share an invite link through the system chooser, and prompt for a
 * promotional code. The promo flow runs across three threads: the dialog click on the UI thread,
 * the server call on a worker thread, and the result back on the UI thread through runOnUiThread.
 * Every method needs a live BaseActivity, because each one starts activities or shows dialogs
 * through it.
 */
package com.evverex.hire.localguide.library;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evverex.hire.localguide.BaseActivity;
import com.evverex.hire.localguide.Browser;
import com.evverex.hire.localguide.MyApplication;
import com.evverex.hire.localguide.MyReferrals;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.rapi.Rapi;

public class CreditsImage {

    public static void buyCredits(final BaseActivity baseActivity) {

        // The recharge page gets the current login type and access token from LoginManager as
        // query parameters, appended as they stand after the configured base server URL.
        String rechargeUrl = MyApplication.getAppContext().getString(R.string.baseServerUrl) + "/recharge.php?provider=" + LoginManager.getInstance().getLoginTypeString() + "&access_token=" + LoginManager.getInstance().getAccessToken();

        // The stats call runs on its own thread, so the analytics event and the browser launch
        // below never wait for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Rapi.statsTrack("credit", "recharge");
            }
        }).start();

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(baseActivity);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, null);

        Intent browser = new Intent(baseActivity, Browser.class);
        browser.putExtra("url", rechargeUrl);
        browser.putExtra("title", baseActivity.getString(R.string.refill));
        // Opened for a result with Constants.BROWSER, so the activity's onActivityResult can tell
        // this return apart from other screens.
        baseActivity.startActivityForResult(browser, Constants.BROWSER);
    }

    public static void viewYourFriends(BaseActivity baseActivity) {
        Intent referrals = new Intent(baseActivity, MyReferrals.class);
        // Uses request code 123, so the caller's result handler sees 123 when this screen closes.
        baseActivity.startActivityForResult(referrals, 123);
    }

    public static void inviteFriends(final BaseActivity baseActivity, String myKey) {
        // The invite link is the base server URL plus share.php, with myKey as the code parameter.
        // The same key is also put into the chooser title below.
        String inviteUrl = MyApplication.getAppContext().getString(R.string.baseServerUrl) + "/share.php?code=" + myKey;

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, inviteUrl);
        sendIntent.setType("text/plain");
        // Wrapping the intent in a chooser makes the system always show the app picker for
        // plain-text sharing, with a localised title built from myKey.
        baseActivity.startActivity(Intent.createChooser(sendIntent, baseActivity.getString(R.string.inviteFriends, myKey)));
    }

    public static void enterPromotionalCode(final BaseActivity baseActivity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
        builder.setTitle(R.string.enterPromotionalCode);
        final EditText editText = new EditText(baseActivity);
        editText.setHint(R.string.promotionalCode);
        editText.setTextColor(Color.BLACK);
        builder.setView(editText);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.Send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, int i) {
                // The busy animation starts before the worker thread. It is stopped only in the
                // UI-thread callback, so each click pairs exactly one start with one stop.
                baseActivity.startAnimation(null);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The code is read on the worker thread when the request starts, and sent
                        // to Rapi.bindReferral off the UI thread. A null response counts as a
                        // failure to reach the server.
                        final JsonNode resp = Rapi.bindReferral(editText.getText().toString());

                        // Stopping the animation and showing toasts touch views, so the result is
                        // handed back to the main thread.
                        baseActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                baseActivity.stopAnimation();

                                if (resp == null) {
                                    Toast.makeText(baseActivity, R.string.errorContactingServer, Toast.LENGTH_SHORT).show();
                                } else {
                                    dialogInterface.dismiss();
                                    Toast.makeText(baseActivity, R.string.FriendAdded, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }).start();
            }
        });
        // A null listener means Cancel only closes the dialog. The dialog is also cancelable by
        // back press, as set above.
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }
}
