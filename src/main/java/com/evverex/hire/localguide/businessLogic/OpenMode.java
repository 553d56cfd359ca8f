/*
 * Dispatches a tapped category node to the action its open mode names: opening the category's
 * first provider, showing a link in the in-app Browser or a Custom Tab, or composing an email. The
 * mode comes from the node's own "openMode" field, or from the category model for its "type" when
 * that field is empty. For the first-provider mode, a ProviderPerPoiDownloader searches in the
 * background, and its callbacks on the UI thread stop the loading animation and open the first
 * provider it reports.
 */
package com.evverex.hire.localguide.businessLogic;

import android.content.Intent;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.BaseActivity;
import com.evverex.hire.localguide.Browser;
import com.evverex.hire.localguide.MyApplication;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.arrayAdapters.ProvidersHomeBottomBarArrayAdapter;

import java.net.URLEncoder;

public class OpenMode {

    /**
     * Returns true only for the firstProvider, linkInside, link and external modes, even when the
     * action then fails or does nothing; mail and unknown modes return false. Jackson's path()
     * gives a missing node whose asText() is empty, so an absent field reads as "" and not null.
     */
    public static boolean openMode(final BaseActivity activity, ObjectNode category){
        boolean ret = false;
        String openMode = category.path("openMode").asText();
        if (openMode.length() == 0) {
            try {
                // Any failure in this lookup is swallowed, which leaves openMode empty so that it
                // matches no case below.
                openMode = CategoryModel.getCategoryModelForType(category.path("type").asText()).openMode;
            } catch (Exception e) {

            }
        }
        if (openMode != null) {
            switch (openMode){
                case "firstProvider":
                    ret = true;
                    firstProvider(activity, category);
                    break;
                case "linkInside":
                    ret = true;
                    try {
                        String url = category.path("url").asText();
                        url = MyApplication.getAppContext().getString(R.string.serverUrl) + "/visit.php?url=" + URLEncoder.encode(url, "UTF-8") + "&provider=" + LoginManager.getInstance().getLoginTypeString() + "&access_token=" + LoginManager.getInstance().getAccessToken();
                        Intent i = new Intent(activity, Browser.class);
                        i.putExtra("url", url);
                        i.putExtra("title", SearchCategoriesManager.getTitleForMyLanguage(category));
                        activity.startActivityForResult(i, 123);
                    } catch (Exception e) {

                    }
                    break;
                case "link":
                case "external":
                    ret = true;
                    try {
                        String url = category.path("url").asText();
                        url = MyApplication.getAppContext().getString(R.string.serverUrl) + "/visit.php?url=" + URLEncoder.encode(url, "UTF-8") + "&provider=" + LoginManager.getInstance().getLoginTypeString() + "&access_token=" + LoginManager.getInstance().getAccessToken();
                        // Builds the same redirect URL as linkInside but opens it in a Custom Tab
                        // tinted with the app's primary colour.
                        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                        int color = ContextCompat.getColor(activity, R.color.colorPrimary);
                        builder.setToolbarColor(color);
                        CustomTabsIntent customTabsIntent = builder.build();
                        customTabsIntent.launchUrl(activity, Uri.parse(url));
                    } catch (Exception e) {

                    }

                    break;
                case "mail":
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse(category.path("url").asText()));
                    // The chooser opens only when some app can handle ACTION_SENDTO for this URI;
                    // otherwise the tap does nothing.
                    if (intent.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivity(Intent.createChooser(intent, "Send Email"));
                    }
                    break;
            }

        }

        return ret;

    }

    /**
     * Does nothing unless a user is logged in. The flag and the downloader sit in one-element
     * arrays so the anonymous listener can read and change them.
     */
    private static void firstProvider(final BaseActivity activity, ObjectNode category) {
        if (LoginManager.getInstance().isLogged()){
            activity.startAnimation(null);
            final String idCategory = category.get("id").asText();

            final boolean[] done = {false};
            final ProviderPerPoiDownloader[] providerPerPoiDownloader = new ProviderPerPoiDownloader[1];
            providerPerPoiDownloader[0] = new ProviderPerPoiDownloader(null, null);
            providerPerPoiDownloader[0].setOnProviderFound(new ProviderPerPoiDownloader.OnProviderFound(){

                @Override
                public void providerFound(ObjectNode userInfo, ObjectNode providerDetail) {
                    // A search can publish several providers. The flag lets only the first one
                    // open, and stop() makes the background loop quit at its next check.
                    if (!done[0]) {
                        providerPerPoiDownloader[0].stop();
                        activity.stopAnimation();
                        ProvidersHomeBottomBarArrayAdapter.openProvider(providerDetail, userInfo, activity);
                        done[0] = true;
                    }
                }

                @Override
                public void endProviderDownload() {
                    // Reached only when the search finishes. After stop(), the task returns
                    // without sending the end marker, so providerFound stops the animation itself.
                    activity.stopAnimation();
                }

                @Override
                public void countProvider(int count) {

                }
            });
            providerPerPoiDownloader[0].execute(idCategory);

        }
    }
}
