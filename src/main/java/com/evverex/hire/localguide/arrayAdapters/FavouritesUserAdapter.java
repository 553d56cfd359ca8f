/*
 * Shows a list of favourite users, held as Jackson ObjectNodes, as rows, and lets a tap on a row
 * either remove that user from favourites or open a chat with them. The adapter starts empty, and
 * rows arrive through ArrayAdapter's own add methods. Choosing removal starts the busy animation
 * on a BaseActivity and runs the static removeFromFavorites on a new thread. That method edits a
 * copy of the login info's favourites, sends it to the server, stores the reply as the new login
 * info, broadcasts a refresh, and goes back to the UI thread to stop the animation and show a
 * toast. Choosing chat starts the Chat activity for the row's id.
 */
package com.evverex.hire.localguide.arrayAdapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.BaseActivity;
import com.evverex.hire.localguide.Chat;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.businessLogic.UserModel;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.MyLogcat;
import com.evverex.hire.localguide.rapi.Rapi;

import java.util.Vector;

import me.grantland.widget.AutofitTextView;

import org.json.JSONObject;

/**
 * The adapter is also the list's click listener, so the object that holds the rows reads the
 * tapped row by position through getItem.
 */
public class FavouritesUserAdapter extends ArrayAdapter<ObjectNode> implements AdapterView.OnItemClickListener {

    /**
     * The owning activity is kept as an Activity because starting an activity for a result and
     * posting to the UI thread both need one. getContext returns the same object, since it is
     * passed to super.
     */
    private final Activity context;
    private final static String TAG = "FavouritesUserAdapter";


