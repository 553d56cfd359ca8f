/*
 * Shows a bottom sheet of actions for another user: block them, or add or remove them as a
 * favourite. Each action copies part of the login info held by LoginManager, edits it and sends it
 * through Rapi.setUserInfo on a new thread. When the server replies, its reply replaces the login
 * info. The busy animation started before each request is stopped on the UI thread in every
 * outcome, and a null reply is shown as a server error.
 */
package com.evverex.hire.localguide.moreSnackBar;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.BaseActivity;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.home.ChatUpdater;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.Library;
import com.evverex.hire.localguide.rapi.Rapi;

import org.json.JSONObject;

public class GuideMoreSnackbar {

	/**
	 * Builds and shows the sheet for userId; nickname only feeds the confirmation text. The layout
	 * is shared with the place sheet, so rows that don't apply to a user are hidden and the report
	 * row is relabelled as block.
	 */
	public static void showSnackbarPoiMoreGuide(final BaseActivity baseActivity, final String userId, final String nickname)  {

        final Dialog dialog = new Dialog(baseActivity);
        dialog.setCancelable(true);

        LayoutInflater inflater = (LayoutInflater) baseActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View snackView = inflater.inflate(R.layout.poi_more_options, null);
        dialog.setContentView(snackView);
        // The dialog is shown before its window is adjusted; the copied attributes then override
        // only width, height and gravity, giving a full-width sheet pinned to the bottom.
        dialog.show();

        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window window = dialog.getWindow();
		// Removing the window background leaves only the layout's own background visible.
		window.setBackgroundDrawable(null);

		lp.copyFrom(window.getAttributes());
		//This makes the dialog take up the full width
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.BOTTOM;

		window.setAttributes(lp);

        View driveWalk = snackView.findViewById(R.id.driveWalk);
        driveWalk.setVisibility(View.GONE);

        View rateReview = snackView.findViewById(R.id.rateReview);
        rateReview.setVisibility(View.GONE);

        // Hidden here, but favoriteUser, called at the end, makes this row visible again.
        View favoritesCategory = snackView.findViewById(R.id.favoritesCategory);
        favoritesCategory.setVisibility(View.GONE);

        TextView reportCategoryLabel = snackView.findViewById(R.id.reportCategoryLabel);
        reportCategoryLabel.setText(baseActivity.getString(R.string.BlockUser));

        View reportCategory = snackView.findViewById(R.id.reportCategory);
        reportCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for confirmation first; the listener passed here does the blocking and runs
                // its network call on a separate thread so the UI thread is not held.
                Library.securedAlertOkAnnulla(baseActivity, baseActivity.getString(R.string.blockedContactCannotInterract),
                        baseActivity.getString(R.string.block), baseActivity.getString(R.string.cancel),
                        baseActivity.getString(R.string.WantBlockUser,nickname.trim()),true,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                // The sheet closes and the busy animation starts before the
                                // request, so progress shows while the thread runs.
                                dialog.dismiss();
                                baseActivity.startAnimation(null);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {

                                        final JSONObject data = new JSONObject();
                                        try {

                                            JSONObject userListJO;

                                            // The block list is a JSON object keyed by user id.
                                            // The current one is converted from Jackson to
                                            // org.json by writing and reparsing its text, or an
                                            // empty object is used when none exists.
                                            JsonNode userList = LoginManager.getInstance().getInfoLogin().get("userList");
                                            if (userList != null) {
                                                userListJO = new JSONObject(Constants.objectMapper.writeValueAsString(userList));
                                            } else {
                                                userListJO = new JSONObject();
                                            }

                                            // Putting the id with value 1 overwrites the key if
                                            // the user is already listed, so blocking twice leaves
                                            // one entry; e.g. {"a":1} plus "b" gives
                                            // {"a":1,"b":1}.
                                            userListJO.put(userId,1);

                                            data.put("userList",userListJO);

                                            // A null reply counts as failure: login info stays as
                                            // it was and the chat update action is not started.
                                            final ObjectNode resp = Rapi.setUserInfo(LoginManager.getInstance().getUserId(), data);
                                            if (resp != null) {
                                                LoginManager.getInstance().setInfoLogin(resp);
                                                ChatUpdater.Companion.startActionUpdateChat(baseActivity);
                                            }

                                            // Toasts, the animation and starting activities belong
                                            // on the UI thread, so the outcome is posted there.
                                            baseActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    baseActivity.stopAnimation();
                                                    if (resp != null) {

                                                        Toast.makeText(baseActivity, baseActivity.getString(R.string.userBlocked), Toast.LENGTH_SHORT).show();

                                                        // After a successful block, an email chooser opens,
                                                        // addressed to the support address with the blocked
                                                        // user's id in the subject; ACTION_SENDTO with
                                                        // mailto: data offers only email apps.
                                                        final String subject = "TGF Report: USER = " + userId;
                                                        Intent intent = new Intent(Intent.ACTION_SENDTO)
                                                                .setData(Uri.parse("mailto:"))
                                                                .putExtra(Intent.EXTRA_EMAIL, new String[]{baseActivity.getString(R.string.supportEmail)})
                                                                .putExtra(Intent.EXTRA_SUBJECT, subject);
                                                        Intent sendEmailIntent = Intent.createChooser(intent, baseActivity.getString(R.string.send_feedback_email));
                                                        baseActivity.startActivity(sendEmailIntent);

                                                    } else {
                                                        Toast.makeText(baseActivity, baseActivity.getString(R.string.errorContactingServer), Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });

                                        } catch (Exception e) {
                                            // Any exception thrown inside the try only stops the
                                            // animation; no message is shown.
                                            baseActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    baseActivity.stopAnimation();
                                                }
                                            });
                                        }
                                    }
                                }).start();
                            }
                        },null,null);
            }
        });


        favoriteUser(snackView, baseActivity, dialog, userId);

    }

    /**
     * Shows the favourite row and decides whether a tap adds or removes userId. It decides once,
     * while the sheet is built, by scanning favourites.users for an entry whose id text matches; a
     * match switches the label to the remove text. The choice is captured in finalAdd, so it holds
     * for this sheet's lifetime even if login info changes.
     */
    private static void favoriteUser(final View snackView, final BaseActivity baseActivity, final Dialog dialog, final String userId) {

        View favoritesCategory = snackView.findViewById(R.id.favoritesCategory);
        favoritesCategory.setVisibility(View.VISIBLE);

        boolean add = true;

        JsonNode favourites = LoginManager.getInstance().getInfoLogin().get("favourites");
        if (favourites != null && favourites.isObject()) {

            JsonNode users = favourites.get("users");
            // A missing or non-array users value counts as an empty list, leaving the add label in
            // place.
            if (users == null || !users.isArray()) {
                users = Constants.objectMapper.createArrayNode();
            }

            for (int i = 0; i < users.size(); i++) {

                String id = users.get(i).get("id").asText();
                if (id.equals(userId)) {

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

                            JsonNode users = favourites.get("users");
                            if (users == null || !users.isArray()) {
                                users = Constants.objectMapper.createArrayNode();
                            }

                            // Removal deletes only the first entry with this id; if none matches,
                            // the list is sent unchanged.
                            if (!finalAdd) {
                                for (int i = 0; i < users.size(); i++) {

                                    String id = users.get(i).get("id").asText();
                                    if (id.equals(userId)) {

                                        ((ArrayNode) users).remove(i);

                                        break;

                                    }

                                }
                            } else {

                                // A new favourite goes to the front with its date in whole
                                // seconds; e.g. 12,345 ms becomes 12. This path relies on the
                                // build-time scan having found no entry for userId.
                                ObjectNode favourite = Constants.objectMapper.createObjectNode();
                                favourite.put("date", System.currentTimeMillis() / 1000L);
                                favourite.put("id", userId);
                                ((ArrayNode) users).insert(0, favourite);

                            }

                            // An emptied list drops the users key instead of sending an empty
                            // array; set also attaches a list that was newly created above.
                            if (users.size() > 0) {
                                ((ObjectNode) favourites).set("users", users);
                            } else {
                                ((ObjectNode) favourites).remove("users");
                            }

                            // The edited copy is reparsed into org.json so it can sit in data, the
                            // body sent to setUserInfo.
                            JSONObject favouritesJO = new JSONObject(Constants.objectMapper.writeValueAsString(favourites));
                            data.put("favourites", favouritesJO);

                            final ObjectNode resp = Rapi.setUserInfo(LoginManager.getInstance().getUserId(), data);
                            if (resp != null) {
                                LoginManager.getInstance().setInfoLogin(resp);
                            }

                            // Both outcomes stop the animation and re-enable the row; only a
                            // non-null reply closes the sheet with an added or removed toast,
                            // otherwise it stays open with an error toast.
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
                            // An exception re-enables the row and stops the animation without a
                            // message, leaving the sheet open for another try.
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

}
