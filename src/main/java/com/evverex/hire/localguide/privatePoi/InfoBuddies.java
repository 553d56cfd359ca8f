/*
 * Builds the detail screen for one place from the JSON object passed in its arguments. It shows
 * the icon, type label, city with distance, rating, photo strip and description, plus, for
 * logged-in users where check-ins are allowed, a list of providers and a check-in or tour button.
 * Rating, crawler images, provider lookup, advertising and stats calls run on worker threads and
 * post view changes back with runOnUiThread. Results reach the host activity through the
 * DataToActivityFromInfoBuddies callbacks, so the host must implement that interface. Instances
 * are built with newInstance, and onDestroy stops the provider download if one was started.
 */
package com.evverex.hire.localguide.privatePoi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.squareup.picasso.Picasso;
import com.evverex.hire.localguide.BaseActivity;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.Ratings;
import com.evverex.hire.localguide.arrayAdapters.IamHereButton;
import com.evverex.hire.localguide.arrayAdapters.RatingBarManager;
import com.evverex.hire.localguide.arrayAdapters.TouristCheckin;
import com.evverex.hire.localguide.businessLogic.CategoryModel;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.businessLogic.ProviderPerPoiDownloader;
import com.evverex.hire.localguide.businessLogic.SearchCategoriesManager;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.Images;
import com.evverex.hire.localguide.library.JsonNodeParcelable;
import com.evverex.hire.localguide.library.Library;
import com.evverex.hire.localguide.library.MyLogcat;
import com.evverex.hire.localguide.rapi.Rapi;
import com.evverex.hire.localguide.rapi.VolleySingleton;

import java.util.Locale;
import java.util.Vector;

public class InfoBuddies extends Fragment{
    private static final String TAG = "InfoBuddies";

    /**
     * Created only in the check-in branch of onCreateView, so it stays null otherwise and
     * onDestroy must null-check it.
     */
    private ProviderPerPoiDownloader providerPerPoiDownloader = null;

    /**
     * Written by the rating worker thread and read later by the rating-count click listener, which
     * serializes it into the Ratings intent when it is an object.
     */
    private JsonNode rating = null;

    /**
     * ratingReady and advertisingReady are called from worker threads here, so implementations
     * must move any view work to the UI thread themselves.
     */
    public interface DataToActivityFromInfoBuddies {
        void advertisingReady(ArrayNode advertising);

        void ratingReady(JsonNode rating);

        void countReady(int count);
    }

    /**
     * Set in onAttach and used by the rating thread, the advertising thread and the provider count
     * callback.
     */
    private DataToActivityFromInfoBuddies dataToActivityFromInfoBuddies;