    public FavouritesUserAdapter(Activity context) {
        // The resource id 0 is never used, because getView inflates its own row layout.
        super(context, 0, new Vector<ObjectNode>());
        // The inflater is fetched once and reused by every getView call.
        this.inflater =  (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    private final LayoutInflater inflater;

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
        // A row that holds a null node opens no dialog.
        final ObjectNode item = getItem(position);
        if(item != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            // Order matters here: index 0 is removal and index 1 is chat, and the which checks
            // below depend on it. A missing or null publicNick puts the anonymous label into the
            // chat entry.
            CharSequence[] list = {
                    getContext().getString(R.string.RemoveFromFavourites),
                    getContext().getString(R.string.ChatWith, item.path("publicNick").asText(getContext().getString(R.string.anonymous))),
            };
            // With -1 no entry is preselected, and picking an entry calls onClick at once, with no
            // confirm button.
            builder.setSingleChoiceItems(list, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, final int which) {
                    // The dialog is closed before any work starts, so it is gone while the removal
                    // thread runs.
                    dialog.dismiss();
                    if (which == 0) {
                        if (context instanceof BaseActivity) {
                            ((BaseActivity)context).startAnimation(null);
                        }
                        // The server call runs off the UI thread. removeFromFavorites posts its
                        // own UI work back with runOnUiThread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The item tapped is captured here, so a list changed in between
                                // cannot make the thread remove a different row.
                                removeFromFavorites(context, "users", item);
                            }
                        }).start();

                    }
                    if (which == 1) {
                        // Unlike removal, chat looks the row up again by position, so it uses
                        // whatever row sits at that position when the choice is made.
                        chatWith(position);
                    }
                }
            });
            builder.show();
        }
    }

    private void chatWith(int position) {
        ObjectNode item = getItem(position);
        if(item != null) {
            Intent chatIntent = new Intent(getContext(), Chat.class);
            // The row's id goes to Chat as senderId. Request code 123 brings the result back to
            // the owning activity.
            chatIntent.putExtra("senderId", item.get("id").asText());
            context.startActivityForResult(chatIntent, 123);
        }
    }

    private void removeFromFavorites(int position) {
        ObjectNode item = getItem(position);
        if (item != null)
            removeFromFavorites(context, "users", item);
    }

    /**
     * Runs on a worker thread. It removes the first entry in favourites.<list> ("users", or
     * "categories" for FavouritesCategoryAdapter) whose id matches the item's, saves the whole
     * favourites object back to the server, and broadcasts "refreshFavourites".
     */
    static void removeFromFavorites(final Activity context, String list, ObjectNode item) {
        try {
            if (item != null) {
                // Ids are compared as text, so a numeric id and a string id that print alike count
                // as a match.
                final String itemId = item.get("id").asText();
                JsonNode favourites = LoginManager.getInstance().getInfoLogin().get("favourites");
                // If the login info has no favourites yet, an empty object is used, which has no
                // list, so nothing is sent. A copy is edited, so login info changes only when the
                // server's reply replaces it.
                if (favourites == null)
                    favourites = Constants.objectMapper.createObjectNode();
                favourites = favourites.deepCopy();

                JsonNode entries = favourites.get(list);
                if (entries != null && entries.isArray()) {
                    // Only the first matching entry is removed, and later entries with the same id
                    // stay. An entry with no id throws here, which ends in the catch below and its
                    // server-error toast.
                    for (int i = 0; i < entries.size(); i++) {
                        String id = entries.get(i).get("id").asText();
                        if (id.equals(itemId)) {
                            ((ArrayNode) entries).remove(i);
                            break;
                        }
                    }
                    // An emptied list is dropped rather than sent as [], leaving no key for it at
                    // all.
                    if (entries.size() > 0)
                        ((ObjectNode) favourites).set(list, entries);
                    else
                        ((ObjectNode) favourites).remove(list);

                    // The Jackson tree is written to text and parsed again because
                    // Rapi.setUserInfo takes an org.json object. The body is {"favourites": {...}}
                    // and carries the whole edited favourites object, not just the change.
                    JSONObject favouritesJO = new JSONObject(Constants.objectMapper.writeValueAsString(favourites));
                    JSONObject data = new JSONObject();
                    data.put("favourites", favouritesJO);
                    final ObjectNode resp = Rapi.setUserInfo(LoginManager.getInstance().getUserId(), data);

                    // A null reply counts as failure: the login info is left as it was and the
                    // error toast is shown.
                    if (resp != null) {
                        LoginManager.getInstance().setInfoLogin(resp);
                    }

                    // The refresh broadcast is sent whether or not the server accepted the change.
                    // After a failure, listeners therefore reload from login info that still holds
                    // the old list.
                    Intent intent = new Intent("refreshFavourites");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                    // The animation and the toast touch views, so they are posted to the UI thread
                    // from this worker thread.
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (context instanceof BaseActivity) {
                                ((BaseActivity)context).stopAnimation();
                            }
                            if (resp != null)
                                Toast.makeText(context, context.getString(R.string.removedFromFavourites), Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(context, context.getString(R.string.errorContactingServer), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Any failure, such as a network error, a cast error or a missing id, is logged. The
            // user then sees the same server-error toast, and the animation is stopped.
            MyLogcat.e(TAG, e.getMessage(), e);
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (context instanceof BaseActivity) {
                        ((BaseActivity)context).stopAnimation();
                    }
                    Toast.makeText(context, context.getString(R.string.errorContactingServer), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        // A row is inflated only when no recycled view is passed in. Looking up the views and
        // hiding the time label and six flags happen once per inflated view, because a recycled
        // view keeps that state.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.provider_row_home_bottombar, parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.profilePictureRow = convertView.findViewById(R.id.profilePictureRow);
            viewHolder.profileNameRow = convertView.findViewById(R.id.profileNameRow);
            viewHolder.profileTypeBottomBar = convertView.findViewById(R.id.profileTypeBottomBar);
            convertView.findViewById(R.id.timeLabel).setVisibility(View.GONE);
            convertView.findViewById(R.id.flag1).setVisibility(View.GONE);
            convertView.findViewById(R.id.flag2).setVisibility(View.GONE);
            convertView.findViewById(R.id.flag3).setVisibility(View.GONE);
            convertView.findViewById(R.id.flag4).setVisibility(View.GONE);
            convertView.findViewById(R.id.flag5).setVisibility(View.GONE);
            convertView.findViewById(R.id.flag6).setVisibility(View.GONE);
            convertView.setTag(viewHolder);

        }
        // holder pattern
        ViewHolder viewHolder = (ViewHolder)convertView.getTag();

        ObjectNode userInfo = getItem(position);
        if (userInfo != null) {
            // A missing userType reads as 0. Type 4 gets the fixed travelbot picture, label and
            // blue text, and skips the name, type and picture lookups in the else branch.
            int userType = userInfo.path("userType").asInt(0);
            if (userType == 4) {
                viewHolder.profilePictureRow.setImageResource(R.drawable.travelbot);
                viewHolder.profileNameRow.setText(UserModel.getLabelForTravelbot());
                viewHolder.profileNameRow.setTextColor(0xFF0063C3);
                viewHolder.profileTypeBottomBar.setText(getContext().getString(R.string.yourTravelBuddy));
            }
            else {
                // A missing publicNick gives an empty string, which is replaced by the anonymous
                // label.
                String name = userInfo.path("publicNick").asText();
                if (name.length() == 0)
                    name = getContext().getString(R.string.anonymous);

                String type = UserModel.getLabelForType("" + userType);

                String pictureUrl = LoginManager.getProfilePictureUrlFromUserInfo(userInfo);

                boolean sharePhotoAndName = userInfo.path("sharePhotoAndName").asBoolean();
                // The remote picture is used only when the user shares photo and name and has a
                // non-empty URL. Otherwise the default picture for the user's type is shown.
                if (sharePhotoAndName && pictureUrl != null && pictureUrl.length() > 0) {
                    Context context = getContext();
                    if (context instanceof BaseActivity) {
                        // A cached bitmap is shown at once. On a cache miss the default picture
                        // goes in first, so a recycled row does not show the previous user's image
                        // while BitmapWorkerTaskVolley loads the URL into this view.
                        Bitmap bitmapCache = ((BaseActivity) context).getBitmapFromMemCache(pictureUrl);
                        if (bitmapCache != null) {
                            viewHolder.profilePictureRow.setImageBitmap(bitmapCache);
                        } else {
                            viewHolder.profilePictureRow.setImageBitmap(UserModel.getDefaultUserPicture("" + userType));
                            BitmapWorkerTaskVolley bitmapWorkerTaskVolley = new BitmapWorkerTaskVolley(viewHolder.profilePictureRow);
                            bitmapWorkerTaskVolley.execute(pictureUrl, context);
                        }
                    }
                } else {
                    viewHolder.profilePictureRow.setImageBitmap(UserModel.getDefaultUserPicture("" + userType));
                }


                viewHolder.profileNameRow.setText(name);
                // Black is set again because a recycled view may last have shown the travelbot's
                // blue text.
                viewHolder.profileNameRow.setTextColor(Color.BLACK);
                viewHolder.profileTypeBottomBar.setText(type);
            }
        }
        return convertView;
    }

    /**
     * Holds the three views that change per row, so recycled rows skip the findViewById calls.
     */
    private class ViewHolder {
        CircleStandardImageView profilePictureRow;
        AutofitTextView profileNameRow;
        TextView profileTypeBottomBar;
    }
}
