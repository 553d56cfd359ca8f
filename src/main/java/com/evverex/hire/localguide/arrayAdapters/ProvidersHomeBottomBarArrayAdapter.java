/*
 * Opens the detail screen for a user shown in the home bottom bar. A non-zero user type with
 * checkinType 1 opens TourDetail with the user id and the provider detail as JSON. Any other case
 * opens TourDetail in tourist mode with an empty provider detail, but only when the user lets
 * everybody connect; otherwise a privacy alert is shown.
 */
package com.evverex.hire.localguide.arrayAdapters;

import android.content.Intent;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.BaseActivity;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.guideDetailPack.TourDetail;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.Library;
import com.evverex.hire.localguide.library.MyLogcat;

public class ProvidersHomeBottomBarArrayAdapter {
    private final static String TAG = "ProvidersHomeBottomBarArrayAdapter";

    public static void openProvider(ObjectNode providerDetail, ObjectNode userInfo, BaseActivity context) {
        // With no provider detail, nothing opens at all, not even the tourist view.
        if (providerDetail == null) {
            return;
        }
        //userType
        int userType = userInfo.path("userType").asInt(0);
        int checkinType = providerDetail.path("checkinType").asInt();
        if (userType != 0 && checkinType == 1) {
            Intent tourDetailIntent = new Intent(context, TourDetail.class);
            try {
                tourDetailIntent.putExtra("user", userInfo.get("id").asText());
                tourDetailIntent.putExtra("providerDetail", Constants.objectMapper.writeValueAsString(providerDetail));
            } catch (JsonProcessingException e) {
                MyLogcat.e(TAG, e.getMessage(), e);
            }
            // This is the same request code 123 that FavouritesUserAdapter uses for chat.
            context.startActivityForResult(tourDetailIntent, 123);
        } else {
            boolean everybodyCanConnectWithMe = userInfo.path("everybodyCanConnectWithMe").asBoolean();
            if (everybodyCanConnectWithMe) {
                Intent tourDetailIntent = new Intent(context, TourDetail.class);
                try {
                    tourDetailIntent.putExtra("tourist", true);
                    tourDetailIntent.putExtra("user", userInfo.get("id").asText());
                    // In tourist mode the provider detail is sent as an empty JSON object, not as
                    // serialised data.
                    tourDetailIntent.putExtra("providerDetail", "{}");
                } catch (Exception e) {
                    MyLogcat.e(TAG, e.getMessage(), e);
                }
                context.startActivityForResult(tourDetailIntent, 123);
            } else {
                // The alert's message, button and title text are fixed.
                Library.securedAlert(context, context.getString(R.string.userdontShare), "Ok", "Privacy", false, null);
            }
        }
    }
}
