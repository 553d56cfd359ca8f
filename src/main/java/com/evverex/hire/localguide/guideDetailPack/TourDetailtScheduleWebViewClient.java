/*
 * Fills a local HTML page in an Android WebView with a tour's or a tourist's details and handles
 * the clicks that page sends back. The constructor formats the schedule dates and first daily time
 * from the provider JSON once. onPageFinished then pushes every value into the page through
 * javascript: URLs, choosing a tourist or a guide layout by the tourist flag. Link clicks reach
 * handleUrl, which either opens a payment page in the in-app Browser or swaps the shown language.
 * onPageFinished sets acceptPaypal, translations and translationsUser, and handleUrl reads them,
 * so clicks only behave fully after the page has finished loading.
 */
package com.evverex.hire.localguide.guideDetailPack;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evverex.hire.localguide.BaseActivity;
import com.evverex.hire.localguide.Browser;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.businessLogic.SearchCategoriesManager;
import com.evverex.hire.localguide.library.Library;
import com.evverex.hire.localguide.library.MyLogcat;
import com.evverex.hire.localguide.rapi.Rapi;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Locale;

public class TourDetailtScheduleWebViewClient extends WebViewClient {
    private static final String TAG = "TourDetailtScheduleWebViewClient";
    
    /**
     * Profile JSON: its translations feed the tourist layout, and its billing settings drive the
     * payment buttons and the paypal link.
     */
    private final ObjectNode user;
    private final ObjectNode providerDetail;
    private final boolean tourist;
    private final String title;
    private final BaseActivity baseActivity;
    /**
     * Layout code passed unchanged to the page's setView() before anything else is filled in.
     */
    private final int setview;
    /**
     * price and currency stay null until the guide branch of onPageFinished sets them, and the
     * paypal link encodes both.
     */
    private String price;
    private String currency;
    private String endTime = null;
    private String startTime = null;
    private String endDay = "";
    private String startDay = "";
    /**
     * Only the guide branch of onPageFinished sets this, so in tourist mode it stays false and
     * paypal clicks do nothing.
     */
    boolean acceptPaypal;
    ObjectNode translationsUser;
    private JsonNode translations;
    
    public TourDetailtScheduleWebViewClient(BaseActivity baseActivity, boolean tourist, ObjectNode user, ObjectNode providerDetail, int setview) {
        this.tourist = tourist;
        this.baseActivity = baseActivity;
        this.user = user;
        this.providerDetail = providerDetail;
        
        JsonNode schedule = providerDetail.path("schedule");
        if (schedule != null && schedule.isObject()) {
            // A missing date gives "" here, not null, because path() yields a missing node whose
            // text is empty.
            startDay = schedule.path("startDate").asText();
            endDay = schedule.path("endDate").asText();
            DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.LONG);
            try {
                // If parsing or formatting fails, the raw text from the JSON stays in place, so
                // the page may show an ISO string instead of a localized long date.
                startDay = dateFormat.format(Library.getDateObjectFromISO8601(startDay));
            } catch (Exception e) {
            }
            try {
                endDay = dateFormat.format(Library.getDateObjectFromISO8601(endDay));
            } catch (Exception e) {
            }
            
            JsonNode dailyTimes = schedule.path("dailyTime");
            if (dailyTimes.isArray()) {
                // Only the first daily time slot is shown; any later entries in the array are
                // ignored.
                JsonNode dailyTime = dailyTimes.path(0);
                if (dailyTime.isObject()) {
                    DateFormat timeFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
                    startTime = dailyTime.path("startTime").asText();
                    
                    try {
                        // As with the dates, a failed parse leaves the raw time text rather than
                        // the locale's short time format.
                        startTime = timeFormat.format(Library.getDateFromTime(startTime));
                    } catch (Exception e) {
                    }
                    
                    endTime = dailyTime.path("endTime").asText();
                    
                    try {
                        endTime = timeFormat.format(Library.getDateFromTime(endTime));
                    } catch (Exception e) {
                    }
                }
            }
        }
        
