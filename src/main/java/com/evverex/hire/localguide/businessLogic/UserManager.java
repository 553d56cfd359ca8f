/*
 * Returns another user's profile from the local SQLite cache, fetching it from the server and
 * caching it when absent. A cache hit is returned at once while a background thread refetches the
 * profile and overwrites the cached row. Cached rows hold selected fields plus the full JSON.
 */
package com.evverex.hire.localguide.businessLogic;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.library.SqliteStorage;
import com.evverex.hire.localguide.rapi.Rapi;

public class UserManager {

    public static SqliteStorage.UserInfo getUserInfo(final String otherUserId) {
        // A miss blocks on the network call; on failure the method returns null. On success the
        // result is reread from the database, so the caller gets what the store saved.
        SqliteStorage.UserInfo otherUserInfo = SqliteStorage.getInstance().getUserInfo(otherUserId);
        if (otherUserInfo == null) {
            ObjectNode otherUserInfoJson = Rapi.getUserInfo(otherUserId, "referral");
            if (otherUserInfoJson == null || !otherUserInfoJson.isObject()) {
                otherUserInfo = null;
            } else {
                insertUserInfoInDb(otherUserId, otherUserInfoJson);
                otherUserInfo = SqliteStorage.getInstance().getUserInfo(otherUserId);
            }
        } else {
            // Each cache hit starts its own thread, so this call returns the old values and later
            // calls see the refreshed ones.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ObjectNode freshUserInfo = Rapi.getUserInfo(otherUserId, "referral");
                    if (freshUserInfo != null) {
                        insertUserInfoInDb(otherUserId, freshUserInfo);
                    }
                }
            }).start();
        }

        return otherUserInfo;
    }

    public static void insertUserInfoInDb(String userId, ObjectNode userInfo) {
        String email;
        String firstName;
        String publicNick;
        String lastName;
        boolean everybodyCanConnectWithMe;
        boolean sharePhotoAndName;
        String photoUrl;
        int userType;

        // Because path never returns null, absent text fields become "", absent booleans false,
        // and an absent userType 0.
        email = userInfo.path("email").asText();
        firstName = userInfo.path("firstName").asText();
        publicNick = userInfo.path("publicNick").asText();
        lastName = userInfo.path("lastName").asText();
        everybodyCanConnectWithMe = userInfo.path("everybodyCanConnectWithMe").asBoolean();
        sharePhotoAndName = userInfo.path("sharePhotoAndName").asBoolean();
        userType = userInfo.path("userType").asInt();
        photoUrl = LoginManager.getProfilePictureUrlFromUserInfo(userInfo);
        SqliteStorage.getInstance().insertUserInfo(userId, email, publicNick, firstName, lastName, photoUrl, everybodyCanConnectWithMe, sharePhotoAndName, userType, userInfo);
    }
}
