/*
 * Loads the tour wall near a provider's position on a background thread and turns each wall entry
 * into a Message for the chat list. refreshAdapterWall does the conversion, and GroupChatFragment
 * also calls it for walls returned after posting and for walls arriving by push. The callback runs
 * on the UI thread only when at least one message was produced.
 */
package com.evverex.hire.localguide.guideDetailPack;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.BaseActivity;
import com.evverex.hire.localguide.MyApplication;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.businessLogic.UserManager;
import com.evverex.hire.localguide.groupChat.Message;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.MyLogcat;
import com.evverex.hire.localguide.library.SqliteStorage;
import com.evverex.hire.localguide.rapi.Rapi;

import java.util.Vector;

public class DownloadWallTour {
    private static final String TAG = "DownloadWallTour";

    interface Downloaded {
        void downloaded(Vector<Message> messages);
    }

    public void downloadWallTour(final BaseActivity baseActivity, final ObjectNode providerDetail, final SqliteStorage.UserInfo user, final Downloaded downloaded) {
        new Thread(new Runnable() {
            // Kept as a field of the Runnable so that the UI-thread Runnable can read it. It stays
            // null when the download or the conversion throws.
            public Vector<Message> values;

            @Override
            public void run() {
                try {
                    JsonNode gps = providerDetail.get("gps");
                    double lat = gps.path("lat").asDouble();
                    double lon = gps.path("lon").asDouble();
                    String categoryId = providerDetail.path("id").asText(null);
                    String id = user.userid;
                    ArrayNode tourWall = Rapi.getTourWall(lat, lon, categoryId, id);
                    // A null or empty wall returns before anything is posted to the UI thread, so
                    // the callback is not called at all.
                    if ((tourWall == null) || (tourWall.size() == 0))
                        return;
                    values = refreshAdapterWall(tourWall);
                } catch (Exception e) {
                    MyLogcat.e(TAG, e.getMessage(), e);
                }
                baseActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (values == null)
                            return;
                        if (values.size() == 0)
                            return;
                        downloaded.downloaded(values);
                    }
                });
            }
        }).start();
    }

    /**
     * Every entry needs "now" and "sender" fields, because get returns null for a missing field
     * and the next call would then throw. The exception propagates to the caller.
     */
    public Vector<Message> refreshAdapterWall(ArrayNode tourWall) throws JsonProcessingException {
        Vector<Message> values = new Vector<>();
        for (int i = 0; i < tourWall.size(); i++) {
            JsonNode tourMsg = tourWall.get(i);
            Message msg = new Message();
            msg.errorSync = false;
            msg.synchronizedWithServer = true;
            msg.time = tourMsg.get("now").asInt();
            // The payload object is written back to JSON text and becomes the message body.
            msg.message = Constants.objectMapper.writeValueAsString(tourMsg.get("payload"));
            msg.sender = tourMsg.get("sender").asText();
            // A sender that UserManager does not know gets type "0" and the localized anonymous
            // nick.
            SqliteStorage.UserInfo usrInfo = UserManager.getUserInfo(msg.sender);
            if (usrInfo != null) {
                msg.senderImage = usrInfo.pictureUrl;
                msg.senderPublicNick = usrInfo.publicNick;
                msg.senderType = ""+usrInfo.userType;
            } else {
                msg.senderType = "0";
                msg.senderPublicNick = MyApplication.getAppContext().getString(R.string.anonymous);
            }
            // A known sender with an empty public nick also falls back to the anonymous nick.
            if (msg.senderPublicNick.length() == 0)
                msg.senderPublicNick = MyApplication.getAppContext().getString(R.string.anonymous);
            msg.receiver = "";
            values.add(msg);
        }
        return values;
    }
}