    // Container Activity must implement this interface
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the interface fails at attach time with a
        // ClassCastException whose message names the activity.
        try {
            dataToActivityFromInfoBuddies = (DataToActivityFromInfoBuddies) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement onSomeEventListener");
        }
    }

    /**
     * Wraps the JSON in JsonNodeParcelable under "categoryData", the key onCreateView reads back.
     * The "advertisingAdded" flag is not set here, so it reads as false unless a caller adds it.
     */
    public static InfoBuddies newInstance(ObjectNode categoryData) {
        JsonNodeParcelable objectNodeParcellable = new JsonNodeParcelable(categoryData);
        InfoBuddies fragment = new InfoBuddies();
        Bundle args = new Bundle();
        args.putParcelable("categoryData", objectNodeParcellable);
        fragment.setArguments(args);
        return fragment;
    }

    public Button imHere;

    /**
     * Also null when check-ins are hidden; only the check-in branch creates and uses it.
     */
    ProvidersInfoBuddiesArrayAdapter providersArrayAdapter;


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_info_buddies, container, false);

        Parcelable parcelable = null;
        // getArguments() is null when the fragment was not built through newInstance. The
        // exception is swallowed and parcelable stays null, so the inflated layout is returned
        // unfilled.
        try {
            parcelable = getArguments().getParcelable("categoryData");
        } catch (Exception e) {

        }
        if (parcelable != null ){
            // Bundle.getBoolean defaults to false when the key is absent, which lets the
            // advertising fetch run after providers load.
            boolean advertisingAdded = getArguments().getBoolean("advertisingAdded");

            final ObjectNode categoryData = (ObjectNode)(((JsonNodeParcelable)parcelable).getJsonNode());
            // path().asText("") gives "" for a missing type, but get("id") and later get("gps")
            // return null for missing keys, so categoryData must contain id and gps with lat and
            // lon.
            final String type = categoryData.path("type").asText("");
            final String idCategory = categoryData.get("id").asText();


            final boolean autoFillImages = CategoryModel.getAutoFillImages(type);

            final String categoryImage = CategoryModel.getImageForType(type);

            // The 50dp size in pixels is used for both the width and height requested from the
            // sampled bitmap decoder.
            int size = Library.getPixelFromDp(50);
            ImageView poiIcon = rootView.findViewById(R.id.poiIcon);
            poiIcon.setImageBitmap(Images.decodeSampledBitmapFromFile(categoryImage, size, size));

            TextView poiType = rootView.findViewById(R.id.poiType);
            poiType.setText(CategoryModel.getCategoryLabel(type));


            double lat, lon;
            JsonNode gps = categoryData.get("gps");


            lat = gps.get("lat").asDouble();
            lon = gps.get("lon").asDouble();
            String distance = Library.getDistanceInStringFromMe(lat,lon);
            JsonNode venue = categoryData.get("venue");
            String city = "";
            // venue.path("city").asText() yields "" when city is missing, which falls through to
            // the reverse geocode lookup below.
            if (venue != null) {
                city = venue.path("city").asText();
            }
            if (city.length()==0) {
                city = Library.getCityFromLocation(lat,lon,true,false);
            }

            TextView poiPosition = rootView.findViewById(R.id.poiPosition);
            poiPosition.setText(city + " - " + distance);

            TextView poiRatingNumber = rootView.findViewById(R.id.poiRatingNumber);
            // Shows a placeholder count of 0, underlined and coloured as a link, until the rating
            // thread replaces it.
            poiRatingNumber.setText(Html.fromHtml("( <font color=\"#0063C3\"><u>" + 0 + "</u></font> )"));
            final View ratingBar = rootView.findViewById(R.id.ratingBar);
            RatingBarManager.resetValue(ratingBar, false);

            // The rating request runs off the UI thread; both view updates inside it are posted
            // back through getActivity().runOnUiThread.
            new Thread(new Runnable() {
                public void run() {
                    rating = Rapi.getRatingForCategory(idCategory);

                    if (rating != null && rating.isObject()) {
                        dataToActivityFromInfoBuddies.ratingReady(rating);
                        final int count = rating.path("count").asInt();
                        int sum = rating.path("sum").asInt();
                        // Average stars are truncated toward zero, e.g. sum 14 with count 4 gives
                        // 3.5 and then 3.
                        final int stars = (int) (((float) sum) / count);

                        try {
                            // getActivity() is null if the fragment was detached before the
                            // request returned; the resulting exception is caught and the update
                            // is skipped.
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    poiRatingNumber.setText(Html.fromHtml("( <font color=\"#0063C3\"><u>" + count + "</u></font> )"));
                                    RatingBarManager.setValue(ratingBar, stars, false);
                                }
                            });
                        } catch (Exception e) {

                        }
                    }
                    // The click listener is installed only after the rating request finishes,
                    // whatever its result, so taps on the count before then do nothing.
                    try {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                poiRatingNumber.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View view) {
                                        Intent intent = new Intent(getActivity(),Ratings.class);
                                        try {
                                            if (rating != null && rating.isObject()) {
                                                // The rating travels as a JSON string and is added
                                                // only when the fetch returned an object. The id and
                                                // title are always sent, unless getting the title
                                                // throws.
                                                intent.putExtra("ratings",Constants.objectMapper.writeValueAsString(rating));
                                            }
                                            intent.putExtra("idCategory",idCategory);
                                            intent.putExtra("title", categoryData.get("title").asText());
                                        } catch (Exception e) {
                                            MyLogcat.e(TAG,e.getMessage(),e);
                                        }
                                        // Started through the activity, so result code 123 comes
                                        // back to the activity's onActivityResult rather than to
                                        // this fragment.
                                        getActivity().startActivityForResult(intent, 123);
                                    }
                                });
                            }
                        });
                    } catch (Exception e) {

                    }
                }
            }).start();



            LinearLayout imagesScrollView = rootView.findViewById(R.id.images);

            ArrayNode photos = null;
            try {
                photos = (ArrayNode) categoryData.get("photos");
                if (photos != null) {
                    // All URLs are collected first so every thumbnail's click can pass the full
                    // list plus its own index to ImageViewer.
                    final Vector<String> urls = new Vector<>();
                    for (int i=0;i<photos.size();i++) {
                        String url =  photos.get(i).get("url").asText();
                        urls.add(url);
                    }
                    // Each thumbnail is 70dp tall with a 5dp margin on every side, and its width
                    // wraps the loaded image.
                    final int margin = Library.getPixelFromDp(5);
                    for (int i=0;i<photos.size();i++) {
                        final String url = urls.get(i);
                        final DynamicImageView networkImageView = new DynamicImageView(getContext());
                        int h = Library.getPixelFromDp(70);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, h);
                        layoutParams.setMargins(margin,margin,margin,margin);
                        networkImageView.setLayoutParams(layoutParams);
                        networkImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        VolleySingleton.getInstance().loadInto(url, networkImageView, R.drawable.placeholder);
                        // The loop index is copied into a final local so the anonymous listener
                        // captures this thumbnail's position.
                        final int photoIndex = i;
                        networkImageView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(),ImageViewer.class);
                                intent.putExtra("urls", urls);
                                intent.putExtra("index", photoIndex);
                                intent.putExtra("title", SearchCategoriesManager.getTitleForMyLanguage(categoryData));
                                startActivity(intent);
                            }
                        });
                        imagesScrollView.addView(networkImageView);
                    }
                }

            }
            catch (Exception e) {
                MyLogcat.e(TAG,e.getMessage(),e);
            }

            // Crawler images are fetched only when the place has no photos and its type allows
            // auto-filling images.
            if ((photos == null || photos.size() == 0) && autoFillImages) {
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            ArrayNode images = Rapi.getCrawlerImages(Locale.getDefault().getLanguage(), idCategory);
                            if (images != null) {
                                final Vector<String> urls = new Vector<>();
                                for (int i=0;i<images.size();i++) {
                                    // Each crawler item is expected to look like
                                    // {"image":{"src":...}}; any other shape throws and ends the
                                    // whole fallback through the catch below.
                                    String url =  ((ObjectNode)(((ObjectNode)images.get(i)).get("image"))).get("src").asText();
                                    urls.add(url);
                                }
                                for (int i=0;i<urls.size();i++) {
                                    final int finalI = i;
                                    final String url = urls.get(finalI);
                                    // Each thumbnail is posted to the UI thread separately. If the
                                    // fragment has detached, getActivity() is null and the outer
                                    // catch stops the loop.
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            final DynamicImageView networkImageView = new DynamicImageView(getContext());
                                            final int margin = Library.getPixelFromDp(5);
                                            int h = Library.getPixelFromDp(70);
                                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, h);
                                            layoutParams.setMargins(margin,margin,margin,margin);
                                            networkImageView.setLayoutParams(layoutParams);
                                            networkImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                            // Crawler images load through Picasso, while the
                                            // place's own photos above load through
                                            // VolleySingleton; both use the same placeholder.
                                            Picasso.with(getContext()).load(url).placeholder(R.drawable.placeholder).into(networkImageView);
                                            networkImageView.setOnClickListener(new View.OnClickListener() {
                                                public void onClick(View v) {
                                                    Intent intent = new Intent(getActivity(),ImageViewer.class);
                                                    intent.putExtra("urls", urls);
                                                    intent.putExtra("index", finalI);
                                                    intent.putExtra("title", SearchCategoriesManager.getTitleForMyLanguage(categoryData));
                                                    startActivity(intent);
                                                }
                                            });
                                            imagesScrollView.addView(networkImageView);
                                        }
                                    });

                                }
                            }
                        }
                        catch (Exception e) {
                            MyLogcat.e(TAG,e.getMessage(),e);
                        }
                    }
                }).start();
            }

            String description = SearchCategoriesManager.getDescriptionForMyLanguage(categoryData);
            // A trailing newline is added only to non-empty text, so an empty description stays
            // empty.
            if (description.length() > 0) description += "\n";

            final TextView poiDescription = rootView.findViewById(R.id.poiDescription);
            poiDescription.setText(description);

            // The description scrolls inside its box, and tapping it shows the full text in an
            // alert with a close button.
            poiDescription.setMovementMethod(new ScrollingMovementMethod());
            poiDescription.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Library.securedAlert(getActivity(),poiDescription.getText().toString(),getString(R.string.close),null,true,null);
                }
            });

            imHere = rootView.findViewById(R.id.imHere);
            TextView imherelabel = rootView.findViewById(R.id.imherelabel);

            ListView providersListBottomBar = rootView.findViewById(R.id.providersListBottomBar);


            CategoryModel categoryModel = CategoryModel.getCategoryModelForType(type);
            boolean notloggedin = false;
            // Either no login or a category model with check-ins disabled hides the whole provider
            // section.
            if (!LoginManager.getInstance().isLogged()) notloggedin = true;

            if (notloggedin || categoryModel.disableCheckins) {
                rootView.findViewById(R.id.providerContainer).setVisibility(View.GONE);
                imHere.setVisibility(View.GONE);
                imherelabel.setVisibility(View.GONE);
                // The description's height is set to MATCH_PARENT so it can take the room freed by
                // the hidden provider views.
                ViewGroup.LayoutParams params = poiDescription.getLayoutParams();
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            else {
                // The adapter is both the list's data source and its item click handler.
                providersArrayAdapter = new ProvidersInfoBuddiesArrayAdapter(this);
                providersListBottomBar.setAdapter(providersArrayAdapter);
                providersListBottomBar.setOnItemClickListener(providersArrayAdapter);
                rootView.findViewById(R.id.providersListBottomBarNone).setVisibility(View.GONE);

                providerPerPoiDownloader = new ProviderPerPoiDownloader(null, type);
                providerPerPoiDownloader.setOnProviderFound(new ProviderPerPoiDownloader.OnProviderFound() {
                    // Counts rows this fragment added to the adapter, including the bot entry, so
                    // the end callback can show the "none" message.
                    int count = 0;

                    @Override
                    public void providerFound(ObjectNode userInfo, ObjectNode providerDetail) {

                        // The loading indicator is hidden on the first callback, even when that
                        // callback adds no row.
                        rootView.findViewById(R.id.providersListBottomBarLoading).setVisibility(View.GONE);
                        if (userInfo != null && userInfo.size() > 0) {
                            String botIdentifier = categoryData.path("botIdentifier").asText(null);
                            CategoryModel categoryModel = CategoryModel.getCategoryModelForType(type);
                            // && binds tighter than ||, so any userType other than 4 is always
                            // added. A type-4 user is added only when neither the category model
                            // nor the place data has a bot identifier. Example: userType 2 is
                            // added, while userType 4 with botIdentifier "x" is skipped.
                            if (!categoryModel.botIdentifier && botIdentifier == null || userInfo.path("userType").asInt(0) != 4) {
                                rootView.findViewById(R.id.providersListBottomBarNone).setVisibility(View.GONE);
                                providersArrayAdapter.add(userInfo, categoryData, providerDetail);
                                ++count;
                            }
                        }
                    }

                    @Override
                    public void endProviderDownload() {
                        String botIdentifier = categoryData.path("botIdentifier").asText(null);
                        CategoryModel categoryModel = CategoryModel.getCategoryModelForType(type);
                        // Under the same no-bot-identifier condition, a synthetic entry with
                        // userType 4 and the travel bot sender id is appended with no provider
                        // detail.
                        if (!categoryModel.botIdentifier && botIdentifier == null) {
                            ObjectNode travelbot = Constants.objectMapper.createObjectNode();
                            travelbot.put("id", getString(R.string.travelbotSenderId));
                            travelbot.put("userType", 4);
                            rootView.findViewById(R.id.providersListBottomBarNone).setVisibility(View.GONE);
                            providersArrayAdapter.add(travelbot, categoryData, null);
                            ++count;
                        }
                        rootView.findViewById(R.id.providersListBottomBarLoading).setVisibility(View.GONE);
                        // completeList runs before the count check, so the "none" label shows only
                        // when neither real providers nor the bot entry were added.
                        providersArrayAdapter.completeList();
                        if (count == 0) {
                            rootView.findViewById(R.id.providersListBottomBarNone).setVisibility(View.VISIBLE);
                        }

                        // Advertising is gathered once, after the provider list is final, and is
                        // skipped when the arguments carry advertisingAdded true.
                        if (!advertisingAdded) {

                            new Thread(new Runnable() {

                                // Looks up ads around the provider's gps position and tags each
                                // returned ad with the user id and provider id it belongs to. The
                                // provider node must have gps and id.
                                private ArrayNode getAdv(ObjectNode provider, String userId) {
                                    JsonNode gps = provider.get("gps");
                                    double lat = gps.path("lat").asDouble();
                                    double lon = gps.path("lon").asDouble();

                                    ArrayNode adv = (ArrayNode) Rapi.getAdvertising(lat, lon, -1, userId, Locale.getDefault().getLanguage(), provider.get("id").asText());
                                    if (adv != null) {
                                        for (int i=0;i<adv.size();i++) {
                                            ((ObjectNode)adv.get(i)).put("userId", userId);
                                            ((ObjectNode)adv.get(i)).put("providerId", provider.get("id").asText());
                                        }
                                    }
                                    return adv;
                                }

                                // Pairs provider details with user info by index, so hereNowUser
                                // must hold at least as many entries as hereNow. Null results for
                                // a provider are skipped.
                                private ArrayNode getAllAdv(Vector<ObjectNode> hereNow, Vector<ObjectNode> hereNowUser) {
                                    ArrayNode advertising = Constants.objectMapper.createArrayNode();
                                    for (int i=0;i<hereNow.size();++i) {
                                        ArrayNode tmp = getAdv(hereNow.get(i),hereNowUser.get(i).get("id").asText());
                                        if (tmp != null) {
                                            advertising.addAll(tmp);
                                        }
                                    }
                                    return advertising;
                                }

                                @Override
                                public void run() {
                                    // Ads are gathered in a fixed order: present, past and future
                                    // providers, then the travel bot.
                                    ArrayNode advertising = Constants.objectMapper.createArrayNode();

                                    advertising.addAll(getAllAdv(providersArrayAdapter.getPresentProviderDetails(),providersArrayAdapter.getPresentUserInfo()));
                                    advertising.addAll(getAllAdv(providersArrayAdapter.getPastProviderDetails(),providersArrayAdapter.getPastUserInfo()));
                                    advertising.addAll(getAllAdv(providersArrayAdapter.getFutureProviderDetails(),providersArrayAdapter.getFutureUserInfo()));

                                    // advertising for the travel bot
                                    try {
                                        // The place itself stands in as the bot's provider, with
                                        // its own gps and id. If the fragment has detached,
                                        // getString throws, the catch swallows it and
                                        // advertisingReady is not called.
                                        ArrayNode tmp = getAdv(categoryData, getString(R.string.travelbotSenderId));
                                        if (tmp != null) {
                                            advertising.addAll(tmp);
                                        }
                                        dataToActivityFromInfoBuddies.advertisingReady(advertising);
                                    } catch (Exception e) {

                                    }
                                }
                            }).start();

                        }
                    }

                    @Override
                    public void countProvider(int providerCount) {
                        // Forwards the downloader's own count unchanged. This can differ from the
                        // local count, which also filters type-4 users and adds the bot row.
                        dataToActivityFromInfoBuddies.countReady(providerCount);
                    }
                });
                // Starts the lookup for this place; the callbacks registered above fire as
                // providers arrive and when the download ends.
                providerPerPoiDownloader.execute(idCategory);

                // The stats call runs on its own thread, and its result is not used.
                new Thread(new Runnable() {
                    public void run() {
                        Rapi.statsTrack("category",idCategory);
                    }
                }).start();

                // Any non-zero user level switches the button and hint to tour creation; level 0
                // gets the check-in texts.
                if (LoginManager.getInstance().getUserLevelInt() != 0) {
                    imHere.setText(R.string.createTour);
                    imherelabel.setText(R.string.tapHereCreateTour);
                } else {
                    imHere.setText(R.string.CheckIn);
                    imherelabel.setText(R.string.tapHere);
                }

                imHere.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // With a provider detail in the adapter, checkinType 1 goes to the guide
                        // flow. Any other value, including a missing one read as 0, opens the
                        // tourist check-in dialog. Without a detail, the plain iamHere flow runs
                        // with null.
                        if (providersArrayAdapter.myProviderDetail != null) {
                            if (providersArrayAdapter.myProviderDetail.path("checkinType").asInt(0) == 1) {
                                new IamHereButton().iamHereGuide((BaseActivity) getActivity(), categoryData, providersArrayAdapter.myProviderDetail);
                            }
                            else {
                                new TouristCheckin((BaseActivity) getActivity(), categoryData, providersArrayAdapter.myProviderDetail).show();
                            }
                        } else {
                            new IamHereButton().iamHere((BaseActivity) getActivity(), categoryData, null);
                        }
                    }
                });
            }
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the provider download so its callbacks no longer fire for this destroyed fragment.
        if (providerPerPoiDownloader != null) {
            providerPerPoiDownloader.stop();
        }

    }
}