        // The times are only still null when no daily time object was found, and they become "" so
        // the later escapeJs calls never see null.
        if (startTime == null) {
            startTime = "";
        }
        if (endTime == null) {
            endTime = "";
        }
        
        this.title = SearchCategoriesManager.getTitleForMyLanguage(this.providerDetail);
        this.setview = setview;
    }
    
    @Override
    public void onPageFinished(final WebView view, String url) {
        super.onPageFinished(view, url);
        // Every page update is a separate javascript: load on the same WebView, run in the order
        // issued.
        view.loadUrl("javascript:setView(" + setview + ")");
        
        if (tourist) {
            baseActivity.stopAnimation();
            String languagesUserJS = "";
            String firstLang = null;
            String firstDesc = "";
            try {
                // A comma-separated list of quoted language codes is built for the page's flag
                // functions, and the first code's description is shown first.
                translationsUser = (ObjectNode) user.path("translations");
                Iterator<String> languagesUser = translationsUser.fieldNames();
                while (languagesUser.hasNext()) {
                    String next = languagesUser.next();
                    if (firstLang == null) {
                        firstLang = next;
                        firstDesc = translationsUser.get(next).get("description").asText();
                    }
                    languagesUserJS += "'" + escapeJs(next) + "', ";
                }
                // Drops the trailing ", ": for codes en and fr the text "'en', 'fr', " becomes
                // "'en', 'fr'". With no languages, substring(0, -2) throws, the catch logs it, and
                // the list stays empty.
                languagesUserJS = languagesUserJS.substring(0, languagesUserJS.length() - 2);
            } catch (Exception e) {
                MyLogcat.e(TAG, e.getMessage(), e);
            }
            
            view.loadUrl("javascript:showFlags([" + languagesUserJS + "])");
            // If no language was found, firstLang is null and escapeJs sends the text "null".
            view.loadUrl("javascript:setFlagSelected('" + escapeJs(firstLang) + "')");
            view.loadUrl("javascript:activateFlags([" + languagesUserJS + "])");
            firstDesc = escapeJs(firstDesc);
            view.loadUrl("javascript:setValue('touristDescription2', '" + firstDesc + "')");
            view.loadUrl("javascript:setValue('touristDescription1', '')");
            view.loadUrl("javascript:setValue('touristTitle', '')");
        } else {
            String description = SearchCategoriesManager.getDescriptionForMyLanguage(user);
            description = escapeJs(description);
            view.loadUrl("javascript:setValue('guideDescription', '" + description + "')");
            description = escapeJs(title);
            view.loadUrl("javascript:setValue('tourTitle', '" + description + "')");
            
            currency = providerDetail.path("currency").asText();
            price = providerDetail.path("price").asText("");
            // Currency names come from a bundled raw JSON resource under "infos", keyed by the
            // currency code.
            ObjectNode currencies = (ObjectNode) Library.getJsonFromRaw(R.raw.currencies);
            ObjectNode currencyInfo = (ObjectNode) currencies.get("infos").get(currency);
            // With a known code the page shows the price followed by that currency's name. An
            // unknown code shows '0', and an empty price also hides the price block.
            if (currencyInfo != null) {
                view.loadUrl("javascript:setValue('price', '" + escapeJs(price + " " + currencyInfo.get("name").asText()) + "')");
            } else {
                view.loadUrl("javascript:setValue('price', '0')");
            }
            if (price.length() == 0) {
                view.loadUrl("javascript:displayPrice(false)");
            }
            
            String minAttendees = "";
            String maxAttendees = "";
            String minAge = "";
            String maxAge = "";
            JsonNode attendees = providerDetail.path("attendees");
            // path() never returns null, so this check always passes, and a missing attendees
            // object just gives four empty strings.
            if (attendees != null) {
                minAttendees = attendees.path("minQuantity").asText("");
                maxAttendees = attendees.path("maxQuantity").asText("");
                minAge = attendees.path("ageMin").asText("");
                maxAge = attendees.path("ageMax").asText("");
            }
            // Each range block is hidden only when both of its ends are empty; if one end is set,
            // the other is sent as an empty value.
            if (minAttendees.length() == 0 && maxAttendees.length() == 0) {
                view.loadUrl("javascript:displayAttendees(false)");
            }
            if (minAge.length() == 0 && maxAge.length() == 0) {
                view.loadUrl("javascript:displayAgeRange(false)");
            }
            view.loadUrl("javascript:setValue('minAttendees', '" + escapeJs(minAttendees) + "')");
            view.loadUrl("javascript:setValue('maxAttendees', '" + escapeJs(maxAttendees) + "')");
            view.loadUrl("javascript:setValue('minAge', '" + escapeJs(minAge) + "')");
            view.loadUrl("javascript:setValue('maxAge', '" + escapeJs(maxAge) + "')");
            
            description = SearchCategoriesManager.getDescriptionForMyLanguage(providerDetail);
            description = escapeJs(description);
            view.loadUrl("javascript:setValue('tourDescription', '" + description + "')");
            
            // Compared after formatting, so a start and end date on the same day show as one
            // weekday field instead of a range.
            if (startDay.equals(endDay)) {
                view.loadUrl("javascript:singleDay(true)");
                view.loadUrl("javascript:setValue('weekDay', '" + escapeJs(startDay) + "')");
            } else {
                view.loadUrl("javascript:singleDay(false)");
                view.loadUrl("javascript:setValue('startWeekDay', '" + escapeJs(startDay) + "')");
                view.loadUrl("javascript:setValue('endWeekDay', '" + escapeJs(endDay) + "')");
            }
            
            view.loadUrl("javascript:setValue('startHour', '" + escapeJs(startTime) + "')");
            view.loadUrl("javascript:setValue('endHour', '" + escapeJs(endTime) + "')");
            
            translations = providerDetail.get("translations");
            String languages = "";
            if (translations != null) {
                Iterator<String> names = translations.fieldNames();
                while (names.hasNext()) {
                    languages += "'" + escapeJs(names.next()) + "', ";
                }
                // Math.max keeps an empty list from becoming a negative end index, and the page
                // then gets showFlags([]).
                languages = languages.substring(0, Math.max(0, languages.length() - 2));
            }
            
            view.loadUrl("javascript:showFlags([" + languages + "])");
            
            String languageSelected = SearchCategoriesManager.getLanguageSelected(providerDetail);
            view.loadUrl("javascript:setFlagSelected('" + escapeJs(languageSelected) + "')");
            view.loadUrl("javascript:activateFlags([" + languages + "])");
            
            // If the profile has no billing object, get() returns null and the first call throws.
            // The catch then skips all three payment buttons, and acceptPaypal keeps its earlier
            // value.
            try {
                acceptPaypal = user.get("billing").path("acceptPaypal").asBoolean();
                if (acceptPaypal) {
                    view.loadUrl("javascript:setEnabled('paypal', true)");
                }
                
                boolean acceptCdc = user.get("billing").path("acceptCdc").asBoolean();
                if (acceptCdc) {
                    view.loadUrl("javascript:setEnabled('cdc', true)");
                }
                
                boolean acceptCash = user.get("billing").path("acceptCash").asBoolean();
                if (acceptCash) {
                    view.loadUrl("javascript:setEnabled('cash', true)");
                }
            } catch (Exception e) {
            }
        }
    }
    
    private void handleUrl(WebView view, String url) {
        url = url.replace("click://", "");
        
        if (url.contains("paypal")) {
            if (acceptPaypal) {
                try {
                    String paypalEmail = user.get("billing").get("paypalEmail").asText();
                    // Without a stored payout email, the click does nothing and no analytics or
                    // stats are sent.
                    if (paypalEmail == null || paypalEmail.length() == 0) {
                        return;
                    }
                    
                    // Every query value is URL-encoded as UTF-8, including the login token and
                    // login type. A null currency or price throws here and the catch drops the
                    // click.
                    url = "https://www.tours-portal.example/payment.php?email=" + URLEncoder.encode(paypalEmail, "UTF-8") + "&concurrency=" + URLEncoder.encode(currency, "UTF-8") + "&amount=" + URLEncoder.encode(price, "UTF-8") + "&service=" + URLEncoder.encode(baseActivity.getString(R.string.app_name), "UTF-8") + "&bundleId=" + URLEncoder.encode(baseActivity.getPackageName(), "UTF-8") + "&access_token=" + URLEncoder.encode(LoginManager.getInstance().loginToken, "UTF-8") + "&auth_provider=" + URLEncoder.encode(LoginManager.getInstance().getLoginTypeString(), "UTF-8");
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency);
                    bundle.putString(FirebaseAnalytics.Param.PRICE, price);
                    bundle.putString("title", title);
                    bundle.putString("email", user.path("email").asText());
                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(baseActivity);
                    // The purchase is logged to Firebase Analytics when the payment page opens,
                    // not when any payment finishes.
                    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, bundle);
                    
                    // Runs on its own thread so the stats call stays off the WebView callback
                    // thread; its result is not awaited.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Rapi.statsTrack("paypal", providerDetail.get("id").asText());
                        }
                    }).start();
                    
                    Intent intent = new Intent(baseActivity, Browser.class);
                    intent.putExtra("url", url);
                    intent.putExtra("title", baseActivity.getString(R.string.paypal));
                    // Opens the payment URL in the in-app Browser activity with request code 123
                    // and the paypal string as title.
                    baseActivity.startActivityForResult(intent, 123);
                } catch (Exception e) {
                }
            }
        } else if (url.contains("flag")) {
            // A flag link carries its language code before "_flag", so "fr_flag" becomes "fr", the
            // key used in the translations maps.
            url = url.replace("_flag", "");
            if (tourist) {
                try {
                    // translationsUser is set only in onPageFinished. If it is null or has no
                    // entry for this code, the exception is logged and the description is left
                    // unchanged.
                    String description = ((ObjectNode) translationsUser.get(url)).get("description").asText();
                    description = escapeJs(description);
                    view.loadUrl("javascript:setValue('touristDescription2', '" + description + "')");
                    view.loadUrl("javascript:setFlagSelected('" + escapeJs(url) + "')");
                    return;
                } catch (Exception e) {
                    MyLogcat.e(TAG, e.getMessage(), e);
                }
            } else {
                // The flag is marked selected before the lookup, so it shows as selected even when
                // there is no translation to show.
                view.loadUrl("javascript:setFlagSelected('" + escapeJs(url) + "')");
                
                try {
                    if (translations != null) {
                        ObjectNode translation = (ObjectNode) translations.get(url);
                        if (translation != null) {
                            String title = translation.get("title").asText();
                            title = escapeJs(title);
                            String description = translation.get("description").asText();
                            description = escapeJs(description);
                            
                            view.loadUrl("javascript:setValue('tourTitle', '" + title + "')");
                            view.loadUrl("javascript:setValue('tourDescription', '" + description + "')");
                            return;
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }
    
    private static String escapeJs(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == ' ' || c == '.' || c == ',' || c == '-' || c == '_' || c == ':') {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }
    
    @TargetApi(21)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        handleUrl(view, url);
        
        // Returning true for every URL stops the WebView from navigating anywhere itself, so the
        // page can only act through handleUrl.
        return true;
    }
    
    /**
     * Older-API version of the same hook, which still passes the URL as a string. It routes to
     * handleUrl and also blocks navigation.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        handleUrl(view, url);
        
        return true;
    }
}
