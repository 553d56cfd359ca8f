package com.evverex.hire.localguide.businessLogic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.evverex.hire.localguide.MyApplication;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.library.Library;
import com.evverex.hire.localguide.library.MyLogcat;

/**
 * Tells the user when a newer version of the app than the installed one is available, and offers
 * the store page.
 */
public class CheckVersionCode {

    private static final String TAG = "CheckVersionCode";

    /**
     * Runs on the UI thread; any failure is only logged.
     */
    public static void checkUpdates(final Activity activity) {
        try {
            String installed = Library.getCurrentAppVersionName();
            String latest = getLatestVersionName();
            // Without a version name (none in the manifest) there is nothing to compare.
            if (installed == null || latest == null || activity.isFinishing() || compareVersions(installed, latest) >= 0) return;

            new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.app_name))
                    .setMessage("Version " + latest + " is available (installed: " + installed + ").")
                    .setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            try {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                            } catch (Exception e) {
                                MyLogcat.e(TAG, e.getMessage(), e);
                            }
                        }
                    })
                    .setNegativeButton(R.string.close, null)
                    .show();
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * The latest published version. There is no store to ask here: its stand-in is a resource that
     * knows only the version this build installs.
     */
    private static String getLatestVersionName() {
        return MyApplication.getAppContext().getString(R.string.storeLatestVersionName);
    }

    /**
     * Compares dotted versions number by number ("1.10" is newer than "1.9"); a part that is not a
     * number counts by its leading digits, or as 0.
     */
    private static int compareVersions(String a, String b) {
        String[] partsA = a.split("\\.");
        String[] partsB = b.split("\\.");
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            int numberA = i < partsA.length ? leadingNumber(partsA[i]) : 0;
            int numberB = i < partsB.length ? leadingNumber(partsB[i]) : 0;
            if (numberA != numberB) return numberA < numberB ? -1 : 1;
        }
        return 0;
    }

    private static int leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && end < 9 && Character.isDigit(part.charAt(end))) end++;
        return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
    }
}
