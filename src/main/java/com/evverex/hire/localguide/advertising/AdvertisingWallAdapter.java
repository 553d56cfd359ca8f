/*
 * Feeds a ListView with wall entries held as Jackson ObjectNodes. For each entry it picks a row
 * type and binds text, images, a language flag, a love counter and action icons into that row.
 * getItemViewType turns an entry's fields into a type id, getView sends the row to the matching
 * builder, and each builder reuses a recycled row through a holder stored in the view's tag. One
 * shared Picasso instance loads all images, and at construction a background thread prefetches the
 * first banners. Love state lives in two arrays that setLoveCounts sets from outside and that the
 * love button's background thread changes in place.
 */
package com.evverex.hire.localguide.advertising;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.evverex.hire.localguide.BaseActivity;
import com.evverex.hire.localguide.Browser;
import com.evverex.hire.localguide.Chat;
import com.evverex.hire.localguide.MyApplication;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.businessLogic.CategoryModel;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.businessLogic.UserManager;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.Library;
import com.evverex.hire.localguide.library.SqliteStorage;
import com.evverex.hire.localguide.privatePoi.DynamicImageView;
import com.evverex.hire.localguide.privatePoi.ImageViewer;
import com.evverex.hire.localguide.rapi.Rapi;

import java.io.File;
import java.net.URLEncoder;
import java.util.Vector;

import org.json.JSONArray;

/**
 * Each item is one wall entry. As the list's item click listener, the adapter only reports the tap
 * for statistics; the row's own widgets carry the other actions.
 */
public class AdvertisingWallAdapter extends ArrayAdapter<ObjectNode> implements AdapterView.OnItemClickListener {

    /**
     * View type ids returned by getItemViewType and dispatched in getView. The values in use are
     * 0, 1, 2, 4, 5 and 6, all below the count of 7 that getViewTypeCount reports. EVENTS selects
     * getViewForEvents, TOUR selects getViewForTour, PRODUCT selects getViewForProduct, CITYWALL
     * selects getViewForCityWall and LANDSCAPE selects getViewForLandscape.
     */
    private static final int EVENTS = 0;
    private static final int TOUR = 1;
    private static final int PRODUCT = 2;
    private static final int CITYWALL = 4;
    private static final int LANDSCAPE = 5;

    /**
     * Rows for entries that carry an admob field; they show an ad banner and bind no entry data.
     */
    private static final int ADMOB = 6;

    /**
     * Love totals indexed by adapter position, parallel to the items. The field is null until
     * setLoveCounts supplies it or the first love tap builds a zero-filled array. Reads use
     * get(position), so the array must hold an element for every row position.
     */
    private ArrayNode loveCounts;
    /**
     * Ids of entries the current user has loved. They are compared as text with each entry's id to
     * color the heart and to choose between adding and removing a love.
     */
    private ArrayNode loveMine;

