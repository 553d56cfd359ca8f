package com.evverex.hire.localguide.guideDetailPack;

import android.annotation.TargetApi;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evverex.hire.localguide.BaseActivity;
import com.evverex.hire.localguide.MyApplication;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.MyLogcat;
import com.evverex.hire.localguide.rapi.Rapi;

import java.net.URLEncoder;

public class TourDetailtProductWebViewClient extends WebViewClient {

    private static final String TAG = "TourDetailtScheduleWebViewClient";
    /**
     * Mode number passed unchanged to the page's setView.
     */
    private final int setview;
    private final ArrayNode advertising;
    private final ArrayNode blogData;
    private final BaseActivity baseActivity;

    public TourDetailtProductWebViewClient(BaseActivity baseActivity, int setview, ArrayNode advertising, ArrayNode blogData){
        this.baseActivity = baseActivity;
        this.setview=setview;
        this.advertising=advertising;
        this.blogData=blogData;
    }

    @Override
    public void onPageFinished(WebView webview, String url) {
        super.onPageFinished(webview, url);
        webview.loadUrl("javascript:setView(" + setview + ")");

        String advString;
        String blogString;
        try {
            // Both lists are serialized before the size checks. A null list serializes to "null",
            // but it is never sent because the checks below skip it.
            advString = Constants.objectMapper.writeValueAsString(advertising);
            blogString = Constants.objectMapper.writeValueAsString(blogData);

            if (advertising != null && advertising.size() > 0) {
                // The JSON is inlined into a javascript: URL, so each single quote is
                // backslash-escaped. Example: it's becomes it\'s.
                advString = advString.replace("'", "\\'");
                webview.loadUrl("javascript:setServicesList(" + advString + " , 'list')");
            }
            if (blogData != null && blogData.size() > 0) {
                blogString = blogString.replace("'", "\\'");
                webview.loadUrl("javascript:setServicesList(" + blogString + " , 'blog')");
            }
        }catch (Exception e){
            MyLogcat.e(TAG, e.getMessage(), e);
        }
    }

    private void handleUrl(String url) {
        String itemPath = url.replace("click://", "");
        if ( itemPath.startsWith("list") ){
            itemPath=itemPath.replace("list/","");

            // Linear search that opens only the first item with a matching id. Any exception, such
            // as an item without "url", is swallowed and nothing opens.
            if ( advertising != null ){
                for(int i=0;i<advertising.size();i++){
                    JsonNode appAdv=advertising.get(i);
                    String advId=appAdv.get("id").asText();
                    if ( advId.equals(itemPath) ){
                        try {
                            String targetUrl = appAdv.get("url").asText();
                            String visitUrl = MyApplication.getAppContext().getString(R.string.serverUrl) + "/visit.php?url=" + URLEncoder.encode(targetUrl, "UTF-8") + "&provider=" + LoginManager.getInstance().getLoginTypeString() + "&access_token=" + LoginManager.getInstance().getAccessToken();
                            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                            int color = ContextCompat.getColor(baseActivity, R.color.colorPrimary);
                            builder.setToolbarColor(color);
                            CustomTabsIntent customTabsIntent = builder.build();
                            customTabsIntent.launchUrl(baseActivity, Uri.parse(visitUrl));
                        } catch (Exception e) {
                        }
                        break;
                    }
                }
            }
        } else if ( itemPath.startsWith("blog") ){
            itemPath=itemPath.replace("blog/", "");
            if ( blogData != null ){
                for(int i=0;i<blogData.size();i++){
                    final JsonNode appAdv=blogData.get(i);
                    final String id=appAdv.get("id").asText();
                    if ( id.equals(itemPath) ){

                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(baseActivity);
                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, null);
                        new Thread(new Runnable() {
                            public void run() {
                                Rapi.statsTrack("article", id);
                            }
                        }).start();

                        try {
                            String targetUrl = appAdv.get("url").asText();
                            String visitUrl = MyApplication.getAppContext().getString(R.string.serverUrl) + "/visit.php?url=" + URLEncoder.encode(targetUrl, "UTF-8") + "&provider=" + LoginManager.getInstance().getLoginTypeString() + "&access_token=" + LoginManager.getInstance().getAccessToken();
                            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                            int color = ContextCompat.getColor(baseActivity, R.color.colorPrimary);
                            builder.setToolbarColor(color);
                            CustomTabsIntent customTabsIntent = builder.build();
                            customTabsIntent.launchUrl(baseActivity, Uri.parse(visitUrl));
                        } catch (Exception e) {
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * API 21+ callback. Returning true stops the WebView from loading any URL, including URLs that
     * match neither prefix.
     */
    @TargetApi(21)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        handleUrl(request.getUrl().toString());

        return true;
    }

    /**
     * Pre-21 callback with the same handling, so both platform paths route through handleUrl.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        handleUrl(url);

        return true;
    }


}
