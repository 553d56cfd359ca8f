/*
 * Starts a check-in at a place. Users whose level is not 0 choose between creating a new tour and
 * checking in as a tourist, while level-0 users go straight to the tourist check-in. Creating a
 * tour opens CreateTour with the category and provider details passed as JSON text. The tourist
 * path shows a TouristCheckin built from the same two nodes.
 */
package com.evverex.hire.localguide.arrayAdapters;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.BaseActivity;
import com.evverex.hire.localguide.CreateTour;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.businessLogic.UserModel;
import com.evverex.hire.localguide.home.Home;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.MyLogcat;

public class IamHereButton {

    private final static String TAG = "IamHereButton";

    public void iamHere(final BaseActivity baseActivity, final ObjectNode category, final ObjectNode providerDetail) {

        // The choice dialog appears only for a non-zero level. Level 0 falls through to
        // TouristCheckin with no dialog.
        if (LoginManager.getInstance().getUserLevelInt() != 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
            builder.setTitle(R.string.whatKindOfCheckIn);

            CharSequence list[] = new CharSequence[2];
            list[0] = baseActivity.getString(R.string.createNewTour);
            // Entry 0 leads to the guide path and entry 1 to the tourist path. The tourist label
            // is filled with the name UserModel gives type "0".
            list[1] = baseActivity.getString(R.string.checkinAsTourist, UserModel.getLabelForType("0"));

            // No entry is preselected, and tapping one acts at once. The cancel button only closes
            // the dialog.
            builder.setSingleChoiceItems(list, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (which == 0) {
                        iamHereGuide(baseActivity, category, providerDetail);
                    }
                    if (which == 1) {
                        TouristCheckin touristCheckin = new TouristCheckin(baseActivity, category, providerDetail);
                        touristCheckin.show();
                    }
                }
            });

            builder.setNegativeButton(baseActivity.getString(R.string.cancel), null);
            builder.show();
        } else {
            TouristCheckin touristCheckin = new TouristCheckin(baseActivity, category, providerDetail);
            touristCheckin.show();
        }
    }

    /**
     * If serialisation fails, the activity is still started, just without the category and
     * provider extras. The result returns with request code Home.CREATE_TOUR.
     */
    public void iamHereGuide(BaseActivity baseActivity, ObjectNode category, ObjectNode providerDetail) {
        Intent createTourIntent = new Intent(baseActivity, CreateTour.class);
        createTourIntent.putExtra("createTour", true);
        try {
            // Both nodes travel as JSON strings, so CreateTour has to parse them back into trees.
            createTourIntent.putExtra("categoryData", Constants.objectMapper.writeValueAsString(category));
            createTourIntent.putExtra("providerDetail", Constants.objectMapper.writeValueAsString(providerDetail));
        } catch (JsonProcessingException e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        // Home.CREATE_TOUR is the request code the result comes back with, whichever activity
        // started it.
        baseActivity.startActivityForResult(createTourIntent, Home.CREATE_TOUR);
    }

}