    private final LayoutInflater inflater;
    /**
     * One Picasso instance shared by the prefetch thread and every row bind, so banners fetched
     * early sit in the same cache the rows load from.
     */
    private final Picasso picasso;
    private final BaseActivity baseActivity;
    private final JSONArray advertisingIds;
    /**
     * Read once from resources. When true, the link, cart and mail icons become fully transparent
     * and lose their click listeners in every content row type.
     */
    private final boolean disableIconsOnWall;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows whose item is null report nothing.
        final ObjectNode adv = getItem(position);
        if (adv != null) {
            // The Rapi call runs on a new thread so it never blocks the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String idAdv = adv.path("id").asText();
                    // asText on a missing field gives an empty string rather than null, so this
                    // check also covers an entry without any id.
                    if (idAdv.length() == 0) {
                        idAdv = "unknown";
                    }
                    Rapi.statsTrack("advertising", idAdv);
                }
            }).start();
        }
    }

    /**
     * Replaces both love arrays together and redraws the list, so every visible heart and counter
     * is rebound from the new data. Later love taps modify these same nodes in place.
     */
    public void setLoveCounts(ArrayNode loveCounts, ArrayNode loveMine) {
        try {
            this.loveCounts = loveCounts;
            this.loveMine = loveMine;
        } catch (Exception e) {
        }
        // Runs even when both arguments are null; the next bind then shows every counter blank and
        // every heart blue.
        notifyDataSetChanged();
    }

    /**
     * Builds the click handler for one row's counter. The captured position is the row's index at
     * bind time and indexes loveCounts. loveCount is the TextView rewritten once the server
     * answers.
     */
    private View.OnClickListener getLoveClickListener(final ObjectNode adv, final int position, final TextView loveCount) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a login nothing is sent and requestLogin is called instead.
                if (!LoginManager.getInstance().isLogged()) {
                    requestLogin();
                } else {
                    // The activity's busy animation runs from here until the UI-thread callback
                    // below stops it, on success and on failure alike.
                    baseActivity.startAnimation();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String id = adv.path("id").asText();
                            boolean resp;
                            boolean toBeRemoved = false;
                            // A tap toggles the love: if the id is already in loveMine the love is
                            // removed, otherwise one is added.
                            if (loveMine != null) {
                                for (int i = 0; i < loveMine.size(); i++) {
                                    String mineCurrent = loveMine.get(i).asText();
                                    if (mineCurrent.equals(id)) {
                                        toBeRemoved = true;
                                        break;
                                    }
                                }
                            } else {
                                // A tap before setLoveCounts has supplied data starts from an
                                // empty list, so the add below has a target.
                                loveMine = Constants.objectMapper.createArrayNode();
                            }
                            if (loveCounts == null) {
                                // Counts not arrived yet: every row starts from 0.
                                loveCounts = Constants.objectMapper.createArrayNode();
                                for (int i = 0; i < getCount(); i++) loveCounts.add(0);
                            }
                            if (toBeRemoved) {
                                // The server call comes before any local change, so loveMine and
                                // loveCounts change only when resp is true.
                                resp = Rapi.loveDel(id);
                            } else {
                                resp = Rapi.loveAdd(id);
                            }

                            // Modify loveMine array
                            if (resp && !toBeRemoved) {
                                loveMine.add(id);
                                int count = loveCounts.get(position).asInt();
                                loveCounts.remove(position);
                                loveCounts.insert(position, count + 1);
                            }
                            // Removal deletes only the first matching id and lowers the count by
                            // one, for example from 4 to 3.
                            if (resp && toBeRemoved) {
                                for (int i = 0; i < loveMine.size(); i++) {
                                    String mineCurrent = loveMine.get(i).asText();
                                    if (mineCurrent.equals(id)) {
                                        loveMine.remove(i);
                                        break;
                                    }
                                }
                                int count = loveCounts.get(position).asInt();
                                loveCounts.remove(position);
                                loveCounts.insert(position, count - 1);
                            }

                            // Copied into a final local so the UI-thread runnable can read it.
                            final boolean success = resp;
                            baseActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    baseActivity.stopAnimation();
                                    if (success == false) {
                                        Toast.makeText(baseActivity, R.string.errorContactingServer, Toast.LENGTH_SHORT).show();
                                    }
                                    // notifyDataSetChanged rebinds the visible rows, and the
                                    // direct setText refreshes this counter at once. It writes the
                                    // raw number, so a count of 0 shows as "0" until the row is
                                    // bound again through setLoveCountsView.
                                    notifyDataSetChanged();
                                    loveCount.setText(loveCounts.get(position).asText());
                                }
                            });
                        }
                    }).start();
                }
            }
        };
    }

    /**
     * Called when a user who is not logged in taps a love counter. It does nothing here; being
     * protected, it can be overridden by a subclass.
     */
    protected void requestLogin() {
    }

    /**
     * Resource id 0 is passed because getView inflates its own layouts instead of using
     * ArrayAdapter's default row. The same Vector is handed to loadImages, which starts
     * prefetching at once.
     */
    public AdvertisingWallAdapter(@NonNull BaseActivity activity, Vector<ObjectNode> advertising, JSONArray advertisingIds) {
        super(activity, 0, advertising);
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        picasso = Picasso.with(activity);
        picasso.setLoggingEnabled(true);
        this.baseActivity = activity;

        this.advertisingIds = advertisingIds;

        // Read from a boolean resource, so its value can differ per build configuration or
        // resource qualifier.
        disableIconsOnWall = activity.getResources().getBoolean(R.bool.disableIconsOnWall);

        loadImages(advertising);
    }

    /**
     * Warms Picasso's cache on a background thread, using the same URL choice as the landscape
     * row: bannerUrl, else imageUrl, else nothing. fetch() downloads without a target, so later
     * into() calls for these URLs can be served from the cache.
     */
    private void loadImages(final Vector<ObjectNode> advertising) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // At most 40 entries are fetched. With 55 entries only indices 0 to 39 are loaded;
                // with 10 entries all 10 are.
                for (int i = 0; i < advertising.size() && i < 40; i++) {
                    ObjectNode adv = advertising.get(i);
                    String bannerUrl = adv.path("bannerUrl").asText();
                    if (bannerUrl.length() == 0) {
                        bannerUrl = adv.path("imageUrl").asText();
                    }
                    if (bannerUrl.length() > 0) {
                        RequestCreator rq = picasso.load(bannerUrl);
                        rq.fetch();
                    }

                }
            }
        }).start();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Dispatches on getItemViewType; a type no branch matches, which happens only for a null
        // item (-1), gets a bare empty View. ListView hands back only a convertView of the same
        // type, which is what lets each builder cast the tag to its own holder class.
        int type = getItemViewType(position);
        return type == LANDSCAPE ? getViewForLandscape(position, convertView, parent) :
                type == EVENTS ? getViewForEvents(position, convertView, parent) :
                        type == PRODUCT ? getViewForProduct(position, convertView, parent) :
                                type == CITYWALL ? getViewForCityWall(position, convertView, parent) :
                                        type == ADMOB ? getViewAdmob(position, convertView, parent) :
                                                type == TOUR ? getViewForTour(position, convertView, parent) :
                                                        new View(getContext());
    }

    /**
     * The ad request is made only when the row is first inflated; a recycled admob row keeps the
     * ad it has already loaded.
     */
    private View getViewAdmob(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adv_wall_admob, parent, false);
            AdView adview = convertView.findViewById(R.id.adview);
            AdRequest.Builder adRequest = new AdRequest.Builder();
            adview.loadAd(adRequest.build());
        }

        return convertView;
    }

    /**
     * Picks a flag from the entry's language code. It falls back to payload.l when the top-level
     * field is missing or empty. Any code other than it, de, zh, es and fr, including an empty
     * one, shows the UK flag. Example: with no language field and payload {"l":"fr"}, the France
     * flag is shown.
     */
    private void setLanguageFlags(ObjectNode adv, ImageView languageView) {
        String language = adv.path("language").asText();
        if (language.length() == 0) {
            JsonNode payload = adv.get("payload");
            if (payload != null && payload.isObject()) {
                language = payload.path("l").asText();
            }
        }
        switch (language) {
            case "it":
                languageView.setImageResource(R.drawable.flag_italy);
                break;
            case "de":
                languageView.setImageResource(R.drawable.flag_germany);
                break;
            case "zh":
                languageView.setImageResource(R.drawable.flag_china);
                break;
            case "es":
                languageView.setImageResource(R.drawable.flag_spain);
                break;
            case "fr":
                languageView.setImageResource(R.drawable.flag_france);
                break;
            default:
                languageView.setImageResource(R.drawable.flag_uk);
        }
    }

    /**
     * Binds the heart and counter of one row from the shared love arrays and attaches a fresh
     * click listener for this row's position. The listener goes on the counter text, not on the
     * heart image.
     */
    private void setLoveCountsView(final int position, final TextView loveHeartCount, ImageView loveHeart, final ObjectNode adv) {

        // % loveCount
        String id = adv.path("id").asText();
        boolean toBeRemoved = false;
        if (loveMine != null) {
            for (int i = 0; i < loveMine.size(); i++) {
                String mineCurrent = loveMine.get(i).asText();
                if (mineCurrent.equals(id)) {
                    toBeRemoved = true;
                    break;
                }
            }
        }
        // A green circle marks an entry whose id is in loveMine, blue any other; both cases set
        // the background, so a recycled row never keeps the old color.
        if (toBeRemoved) {
            // Change color
            loveHeart.setBackgroundResource(R.drawable.background_circle_full_green);
        } else {
            loveHeart.setBackgroundResource(R.drawable.background_circle_full_blue);
        }

        // Modify text
        if (loveCounts != null) {
            // loveCounts must hold an element at this position, because ArrayNode.get returns null
            // past the end. A count of 0 is shown as blank text.
            int count = loveCounts.get(position).asInt();
            if (count == 0) {
                loveHeartCount.setText("");
            } else {
                loveHeartCount.setText(String.valueOf(count));
            }
        } else {
            loveHeartCount.setText("");
        }

        // Listener
        View.OnClickListener onclick = getLoveClickListener(adv, position, loveHeartCount);
        loveHeartCount.setOnClickListener(onclick);
    }

    /**
     * Puts the link badge in one of three states: hidden and inert when wall icons are disabled,
     * half transparent and inert when the entry has no url, opaque and clickable otherwise. The
     * inert states clear the listener because the badge may come from a recycled row that had one.
     */
    private void setlink(final ObjectNode adv, View linkView) {
        if (disableIconsOnWall) {
            linkView.setAlpha(0f);
            linkView.setOnClickListener(null);
        } else {

            final String link = adv.path("url").asText();
            if (link == null || link.length() == 0) {
                linkView.setAlpha(0.5f);
                linkView.setOnClickListener(null);
            } else {
                linkView.setAlpha(1f);
                linkView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            String url = link;
                            // The target is URL-encoded and wrapped in the server's visit.php
                            // address, with the login provider and access token added as query
                            // parameters; the original link becomes the browser title. Example: a
                            // link a?b=c is sent as url=a%3Fb%3Dc.
                            url = MyApplication.getAppContext().getString(R.string.serverUrl) + "/visit.php?url=" + URLEncoder.encode(url, "UTF-8") + "&provider=" + LoginManager.getInstance().getLoginTypeString() + "&access_token=" + LoginManager.getInstance().getAccessToken();
                            Intent intent = new Intent(baseActivity, Browser.class);
                            intent.putExtra("url", url);
                            intent.putExtra("title", link);
                            // The catch covers the checked exception that URLEncoder.encode
                            // declares for the charset name.
                            baseActivity.startActivityForResult(intent, 123);
                        } catch (Exception e) {
                        }
                    }
                });
            }
        }
    }

    /**
     * Binds the landscape layout: banner image, icon badges, an optional actions menu, the
     * language flag and the love counter. The holder is created and tagged only when the row is
     * inflated; later binds read it back from the tag.
     */
    @NonNull
    private View getViewForLandscape(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adv_wall_landscape, parent, false);
            final ViewHolderLandscape viewHolder = new ViewHolderLandscape();
            viewHolder.banner = convertView.findViewById(R.id.banner);
            viewHolder.landscapeContainer = convertView.findViewById(R.id.landscapeContainer);
            viewHolder.language = convertView.findViewById(R.id.language);
            viewHolder.loveHeartCount = convertView.findViewById(R.id.loveHeartCount);
            viewHolder.loveHeart = convertView.findViewById(R.id.loveHeart);
            viewHolder.link = convertView.findViewById(R.id.link);
            viewHolder.shopCart = convertView.findViewById(R.id.shopCart);
            viewHolder.mail = convertView.findViewById(R.id.mail);
            viewHolder.more = convertView.findViewById(R.id.more);
            convertView.setTag(viewHolder);
        }
        final ObjectNode adv = getItem(position);
        if (adv != null) {
            String provider = adv.path("provider").asText();
            if (provider.equals("tsv")) {
                provider = provider + "";
            }
            // The cast holds because ListView recycles a view only into rows of the same type, so
            // this tag is always a ViewHolderLandscape.
            ViewHolderLandscape viewHolder = (ViewHolderLandscape) convertView.getTag();

            // link badge
            setlink(adv, viewHolder.link);

            // Cart and mail have no action in landscape rows: they are dimmed, or hidden with no
            // listener when wall icons are disabled.
            viewHolder.shopCart.setAlpha(0.5f);
            if (disableIconsOnWall) {
                viewHolder.shopCart.setAlpha(0f);
                viewHolder.shopCart.setOnClickListener(null);
            }

            viewHolder.mail.setAlpha(0.5f);
            if (disableIconsOnWall) {
                viewHolder.mail.setAlpha(0f);
                viewHolder.mail.setOnClickListener(null);
            }

            final String finalProvider = provider;
            if (finalProvider.equals("landscape") || adv.has("gps")) {
                // Adding dots menu to toggle
                // - Show on map (if gps is present)
                // - Open image (if landscape provider)
                viewHolder.more.setAlpha(1f);
                viewHolder.more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The item list is rebuilt at each tap from the same two conditions as the
                        // outer check, so its order matches the index shift in the switch below.
                        AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
                        builder.setTitle(R.string.cityWallActions);
                        builder.setNegativeButton(R.string.cancel, null);
                        Vector<String> itemsV = new Vector<>();
                        if (adv.has("gps")) {
                            itemsV.add(baseActivity.getString(R.string.goToVenue));
                        }
                        if (finalProvider.equals("landscape")) {
                            itemsV.add(baseActivity.getString(R.string.open));
                        }
                        String[] items = new String[itemsV.size()];
                        for (int i = 0; i < items.length; i++) {
                            items[i] = itemsV.get(i);
                        }
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // "which" is an index into the items that were actually added. If
                                // there is no gps, the "open" item sits at index 0 and is shifted
                                // to the image branch.
                                switch (adv.has("gps") ? which : which + 1) {
                                    case 0:
                                        // Go to map
                                        JsonNode gps = adv.get("gps");
                                        // The menu passes null text to goToMap, unlike the title
                                        // taps in the other rows.
                                        goToMap(gps, null);
                                        break;
                                    case 1:
                                        // Opens the banner in the image viewer as a one-image list
                                        // starting at index 0, titled with the entry title. This
                                        // path uses bannerUrl only, with no imageUrl fallback.
                                        Vector<String> urls = new Vector<>();
                                        urls.add(adv.path("bannerUrl").asText());
                                        Intent intent = new Intent(baseActivity, ImageViewer.class);
                                        intent.putExtra("urls", urls);
                                        intent.putExtra("index", 0);
                                        intent.putExtra("title", adv.path("title").asText());
                                        baseActivity.startActivity(intent);
                                        break;
                                }
                            }
                        });
                        builder.show();
                    }
                });
            } else {
                // Cleared so a recycled row keeps no menu listener from another entry.
                viewHolder.more.setOnClickListener(null);
                viewHolder.more.setAlpha(0.5f);
            }


            // language flags
            setLanguageFlags(adv, viewHolder.language);

            // % loveCount
            setLoveCountsView(position, viewHolder.loveHeartCount, viewHolder.loveHeart, adv);

            // Same fallback as loadImages, so the banners of the first 40 entries are already in
            // Picasso's cache.
            String bannerUrl = adv.path("bannerUrl").asText();
            if (bannerUrl.length() == 0) {
                bannerUrl = adv.path("imageUrl").asText();
            }
            if (bannerUrl.length() > 0) {
                RequestCreator rq = picasso.load(bannerUrl);
                if (rq != null) {
                    // A bannerCrop of 1 selects CENTER_CROP; any other value, including a missing
                    // field read as 0, selects FIT_CENTER.
                    int bannerCropInt = adv.path("bannerCrop").asInt(0);
                    boolean bannerCrop = bannerCropInt == 1;
                    viewHolder.banner.setTag(bannerUrl);
                    rq.placeholder(R.drawable.placeholder);
                    rq.into(viewHolder.banner);
                    viewHolder.banner.setVisibility(View.VISIBLE);
                    if (bannerCrop) {
                        viewHolder.banner.setScaleType(ImageView.ScaleType.CENTER_CROP);

                        // Heights are written on every bind in both scale modes: 160 dp for the
                        // image and 195 dp for its container. The casts require the banner to sit
                        // in a RelativeLayout and the container in a FrameLayout.
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.banner.getLayoutParams();
                        params.height = Library.getPixelFromDp(160);

                        FrameLayout.LayoutParams paramsContainer = (FrameLayout.LayoutParams) viewHolder.landscapeContainer.getLayoutParams();
                        paramsContainer.height = Library.getPixelFromDp(195);
                    } else {
                        viewHolder.banner.setScaleType(ImageView.ScaleType.FIT_CENTER);

                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.banner.getLayoutParams();
                        params.height = Library.getPixelFromDp(160);

                        FrameLayout.LayoutParams paramsContainer = (FrameLayout.LayoutParams) viewHolder.landscapeContainer.getLayoutParams();
                        paramsContainer.height = Library.getPixelFromDp(195);
                    }
                    final String finalBannerUrl = bannerUrl;
                    viewHolder.banner.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Vector<String> urls = new Vector<String>();
                            urls.add(finalBannerUrl);
                            Intent intent = new Intent(baseActivity, ImageViewer.class);
                            intent.putExtra("urls", urls);
                            intent.putExtra("index", 0);
                            intent.putExtra("title", adv.path("title").asText());
                            baseActivity.startActivity(intent);
                        }
                    });
                }
            } else {
                // With no image url the banner is removed from the layout.
                viewHolder.banner.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    /**
     * Binds the event layout: the title as description, the author's icon and nickname with a
     * relative time, the flag, love counter and link badge, a mail icon that opens a chat, and a
     * fixed two-item menu. Taps on the title and on the nickname both call goToMap with the title.
     */
    @NonNull
    private View getViewForEvents(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adv_wall_event, parent, false);
            ViewHolderEvent viewHolder = new ViewHolderEvent();
            viewHolder.description = convertView.findViewById(R.id.description);
            viewHolder.icon = convertView.findViewById(R.id.icon);
            viewHolder.nickname = convertView.findViewById(R.id.nickName);
            viewHolder.landscapeContainer = convertView.findViewById(R.id.landscapeContainer);
            viewHolder.language = convertView.findViewById(R.id.language);
            viewHolder.loveHeartCount = convertView.findViewById(R.id.loveHeartCount);
            viewHolder.loveHeart = convertView.findViewById(R.id.loveHeart);
            viewHolder.link = convertView.findViewById(R.id.link);
            viewHolder.shopCart = convertView.findViewById(R.id.shopCart);
            viewHolder.mail = convertView.findViewById(R.id.mail);
            viewHolder.more = convertView.findViewById(R.id.more);
            convertView.setTag(viewHolder);
        }
        final ObjectNode adv = getItem(position);
        if (adv != null) {
            // Cast valid for the same reason as in the landscape row: only event rows are recycled
            // into event rows.
            ViewHolderEvent viewHolder = (ViewHolderEvent) convertView.getTag();

            // Description
            viewHolder.description.setText(adv.path("title").asText());
            viewHolder.description.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JsonNode gps = adv.get("gps");
                    goToMap(gps, adv.path("title").asText());
                }
            });

            // Icon
            String imageUrl = adv.path("imageUrl").asText();
            // A null path loads only the placeholder; an empty one would throw.
            RequestCreator rq = picasso.load(imageUrl.length() > 0 ? imageUrl : null);
            rq.placeholder(R.drawable.user);
            rq.into(viewHolder.icon);

            // Nickname
            String publicNick = adv.get("source").path("publicNick").asText();

            // now holds seconds; multiplying by 1000 gives milliseconds. With a minimum resolution
            // of one minute, an entry 90 seconds old reads as "1 minute ago" in English.
            long time = adv.path("now").asLong() * 1000l;
            String date = DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), 60 * 1000).toString();
            int color = ContextCompat.getColor(baseActivity, R.color.colorPrimary);
            // Masking drops the alpha byte so the color fits a six-digit HTML font color;
            // 0xFF3F51B5 becomes "#3F51B5".
            String hexColor = String.format("#%06X", (0xFFFFFF & color));
            // A nickname of 15 characters or more pushes the date onto a new line; a shorter one
            // keeps it on the same line after " - ". Both parts are upper-cased.
            String text = "<font color=" + hexColor + ">" + publicNick.toUpperCase() + "</font>" + ((publicNick.length() > 14) ? "<BR>" : "  -  ") + "<font color=#9b9b9b>" + date.toUpperCase() + "</font>";
            viewHolder.nickname.setText(Html.fromHtml(text));


            viewHolder.nickname.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JsonNode gps = adv.get("gps");
                    goToMap(gps, adv.path("title").asText());
                }
            });

            // language flags
            setLanguageFlags(adv, viewHolder.language);

            // % loveCount
            setLoveCountsView(position, viewHolder.loveHeartCount, viewHolder.loveHeart, adv);

            // link badge
            setlink(adv, viewHolder.link);

            viewHolder.shopCart.setAlpha(0.5f);
            if (disableIconsOnWall) {
                viewHolder.shopCart.setAlpha(0f);
                viewHolder.shopCart.setOnClickListener(null);
            }

            // Mail opens a chat with the entry's author; the disabled check below then overrides
            // both the alpha and the listener.
            viewHolder.mail.setAlpha(1f);
            viewHolder.mail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openChat(adv);
                }
            });
            if (disableIconsOnWall) {
                viewHolder.mail.setAlpha(0f);
                viewHolder.mail.setOnClickListener(null);
            }

            // This menu always has two items, so which maps directly: 0 goes to the map and 1
            // opens the chat.
            viewHolder.more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
                    builder.setTitle(R.string.cityWallActions);
                    builder.setNegativeButton(R.string.cancel, null);
                    Vector<String> itemsV = new Vector<>();
                    itemsV.add(baseActivity.getString(R.string.goToVenue));
                    itemsV.add(baseActivity.getString(R.string.reply));
                    String[] items = new String[itemsV.size()];
                    for (int i = 0; i < items.length; i++) {
                        items[i] = itemsV.get(i);
                    }
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    // Go to map
                                    JsonNode gps = adv.get("gps");
                                    goToMap(gps, null);
                                    break;
                                case 1:
                                    openChat(adv);
                                    break;
                            }
                        }
                    });
                    builder.show();
                }
            });

        }
        return convertView;
    }

    /**
     * Binds a product-layout row from the locally stored POI whose id matches the entry's id. The
     * category icon and up to 8 photos come from the stored JSON; the title, description, flag,
     * love counter and link come from the entry. If no POI is stored, only the dimmed icon states
     * are set.
     */
    @NonNull
    private View getViewForTour(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adv_wall_product, parent, false);
            final ViewHolderProduct viewHolder = new ViewHolderProduct();
            viewHolder.icon = convertView.findViewById(R.id.icon);
            viewHolder.nickname = convertView.findViewById(R.id.nickName);
            viewHolder.productImage = convertView.findViewById(R.id.productImage);
            viewHolder.productDescription = convertView.findViewById(R.id.productDescription);
            viewHolder.language = convertView.findViewById(R.id.language);
            viewHolder.loveHeartCount = convertView.findViewById(R.id.loveHeartCount);
            viewHolder.loveHeart = convertView.findViewById(R.id.loveHeart);
            viewHolder.link = convertView.findViewById(R.id.link);
            viewHolder.shopCart = convertView.findViewById(R.id.shopCart);
            viewHolder.mail = convertView.findViewById(R.id.mail);
            viewHolder.more = convertView.findViewById(R.id.more);
            viewHolder.photos = new DynamicImageView[]{
                    (DynamicImageView) convertView.findViewById(R.id.photo1),
                    (DynamicImageView) convertView.findViewById(R.id.photo2),
                    (DynamicImageView) convertView.findViewById(R.id.photo3),
                    (DynamicImageView) convertView.findViewById(R.id.photo4),
                    (DynamicImageView) convertView.findViewById(R.id.photo5),
                    (DynamicImageView) convertView.findViewById(R.id.photo6),
                    (DynamicImageView) convertView.findViewById(R.id.photo7),
                    (DynamicImageView) convertView.findViewById(R.id.photo8)
            };
            // Set once at inflation, and rows of this type never change it, so the product image
            // stays 1 px wide.
            viewHolder.productImage.getLayoutParams().width = 1;
            convertView.setTag(viewHolder);
        }
        final ObjectNode adv = getItem(position);
        if (adv != null) {
            ViewHolderProduct viewHolder = (ViewHolderProduct) convertView.getTag();

            viewHolder.more.setAlpha(0.5f);

            viewHolder.mail.setAlpha(0.5f);
            viewHolder.mail.setOnClickListener(null);
            if (disableIconsOnWall) {
                viewHolder.mail.setAlpha(0f);
                viewHolder.mail.setOnClickListener(null);
            }

            final String title = adv.path("title").asText();
            viewHolder.shopCart.setAlpha(0.5f);
            if (disableIconsOnWall) {
                viewHolder.shopCart.setAlpha(0f);
                viewHolder.shopCart.setOnClickListener(null);
            }


            // get("id") requires the field; its text is the key into local POI storage.
            String guid = adv.get("id").asText();
            SqliteStorage.PoiInfo poi = SqliteStorage.getInstance().getPoi(guid);
            if (poi != null) {
                // All photo slots are hidden before refilling, so a recycled row shows none of the
                // previous entry's photos.
                for (int i = 0; i < viewHolder.photos.length; i++) {
                    viewHolder.photos[i].setVisibility(View.GONE);
                }
                JsonNode categoryDetail = poi.json;
                if (categoryDetail != null && categoryDetail.isObject()) {
                    String image = CategoryModel.getImageForType(categoryDetail.path("type").asText());
                    File file = new File(image);
                    // The icon changes only when the category image file exists on disk; otherwise
                    // it is left unchanged.
                    if (file.exists() && file.isFile()) {
                        viewHolder.icon.setImageURI(Uri.fromFile(file));
                    }
                    JsonNode photos = categoryDetail.path("photos");
                    if (photos != null && photos.isArray()) {
                        // At most 8 photos, matching the 8 photo slots. Slots past the photo count
                        // stay hidden from above, so a recycled view shows no older photos.
                        for (int i = 0; i < photos.size() && i < 8; i++) {
                            // Each photo element needs a url field. An empty url shows the
                            // placeholder with no tap action; any other url loads through Picasso
                            // and opens the image viewer on tap.
                            final String photo = photos.get(i).get("url").asText();
                            viewHolder.photos[i].setVisibility(View.VISIBLE);
                            if (photo.length() == 0) {
                                viewHolder.photos[i].setImageResource(R.drawable.placeholder);
                                viewHolder.photos[i].setOnClickListener(null);
                            } else {
                                RequestCreator rq = picasso.load(photo);
                                rq.placeholder(R.drawable.placeholder);
                                rq.into(viewHolder.photos[i]);
                                viewHolder.photos[i].setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Vector<String> urls = new Vector<String>();
                                        urls.add(photo);
                                        Intent intent = new Intent(baseActivity, ImageViewer.class);
                                        intent.putExtra("urls", urls);
                                        intent.putExtra("index", 0);
                                        intent.putExtra("title", adv.path("title").asText());
                                        baseActivity.startActivity(intent);
                                    }
                                });
                            }
                        }
                    }
                }
                // The entry title, not a nickname, goes into the nickname view in the primary
                // color. Taps on it or on the description pass the description to goToMap.
                int color = ContextCompat.getColor(baseActivity, R.color.colorPrimary);
                String hexColor = String.format("#%06X", (0xFFFFFF & color));
                String text = "<font color=" + hexColor + ">" + title.toUpperCase() + "</font>";
                viewHolder.nickname.setText(Html.fromHtml(text));
                viewHolder.nickname.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JsonNode gps = adv.get("gps");
                        goToMap(gps, adv.path("description").asText());
                    }
                });

                viewHolder.productDescription.setText(adv.path("description").asText());
                viewHolder.productDescription.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JsonNode gps = adv.get("gps");
                        goToMap(gps, adv.path("description").asText());
                    }
                });


                // language flags
                setLanguageFlags(adv, viewHolder.language);

                // % loveCount
                setLoveCountsView(position, viewHolder.loveHeartCount, viewHolder.loveHeart, adv);

                // link badge
                setlink(adv, viewHolder.link);
            }
        }
        return convertView;
    }

    /**
     * Binds the product layout from the entry alone: the buy cart, the photo strip and category
     * icon from categoryDetail, the product image, title and description, plus the shared flag,
     * love and link parts. The mail icon becomes a share action only when categoryDetail is an
     * object.
     */
    @NonNull
    private View getViewForProduct(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adv_wall_product, parent, false);
            final ViewHolderProduct viewHolder = new ViewHolderProduct();
            viewHolder.icon = convertView.findViewById(R.id.icon);
            viewHolder.nickname = convertView.findViewById(R.id.nickName);
            viewHolder.productImage = convertView.findViewById(R.id.productImage);
            viewHolder.productDescription = convertView.findViewById(R.id.productDescription);
            viewHolder.language = convertView.findViewById(R.id.language);
            viewHolder.loveHeartCount = convertView.findViewById(R.id.loveHeartCount);
            viewHolder.loveHeart = convertView.findViewById(R.id.loveHeart);
            viewHolder.link = convertView.findViewById(R.id.link);
            viewHolder.shopCart = convertView.findViewById(R.id.shopCart);
            viewHolder.mail = convertView.findViewById(R.id.mail);
            viewHolder.more = convertView.findViewById(R.id.more);
            viewHolder.photos = new DynamicImageView[]{
                    (DynamicImageView) convertView.findViewById(R.id.photo1),
                    (DynamicImageView) convertView.findViewById(R.id.photo2),
                    (DynamicImageView) convertView.findViewById(R.id.photo3),
                    (DynamicImageView) convertView.findViewById(R.id.photo4),
                    (DynamicImageView) convertView.findViewById(R.id.photo5),
                    (DynamicImageView) convertView.findViewById(R.id.photo6),
                    (DynamicImageView) convertView.findViewById(R.id.photo7),
                    (DynamicImageView) convertView.findViewById(R.id.photo8)
            };
            convertView.setTag(viewHolder);
        }
        final ObjectNode adv = getItem(position);
        if (adv != null) {
            ViewHolderProduct viewHolder = (ViewHolderProduct) convertView.getTag();

            viewHolder.more.setAlpha(0.5f);

            viewHolder.mail.setAlpha(0.5f);
            viewHolder.mail.setOnClickListener(null);
            if (disableIconsOnWall) {
                viewHolder.mail.setAlpha(0f);
                viewHolder.mail.setOnClickListener(null);
            }

            final String title = adv.path("title").asText();
            // The cart opens the server's buy page in the in-app browser with addPostLogin set.
            // Example: an empty sourceCategory, category c1, user u9 and id 42 give the base url
            // followed by /buy/c1/u9/42.
            viewHolder.shopCart.setAlpha(1f);
            viewHolder.shopCart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String sourceCategory = adv.path("sourceCategory").asText();
                    if (sourceCategory.length() == 0) {
                        sourceCategory = adv.path("category").asText();
                    }
                    String urlBuy = baseActivity.getString(R.string.baseServerUrl) + "/buy/" + sourceCategory + "/" + adv.path("user").asText() + "/" + adv.path("id").asText();
                    try {
                        Intent intent = new Intent(baseActivity, Browser.class);
                        intent.putExtra("url", urlBuy);
                        intent.putExtra("title", title);
                        intent.putExtra("addPostLogin", true);
                        baseActivity.startActivityForResult(intent, 123);
                    } catch (Exception e) {
                    }
                }
            });
            if (disableIconsOnWall) {
                viewHolder.shopCart.setAlpha(0f);
                viewHolder.shopCart.setOnClickListener(null);
            }

            // All 8 slots are hidden first; the loop below reveals one slot per photo, up to 8.
            for (int i = 0; i < viewHolder.photos.length; i++) {
                viewHolder.photos[i].setVisibility(View.GONE);
            }

            // Kept final because the share listener below reads it at tap time.
            final JsonNode categoryDetail = adv.path("categoryDetail");
            if (categoryDetail != null && categoryDetail.isObject()) {
                String image = CategoryModel.getImageForType(categoryDetail.path("type").asText());
                File file = new File(image);
                // With an icon file, the icon is made square by copying its height to its width;
                // without one, its width drops to 1 to collapse it. Every branch sets the width,
                // so a recycled row never keeps the previous entry's size.
                if (file.exists() && file.isFile()) {
                    viewHolder.icon.setImageURI(Uri.fromFile(file));
                    viewHolder.icon.getLayoutParams().width = viewHolder.icon.getLayoutParams().height;
                } else {
                    viewHolder.icon.getLayoutParams().width = 1;
                }
                JsonNode photos = categoryDetail.path("photos");
                if (photos != null && photos.isArray()) {
                    for (int i = 0; i < photos.size() && i < 8; i++) {
                        final String photo = photos.get(i).get("url").asText();
                        viewHolder.photos[i].setVisibility(View.VISIBLE);
                        if (photo.length() == 0) {
                            viewHolder.photos[i].setImageResource(R.drawable.placeholder);
                            viewHolder.photos[i].setOnClickListener(null);
                        } else {
                            RequestCreator rq = picasso.load(photo);
                            rq.placeholder(R.drawable.placeholder);
                            rq.into(viewHolder.photos[i]);
                            viewHolder.photos[i].setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Vector<String> urls = new Vector<String>();
                                    urls.add(photo);
                                    Intent intent = new Intent(baseActivity, ImageViewer.class);
                                    intent.putExtra("urls", urls);
                                    intent.putExtra("index", 0);
                                    intent.putExtra("title", adv.path("title").asText());
                                    baseActivity.startActivity(intent);
                                }
                            });
                        }
                    }
                }

                // Here mail becomes a text share of the base url followed by /share/ and
                // categoryDetail's id, offered through the system chooser. Outside this branch it
                // stays dimmed with no listener, as set above.
                viewHolder.mail.setAlpha(1f);
                viewHolder.mail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent share = new Intent(android.content.Intent.ACTION_SEND);
                        share.setType("text/plain");
                        // The id is read at tap time and must be present in categoryDetail.
                        String shareObjectId = categoryDetail.get("id").asText();
                        String shortUrl = baseActivity.getString(R.string.baseServerUrl) + "/share/" + shareObjectId;
                        share.putExtra(Intent.EXTRA_TEXT, shortUrl);
                        baseActivity.startActivity(Intent.createChooser(share, baseActivity.getString(R.string.share)));
                    }
                });
                if (disableIconsOnWall) {
                    viewHolder.mail.setAlpha(0f);
                    viewHolder.mail.setOnClickListener(null);
                }
            } else {
                viewHolder.icon.getLayoutParams().width = 1;
            }
            int color = ContextCompat.getColor(baseActivity, R.color.colorPrimary);
            String hexColor = String.format("#%06X", (0xFFFFFF & color));
            String text = "<font color=" + hexColor + ">" + title.toUpperCase() + "</font>";
            viewHolder.nickname.setText(Html.fromHtml(text));
            viewHolder.nickname.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JsonNode gps = adv.get("gps");
                    goToMap(gps, adv.path("description").asText());
                }
            });

            viewHolder.productDescription.setText(adv.path("description").asText());
            viewHolder.productDescription.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JsonNode gps = adv.get("gps");
                    goToMap(gps, adv.path("description").asText());
                }
            });

            // The product image follows the same rule as the icon: square when an image url
            // exists, 1 px wide otherwise.
            String imageUrl = adv.path("imageUrl").asText();
            if (imageUrl.length() > 0) {
                RequestCreator rq = picasso.load(imageUrl);
                rq.placeholder(R.drawable.placeholder);
                rq.into(viewHolder.productImage);

                viewHolder.productImage.getLayoutParams().width = viewHolder.productImage.getLayoutParams().height;
            } else {
                viewHolder.productImage.getLayoutParams().width = 1;
            }

            // language flags
            setLanguageFlags(adv, viewHolder.language);

            // % loveCount
            setLoveCountsView(position, viewHolder.loveHeartCount, viewHolder.loveHeart, adv);

            // link badge
            setlink(adv, viewHolder.link);
        }
        return convertView;
    }

    /**
     * Binds a city wall post: the author's picture and nickname with a relative time from source,
     * the payload text and image, plus the flag, love counter, link badge and a mail icon that
     * opens a chat with the author. Cart and menu stay dimmed.
     */
    @NonNull
    private View getViewForCityWall(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adv_wall_city, parent, false);
            final ViewHolderCityWall viewHolder = new ViewHolderCityWall();
            viewHolder.description = convertView.findViewById(R.id.description);
            viewHolder.icon = convertView.findViewById(R.id.icon);
            viewHolder.nickname = convertView.findViewById(R.id.nickName);
            viewHolder.banner = convertView.findViewById(R.id.banner);
            viewHolder.language = convertView.findViewById(R.id.language);
            viewHolder.loveHeartCount = convertView.findViewById(R.id.loveHeartCount);
            viewHolder.loveHeart = convertView.findViewById(R.id.loveHeart);
            viewHolder.link = convertView.findViewById(R.id.link);
            viewHolder.shopCart = convertView.findViewById(R.id.shopCart);
            viewHolder.mail = convertView.findViewById(R.id.mail);
            viewHolder.more = convertView.findViewById(R.id.more);
            convertView.setTag(viewHolder);
        }
        final ObjectNode adv = getItem(position);
        if (adv != null) {
            // source is read with get, so entries of this type must carry it; the mail, nickname
            // and icon code all use it.
            final JsonNode source = adv.get("source");
            final ViewHolderCityWall viewHolder = (ViewHolderCityWall) convertView.getTag();

            viewHolder.more.setAlpha(0.5f);

            viewHolder.shopCart.setAlpha(0.5f);

            viewHolder.mail.setAlpha(1f);
            viewHolder.mail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // An author who is missing from the local user table is first inserted from
                    // the entry's source object; the chat is then opened with that id.
                    String senderId = source.get("id").asText();
                    SqliteStorage.UserInfo senderInfo = SqliteStorage.getInstance().getUserInfo(senderId);
                    if (senderInfo == null) {
                        // Sender not present in local db
                        UserManager.insertUserInfoInDb(senderId, (ObjectNode)source);
                    }
                    Intent intent = new Intent(baseActivity, Chat.class);
                    intent.putExtra("senderId", senderId);
                    baseActivity.startActivityForResult(intent, 123);
                }
            });
            viewHolder.shopCart.setOnClickListener(null);
            if (disableIconsOnWall) {
                viewHolder.shopCart.setAlpha(0f);
                viewHolder.shopCart.setOnClickListener(null);
            }
            if (disableIconsOnWall) {
                viewHolder.mail.setAlpha(0f);
                viewHolder.mail.setOnClickListener(null);
            }

            // language flags
            setLanguageFlags(adv, viewHolder.language);

            // % loveCount
            setLoveCountsView(position, viewHolder.loveHeartCount, viewHolder.loveHeart, adv);

            // link badge
            setlink(adv, viewHolder.link);

            // Nickname
            String publicNick = source.path("publicNick").asText();

            long time = adv.path("now").asLong() * 1000l;
            String date = DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), 60 * 1000).toString();
            int color = ContextCompat.getColor(baseActivity, R.color.colorPrimary);
            String hexColor = String.format("#%06X", (0xFFFFFF & color));
            String text = "<font color=" + hexColor + ">" + publicNick.toUpperCase() + "</font>" + ((publicNick.length() > 14) ? "<BR>" : "  -  ") + "<font color=#9b9b9b>" + date.toUpperCase() + "</font>";
            viewHolder.nickname.setText(Html.fromHtml(text));
            viewHolder.nickname.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JsonNode gps = adv.get("gps");
                    // The map text is read from the description view at tap time, so it is
                    // whatever payload text was bound last.
                    goToMap(gps, viewHolder.description.getText().toString());
                }
            });

            // Icon
            String picture = source.path("picture").asText();
            // An empty picture url is passed as null, so only the user placeholder shows.
            RequestCreator rq = picasso.load(picture.length() > 0 ? picture : null);
            rq.placeholder(R.drawable.user);
            rq.into(viewHolder.icon);

            // Description
            viewHolder.description.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JsonNode gps = adv.get("gps");
                    goToMap(gps, viewHolder.description.getText().toString());
                }
            });

            // Description and banner visibility are set only when payload is an object; without
            // one, they keep the state from the row's previous bind.
            final JsonNode payload = adv.get("payload");
            if (payload != null && payload.isObject()) {

                // An empty or missing text hides the description rather than showing a blank line.
                String message = payload.path("text").asText();
                if (message.length() > 0) {
                    viewHolder.description.setVisibility(View.VISIBLE);
                    viewHolder.description.setText(message);
                } else {
                    viewHolder.description.setVisibility(View.GONE);
                }

                // The payload image fills the banner and opens in the image viewer, titled with
                // the entry title.
                final String imageUrl = payload.path("imageUrl").asText();
                if (imageUrl.length() > 0) {
                    viewHolder.banner.setVisibility(View.VISIBLE);
                    RequestCreator rq2 = picasso.load(imageUrl);
                    rq2.placeholder(R.drawable.placeholder);
                    rq2.into(viewHolder.banner);
                    viewHolder.banner.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Vector<String> urls = new Vector<String>();
                            urls.add(imageUrl);
                            Intent intent = new Intent(baseActivity, ImageViewer.class);
                            intent.putExtra("urls", urls);
                            intent.putExtra("index", 0);
                            intent.putExtra("title", adv.path("title").asText());
                            baseActivity.startActivity(intent);
                        }
                    });
                } else {
                    viewHolder.banner.setVisibility(View.GONE);
                }
            }
        }
        return convertView;
    }

    /**
     * Must exceed the largest id getItemViewType returns, which is 6; ListView sizes its recycle
     * bins from this count.
     */
    @Override
    public int getViewTypeCount() {
        return 7;
    }

    /**
     * Chooses the row type in two stages. checkinType gives TOUR and an admob field gives ADMOB,
     * both before any provider check. Otherwise the provider string maps to a provisional
     * constant, and the second switch turns that into the final type. Traced: events gives PRODUCT
     * then EVENTS, item gives CITYWALL then PRODUCT, tsv gives TOUR then LANDSCAPE, and landscape
     * gives EVENTS then LANDSCAPE.
     */
    @Override
    public int getItemViewType(int position) {
        // -1 survives only for a null item; it equals ListView's ignore type, so such rows are not
        // recycled.
        int result = -1;

        ObjectNode adv = getItem(position);
        if (adv != null) {
            if (adv.has("checkinType")) {
                result = TOUR;
            } else if (adv.get("admob") != null) {
                result = ADMOB;
            } else {

                String provider = adv.path("provider").asText();

                // Provider names must match exactly; any other spelling falls to the default case.
                switch (provider) {
                    case "events":
                        result = PRODUCT;
                        break;
                    case "tsv":
                        result = TOUR;
                        break;
                    case "item":
                        result = CITYWALL;
                        break;
                    case "landscape":
                        result = EVENTS;
                        break;
                }

                switch (result) {
                    case EVENTS:
                    case TOUR:
                        result = LANDSCAPE;
                        break;
                    case PRODUCT:
                        result = EVENTS;
                        break;
                    case CITYWALL:
                        result = PRODUCT;
                        break;
                    // Any other provider, including none, arrives here as -1. For example, an
                    // entry with no provider but with a payload becomes a city wall row.
                    default:
                        // city wall when a payload is present, landscape otherwise
                        if (adv.has("payload")) {
                            result = CITYWALL;
                        } else {
                            result = LANDSCAPE;
                        }
                        break;
                }
            }
        }
        return result;
    }

    /**
     * Returns true after showing the text in an alert with a close button when the map container
     * has zero width, and returns false without acting when it has width. The activity's layout
     * must contain fragmentWithMapsContainer, since findViewById returns null otherwise. Being
     * protected, the method can be overridden by a subclass.
     */
    protected boolean goToMap(JsonNode gps, String text) {
        boolean result;
        View fragmentWithMapsContainer = baseActivity.findViewById(R.id.fragmentWithMapsContainer);
        if (fragmentWithMapsContainer.getWidth() == 0) {
            Library.securedAlert(baseActivity, text, baseActivity.getString(R.string.close), null, true, null);
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Caches the landscape layout's child views so that binds skip findViewById; it is stored in
     * the row's tag.
     */
    private class ViewHolderLandscape {
        public ImageView loveHeart;
        ImageView banner;
        RelativeLayout landscapeContainer;
        ImageView language;
        TextView loveHeartCount;
        ImageView link;
        ImageView shopCart;
        ImageView mail;
        ImageView more;
    }

    /**
     * Holder for the city wall layout, created once per inflated row.
     */
    private class ViewHolderCityWall {
        TextView description;
        ImageView icon;
        TextView nickname;
        ImageView banner;
        ImageView language;
        TextView loveHeartCount;
        public ImageView loveHeart;
        ImageView link;
        ImageView shopCart;
        ImageView mail;
        ImageView more;
    }

    /**
     * Shared by tour and product rows; photos holds the eight slots in id order, photo1 to photo8.
     */
    private class ViewHolderProduct {
        ImageView icon;
        TextView nickname;
        ImageView productImage;
        TextView productDescription;
        ImageView language;
        TextView loveHeartCount;
        public ImageView loveHeart;
        ImageView link;
        ImageView shopCart;
        ImageView mail;
        ImageView more;
        DynamicImageView[] photos;
    }

    /**
     * Holder for the event layout, created once per inflated row.
     */
    private class ViewHolderEvent {
        TextView description;
        ImageView icon;
        TextView nickname;
        RelativeLayout landscapeContainer;
        ImageView language;
        TextView loveHeartCount;
        public ImageView loveHeart;
        ImageView link;
        ImageView shopCart;
        ImageView mail;
        ImageView more;
    }

    /**
     * Takes the chat partner's id from the entry's user field, or from source.id when user is
     * empty and source is an object; if neither supplies one, the id stays null. The user lookup
     * runs on a new thread, and the UI thread then either opens Chat with that id or shows the
     * server error toast when the lookup returned null.
     */
    private void openChat(ObjectNode adv) {
        String id = null;
        String user = adv.path("user").asText();
        if (user != null && user.length() > 0) {
            id = user;
        } else {
            JsonNode source = adv.path("source");
            if (source != null && source.isObject()) {
                id = source.path("id").asText();
            }
        }
        // Started before the thread and stopped in the UI callback whatever the outcome.
        baseActivity.startAnimation();
        final String finalId = id;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final SqliteStorage.UserInfo userinfo = UserManager.getUserInfo(finalId);
                // Views and activities may only be touched on the UI thread, so the result is
                // posted there.
                baseActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        baseActivity.stopAnimation();
                        if (userinfo != null) {
                            Intent intent = new Intent(baseActivity, Chat.class);
                            intent.putExtra("senderId", finalId);
                            baseActivity.startActivityForResult(intent, 123);
                        } else {
                            Toast.makeText(baseActivity, R.string.errorContactingServer, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Builds a share link and opens the system chooser. With an extras.category object, the link
     * is the base url followed by /share/ and the category's id. Otherwise, if the entry has
     * source, it is the base url followed by /share/, extras.id, a slash and source.id. Example:
     * extras id 7 and source id u3 give /share/7/u3. The second form needs an extras object that
     * has an id.
     */
    private void share(ObjectNode adv) {
        JsonNode extras = adv.get("extras");
        if (extras != null && extras.isObject()) {
            JsonNode category = extras.get("category");
            if (category != null && category.isObject()) {
                // Sharing through category detail
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                String shareObjectId = category.get("id").asText();
                String shortUrl = baseActivity.getString(R.string.baseServerUrl) + "/share/" + shareObjectId;
                share.putExtra(Intent.EXTRA_TEXT, shortUrl);
                baseActivity.startActivity(Intent.createChooser(share, baseActivity.getString(R.string.share)));
                // Returning here means only the category-based link is shared.
                return;
            }
        }
        JsonNode source = adv.get("source");
        if (source != null) {
            String userId = source.path("id").asText();
            String providerDetailId = adv.get("extras").get("id").asText();
            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/plain");
            String shortUrl = baseActivity.getString(R.string.baseServerUrl) + "/share/" + providerDetailId + "/" + userId;
            share.putExtra(Intent.EXTRA_TEXT, shortUrl);
            baseActivity.startActivity(Intent.createChooser(share, baseActivity.getString(R.string.share)));
        }
    }
}
