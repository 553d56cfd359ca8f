package com.evverex.hire.localguide.privatePoi;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.JsonNodeParcelable;
import com.evverex.hire.localguide.rapi.Rapi;

public class Products extends Fragment {

    /**
     * The framework re-creates fragments through this public no-argument constructor, so data
     * travels only through the arguments set in newInstance.
     */
    public Products() {

    }

    public static Products newInstance(ArrayNode advertising) {

        // Wrapping the list in a parcelable lets it live in the arguments bundle and survive
        // fragment re-creation.
        JsonNodeParcelable objectNodeParcellable = new JsonNodeParcelable(advertising);
        Products fragment = new Products();
        Bundle args = new Bundle();
        args.putParcelable("advertising",  objectNodeParcellable );
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webview = new WebView(getActivity());

        // With no stored parcelable the fragment returns an empty WebView that loads nothing.
        Parcelable parcelable = getArguments().getParcelable("advertising");
        if(parcelable != null){
            final ArrayNode advertising = (ArrayNode) ((JsonNodeParcelable)parcelable).getJsonNode();
            WebSettings settings = webview.getSettings();
            // JavaScript must be on both for the bundled page and for the javascript: calls made
            // after it loads.
            settings.setJavaScriptEnabled(true);

            webview.loadUrl("file:///android_asset/tour/tour.html");
            webview.setWebViewClient(new WebViewClient() {

                // Runs once the page has loaded, so setView and setServicesList already exist when
                // they are called; serialization errors are caught and the list is left unset.
                public void onPageFinished(final WebView webview, String url) {
                    try{
                        webview.loadUrl("javascript:setView(1)");

                        String advString = Constants.objectMapper.writeValueAsString(advertising);

                        // The JSON is spliced in as a script literal: a list [{"id":"7"}] becomes
                        // javascript:setServicesList([{"id":"7"}] , 'list').
                        webview.loadUrl("javascript:setServicesList("+ advString +" , 'list')");

                    }catch (Exception e){}
                }


                // Newer platforms call this overload and older ones the String one below; both
                // route to handleUrl and return true, so the WebView itself never navigates.
                @Override
                @TargetApi(Build.VERSION_CODES.LOLLIPOP )
                public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
                    handleUrl(request.getUrl().toString());
                    return true;
                }

                private void handleUrl(String url) {
                    String substitutedUrl = url.replace("click://", "");
                    if (substitutedUrl.startsWith("list")) {
                        substitutedUrl = substitutedUrl.replace("list/", "");
                        if(advertising != null){
                            for (int i = 0; i < advertising.size(); i++) {
                                JsonNode adv = advertising.get(i);

                                // path() gives an empty string for a product lacking id, userId
                                // or providerId.
                                final String id = adv.path("id").asText();
                                final String userId = adv.path("userId").asText();
                                final String providerId = adv.path("providerId").asText();
                                // The first product whose id matches handles the tap, and the
                                // return stops the search.
                                if (id.equals(substitutedUrl)) {

                                    //analitics
                                    Bundle bundle = new Bundle();
                                    // Product fields are mapped onto the standard
                                    // ecommerce_purchase event keys; absent fields become empty
                                    // strings.
                                    bundle.putString("currency", adv.path("currency").asText());
                                    bundle.putString("value", adv.path("price").asText());
                                    bundle.putString("location", adv.path("title").asText());
                                    bundle.putString("destination", adv.path("email").asText());
                                    String email = LoginManager.getInstance().getEmail();
                                    // A signed-out user or empty email is sent as an empty origin.
                                    if(email == null || email.length() <= 0){
                                        email = "";
                                    }
                                    bundle.putString("origin", email);
                                    bundle.putString("travel_class", getActivity().getPackageName());
                                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                                    firebaseAnalytics.logEvent("ecommerce_purchase", bundle);


                                    (new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The product stat is sent on a separate thread so the
                                            // tap handler does not wait on it.
                                            Rapi.statsTrack("product", id );
                                        }
                                    })).start();

                                    try{
                                        String productUrl = adv.path("url").asText();
                                        // A blank or whitespace-only url falls back to sharing
                                        // baseServerUrl + "/share/" + providerId + "/" + userId +
                                        // "/" + id, e.g. ".../share/p/u/7".
                                        if (productUrl.trim().length() == 0) {
                                            Intent sendIntent = new Intent();
                                            sendIntent.setAction(Intent.ACTION_SEND);
                                            sendIntent.setType("text/plain");
                                            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.baseServerUrl) + "/share/" + providerId + "/"+userId+"/" + id);
                                            startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
                                        } else {

                                            // A non-blank url opens in a custom tab whose toolbar
                                            // uses the app's primary color.
                                            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                                            int color = ContextCompat.getColor(getActivity(), R.color.colorPrimary);
                                            builder.setToolbarColor(color);
                                            CustomTabsIntent customTabsIntent = builder.build();
                                            customTabsIntent.launchUrl(getActivity(), Uri.parse(productUrl));

                                        }
                                    } catch (Exception e) {

                                    }
                                    return;
                                }

                            }
                        }
                    }



                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    handleUrl(url);
                    return true;
                }
            });
        }


        return webview;
    }
}
