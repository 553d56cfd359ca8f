package com.evverex.hire.localguide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.home.ChatUpdater;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.CreditsImage;
import com.evverex.hire.localguide.library.MyLogcat;

/**
 * Base of the app's screens: a busy overlay, the shared bitmap memory cache, and, while the screen
 * is in front, the local receivers for pushes and for the server's "not enough credits" answer.
 * Permission results are rebroadcast locally as "permission" + request code, so helpers that are
 * not activities can wait for them.
 */
public class BaseActivity extends AppCompatActivity {

    private static final String TAG = "BaseActivity";

    /**
     * Subclasses with a CoordinatorLayout assign it in onCreate; if they don't, it is looked up by
     * id after onCreate. Snackbars are shown on it.
     */
    protected CoordinatorLayout coordinatorLayout;

    /**
     * Shared by every screen and adapter; keys are picture URLs (VolleySingleton uses the URL's
     * hash code as text). Sized in kilobytes to an eighth of the heap.
     */
    public static LruCache<String, Bitmap> mMemoryCacheForBitmap = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount() / 1024;
        }
    };

    /**
     * The busy overlay while it is shown, null otherwise.
     */
    private View animationView;
    private AlertDialog needMoreCreditDialog;

    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                ObjectNode push = (ObjectNode) Constants.objectMapper.readTree(intent.getStringExtra("data"));
                handlePushMessage(push);
                afterPushHandle();
            } catch (Exception e) {
                MyLogcat.e(TAG, e.getMessage(), e);
            }
        }
    };

    private final BroadcastReceiver needMoreCreditsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            needMoreCredit();
        }
    };

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (coordinatorLayout == null) {
            View view = findViewById(R.id.coordinatorLayout);
            if (view instanceof CoordinatorLayout)
                coordinatorLayout = (CoordinatorLayout) view;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rapi marks the session as expired (server error 5); the app starts again from the
        // splash, whose Home restores the stored login.
        MyApplication application = MyApplication.getApplication();
        if (application != null && application.appDeath) {
            application.appDeath = false;
            Toast.makeText(this, "Session expired", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(this, StartingSplash.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }

        // Registered only while in front, so a push is handled (and a credit prompt shown) by the
        // visible screen alone; with no receiver the push service shows a notification instead.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter(Constants.Push.pushReceived));
        LocalBroadcastManager.getInstance(this).registerReceiver(needMoreCreditsReceiver, new IntentFilter("needMoreCredits"));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(needMoreCreditsReceiver);
        super.onPause();
    }

    public Bitmap getBitmapFromMemCache(String key) {
        if (key == null)
            return null;
        return mMemoryCacheForBitmap.get(key);
    }

    public void startAnimation() {
        startAnimation(null);
    }

    /**
     * Covers the screen with a progress wheel and an optional message, swallowing touches. Safe
     * from any thread; a second call only changes the message.
     */
    public void startAnimation(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing())
                    return;
                if (animationView == null) {
                    ViewGroup content = findViewById(android.R.id.content);
                    if (content == null)
                        return;
                    LinearLayout overlay = new LinearLayout(BaseActivity.this);
                    overlay.setOrientation(LinearLayout.VERTICAL);
                    overlay.setGravity(Gravity.CENTER);
                    overlay.setBackgroundColor(0x88000000);
                    overlay.setClickable(true);
                    overlay.setElevation(100f);
                    overlay.addView(new ProgressBar(BaseActivity.this));
                    TextView messageView = new TextView(BaseActivity.this);
                    messageView.setTextColor(0xFFFFFFFF);
                    messageView.setGravity(Gravity.CENTER);
                    overlay.addView(messageView);
                    content.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    animationView = overlay;
                }
                TextView messageView = (TextView) ((ViewGroup) animationView).getChildAt(1);
                messageView.setText(message);
                messageView.setVisibility(message != null && message.length() > 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Removes the overlay; does nothing when none is shown. Safe from any thread.
     */
    public void stopAnimation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (animationView != null) {
                    ViewGroup parent = (ViewGroup) animationView.getParent();
                    if (parent != null)
                        parent.removeView(animationView);
                    animationView = null;
                }
            }
        });
    }

    /**
     * Default push handling: shows the title and message, except for the user's own messages, and
     * for a chat push (t "2") downloads the chats again. Subclasses handle the pushes they own
     * and pass the rest here.
     */
    protected void handlePushMessage(ObjectNode push) {
        String pushType = push.path("t").asText();
        String title = push.path("title").asText();
        String message = push.path("message").asText();
        String userId = LoginManager.getInstance().getUserId();

        boolean own = ("1".equals(pushType) && push.path("id").asText().equals(userId))
                || ("2".equals(pushType) && push.path("inbox").asText().equals(userId));
        String text = title.length() > 0 && message.length() > 0 ? title + ": " + message : title + message;
        if (!own && text.length() > 0) {
            if (coordinatorLayout != null)
                Snackbar.make(coordinatorLayout, text, Snackbar.LENGTH_LONG).show();
            else
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }

        if ("2".equals(pushType)) {
            // The counter waits for the update's broadcast, so it listens before the update starts.
            refreshMessageCounter();
            ChatUpdater.Companion.startActionUpdateChat(this);
        }
    }

    /**
     * Runs after every handled push.
     */
    protected void afterPushHandle() {
    }

    /**
     * Sets the drawer's chat counter (a "chats" view of this screen, if any) from the next chat
     * update; the update itself is started by the caller.
     */
    protected void refreshMessageCounter() {
        LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LocalBroadcastManager.getInstance(BaseActivity.this).unregisterReceiver(this);
                View chats = findViewById(R.id.chats);
                if (chats instanceof TextView)
                    ((TextView) chats).setText(getString(R.string.messages, intent.getIntExtra("chatCount", 0)));
            }
        }, new IntentFilter(ChatUpdater.Companion.getINBOX_UPDATED()));
    }

    /**
     * Offers the credit recharge page; one dialog at a time, since a screen may call this for the
     * same server answer that Rapi also broadcasts.
     */
    public void needMoreCredit() {
        if (isFinishing() || (needMoreCreditDialog != null && needMoreCreditDialog.isShowing()))
            return;
        needMoreCreditDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.WantRefillCredits)
                .setPositiveButton(R.string.refill, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        CreditsImage.buyCredits(BaseActivity.this);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(true)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Intent intent = new Intent("permission" + requestCode);
        intent.putExtra("grantResults", grantResults);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
