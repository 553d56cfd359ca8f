/*
 * Shows a bottom sheet of actions for a place described by categoryData: navigate there, rate and
 * review it, report it by email, toggle it as a favourite, and run any rows the caller adds.
 * categoryData must hold id, title and a gps object with lat and lon. These are read when the
 * matching row is tapped, and id is also read when a logged-in sheet is built. The favourite
 * toggle edits a copy of favourites.categories and sends it with Rapi.setUserInfo on a background
 * thread. A non-null server reply then replaces LoginManager's login info.
 */
package com.evverex.hire.localguide.moreSnackBar;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.BaseActivity;
import com.evverex.hire.localguide.DriveToInterstitial;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.Ratings;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.Library;
import com.evverex.hire.localguide.library.MyLogcat;
import com.evverex.hire.localguide.rapi.Rapi;

import me.grantland.widget.AutofitTextView;

import org.json.JSONObject;

public class PoiMoreSnackbar {

    private static final String TAG = "PoiMoreSnackbar";

    /**
     * currentRating may be null, and Ratings then starts without existing ratings; additionalItems
     * may be empty or null, adding no rows.
     */
    public static void showSnackbarPoiMore(final BaseActivity baseActivity, final ObjectNode categoryData, final JsonNode currentRating, final AdditionalItem... additionalItems)  {

        final Dialog dialog = new Dialog(baseActivity);
        dialog.setCancelable(true);

        LayoutInflater inflater = (LayoutInflater) baseActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View snackView = inflater.inflate(R.layout.poi_more_options, null);
        dialog.setContentView(snackView);
        dialog.show();

        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        // The sheet is already shown; its background is removed and its window made full width at
        // the bottom.
        window.setBackgroundDrawable(null);

        lp.copyFrom(window.getAttributes());
        //This makes the dialog take up the full width
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;

        window.setAttributes(lp);

        View driveWalk = snackView.findViewById(R.id.driveWalk);
        driveWalk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The coordinates become a navigation URI passed to DriveToInterstitial as the uri
                // extra; e.g. lat 45.5 and lon 9.25 end it with q=45.5,9.25.
                ObjectNode gps  = (ObjectNode)categoryData.get("gps");

                double lat = gps.get("lat").asDouble();
                double lon = gps.get("lon").asDouble();

                Intent intent = new Intent(baseActivity, DriveToInterstitial.class);
                intent.putExtra("uri","google.navigation:q="+lat+","+lon);
                baseActivity.startActivityForResult(intent,123);
                dialog.dismiss();
            }
        });

        View rateReview = snackView.findViewById(R.id.rateReview);

        rateReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(baseActivity, Ratings.class);
                // Extras are filled inside try because writeValueAsString throws a checked
                // exception; a failure is logged and Ratings still starts with whatever extras
                // were set before it.
                try {

                    if (currentRating != null) {
                        intent.putExtra("ratings", Constants.objectMapper.writeValueAsString(currentRating));
                    }
                    intent.putExtra("idCategory", categoryData.get("id").asText());
                    intent.putExtra("title", categoryData.get("title").asText());

                } catch (Exception e) {
                    MyLogcat.e(TAG, e.getMessage(),e);
                }

                baseActivity.startActivityForResult(intent,123);
                dialog.dismiss();

            }
        });

        View reportCategory = snackView.findViewById(R.id.reportCategory);
        reportCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The report email goes to the support address with the category id in the
                // subject; ACTION_SENDTO with mailto: data offers only email apps, and the sheet
                // stays open.
                final String subject = "TGF Report: CATEGORY = " + categoryData.get("id").asText();
                Intent intent = new Intent(Intent.ACTION_SENDTO)
                        .setData(Uri.parse("mailto:"))
                        .putExtra(Intent.EXTRA_EMAIL, new String[]{baseActivity.getString(R.string.supportEmail)})
                        .putExtra(Intent.EXTRA_SUBJECT, subject);
                Intent sendEmailIntent = Intent.createChooser(intent, baseActivity.getString(R.string.send_feedback_email));
                baseActivity.startActivity(sendEmailIntent);

            }
        });

        // Only logged-in users get the favourite toggle and the rate row; otherwise both rows are
        // hidden, while navigate and report stay.
        if (LoginManager.getInstance().isLogged()) {

            String guid = categoryData.get("id").asText();
            favoriteCategory(snackView, baseActivity, dialog, guid);

        } else {

            View favoritesCategory = snackView.findViewById(R.id.favoritesCategory);
            favoritesCategory.setVisibility(View.GONE);

            rateReview.setVisibility(View.GONE);
        }


        // Each extra item becomes a single-line black text row 35 dp high, indented 45 dp and
        // spaced 20 dp below the previous one, added to the additionalItem container in array
        // order.
        if (additionalItems != null && additionalItems.length > 0) {

            LinearLayout layoutItems = snackView.findViewById(R.id.additionalItem);
            int height = Library.getPixelFromDp(35);
            int marginStart = Library.getPixelFromDp(45);
            int marginTop = Library.getPixelFromDp(20);

            for (int i = 0; i < additionalItems.length; i++) {

                AutofitTextView textView = new AutofitTextView(baseActivity);

                LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                par.setMarginStart(marginStart);
                par.topMargin = marginTop;
                textView.setLayoutParams(par);
                // AutofitTextView shrinks the text from 20 sp down to no less than 14 sp to keep
                // long labels on one line.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                textView.setMinTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                textView.setMaxTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                textView.setLines(1);
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setTextColor(Color.BLACK);
                textView.setText(additionalItems[i].label);

                // finalI is an effectively final copy of i for the listener; a tap closes the
                // sheet before running the item's action.
                int finalI = i;
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        additionalItems[finalI].onclick();
                    }
                });
                layoutItems.addView(textView);
            }
        }

    }

    /**
     * Shows the favourite row and fixes, once at build time, whether a tap adds or removes
     * categoryId. It scans favourites.categories for the first entry whose id text matches, and a
     * match switches the label to the remove text.
     */
    private static void favoriteCategory(final View snackView, final BaseActivity baseActivity, final Dialog dialog, final String categoryId) {

        View favoritesCategory = snackView.findViewById(R.id.favoritesCategory);
        favoritesCategory.setVisibility(View.VISIBLE);

        boolean add = true;

        JsonNode favourites = LoginManager.getInstance().getInfoLogin().get("favourites");
        if (favourites != null && favourites.isObject()) {

            JsonNode categories = favourites.get("categories");
            // A missing or non-array categories value counts as empty, leaving the add label.
            if (categories == null || !categories.isArray()) {
                categories = Constants.objectMapper.createArrayNode();
            }

            for (int i = 0; i < categories.size(); i++) {

                String id = categories.get(i).get("id").asText();
                if (id.equals(categoryId)) {

                    TextView favoritesCategoryLabel = favoritesCategory.findViewById(R.id.favoritesCategoryLabel);
                    favoritesCategoryLabel.setText(R.string.RemoveFromFavourites);

                    add = false;

                    break;
                }

            }
        }

        final boolean finalAdd = add;
        favoritesCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                // The row takes no second tap while its call runs.
                view.setEnabled(false);
                baseActivity.startAnimation(null);
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        final JSONObject data = new JSONObject();
                        try {

                            // A copy of the favourites object from login info is edited, so login
                            // info changes only when the server's reply replaces it.
                            JsonNode favourites = LoginManager.getInstance().getInfoLogin().get("favourites");
                            if (favourites == null) {
                                favourites = Constants.objectMapper.createObjectNode();
                            }
                            favourites = favourites.deepCopy();

                            JsonNode categories = favourites.get("categories");
                            if (categories == null || !categories.isArray()) {
                                categories = Constants.objectMapper.createArrayNode();
                            }

                            // Removing deletes only the first entry with a matching id; with no
                            // match the list goes out unchanged.
                            if (!finalAdd) {
                                for (int i = 0; i < categories.size(); i++) {

                                    String id = categories.get(i).get("id").asText();
                                    if (id.equals(categoryId)) {

                                        ((ArrayNode) categories).remove(i);

                                        break;

                                    }

                                }
                            } else {

                                // A new entry is inserted at index 0, newest first, with its date
                                // in whole seconds; e.g. 9,999 ms gives 9.
                                ObjectNode category = Constants.objectMapper.createObjectNode();
                                category.put("date", System.currentTimeMillis() / 1000L);
                                category.put("id", categoryId);
                                ((ArrayNode) categories).insert(0, category);

                            }

                            // When the last category is removed, the key is dropped rather than
                            // sent as an empty array.
                            if (categories.size() > 0) {
                                ((ObjectNode) favourites).set("categories", categories);
                            } else {
                                ((ObjectNode) favourites).remove("categories");
                            }

                            JSONObject favouritesJO = new JSONObject(Constants.objectMapper.writeValueAsString(favourites));
                            data.put("favourites", favouritesJO);

                            // The request carries only the favourites object; a non-null reply
                            // becomes the new login info, so later sheets read the updated list.
                            final ObjectNode resp = Rapi.setUserInfo(LoginManager.getInstance().getUserId(), data);
                            if (resp != null) {
                                LoginManager.getInstance().setInfoLogin(resp);
                            }

                            // Both outcomes stop the animation and re-enable the row; success
                            // closes the sheet with an added or removed toast, while a null reply
                            // keeps it open with an error toast.
                            baseActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    baseActivity.stopAnimation();
                                    view.setEnabled(true);
                                    if (resp != null) {
                                        dialog.dismiss();
                                        if (finalAdd) {
                                            Toast.makeText(baseActivity, baseActivity.getString(R.string.addedToFavorites), Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(baseActivity, baseActivity.getString(R.string.removedFromFavourites), Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Toast.makeText(baseActivity, baseActivity.getString(R.string.errorContactingServer), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });

                        } catch (Exception e) {
                            // Any exception inside the try, such as a failed cast or conversion,
                            // ends with the row enabled and no message shown.
                            baseActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    baseActivity.stopAnimation();
                                    view.setEnabled(true);
                                }
                            });
                        }
                    }
                }).start();

            }
        });

    }

    /**
     * An extra row for the sheet: a subclass supplies the label shown and implements onclick,
     * which runs after the sheet has been dismissed.
     */
    public static abstract class AdditionalItem {

        String label;

        public AdditionalItem(String label) {
            this.label = label;
        }

        public abstract void onclick();
    }
}
