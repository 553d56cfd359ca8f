/*
 * Shows who has joined an event and gives a non-creator one button that joins or leaves it.
 * newInstance packs the arguments into a Bundle as JSON strings, and onCreateView parses them into
 * fields, builds the list adapter and wires the button. setArgs is the single place that refills
 * the list, chooses which attendees are visible, and sets the button label and the leaveEvent
 * flag. The button starts a server call on a background thread, then on the UI thread updates both
 * the host TourDetail and this fragment. The add and remove helpers edit joinUserInfos and then
 * run setArgs again.
 */
package com.evverex.hire.localguide.guideDetailPack;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.BaseActivity;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.arrayAdapters.BitmapWorkerTaskVolley;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.businessLogic.UserModel;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.Library;
import com.evverex.hire.localguide.library.MyLogcat;
import com.evverex.hire.localguide.library.SqliteStorage;

import java.util.Vector;

import me.grantland.widget.AutofitTextView;

import org.json.JSONObject;

public class JoinFragment extends Fragment {
    private static final String TAG = "JoinFragment";
    public static final int joinFragment = 35;


    private ListView listView;
    private LinksArrayAdapter linksArrayAdapter;
    private ArrayNode joinUserInfos;
    private boolean creator;
    private Button sendMessage;
    private String joinId;
    private boolean leaveEvent;

    private TextView nothing;

    /**
     * Jackson nodes cannot go into a Bundle directly, so they are stored as JSON strings. If
     * serializing providerDetail throws, neither joinId nor joinUserInfos is put, because those
     * keys come later in the try block.
     */
    public static JoinFragment newInstance(String userId, ObjectNode providerDetail, String joinId, ArrayNode links, boolean creator) {
        JoinFragment f = new JoinFragment();
        Bundle args = new Bundle();
        try {
            args.putBoolean("creator", creator);
            args.putString("userId", userId);
            args.putString("providerDetail", Constants.objectMapper.writeValueAsString(providerDetail));
            args.putString("joinId", joinId);
            args.putString("joinUserInfos", Constants.objectMapper.writeValueAsString(links));
        } catch (Exception ex) {

        }
        f.setArguments(args);
        return f;
    }

    private SqliteStorage.UserInfo user;
    private ObjectNode providerDetail;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.links_tour_detail, container, false);
        Bundle arg = getArguments();
        creator = arg.getBoolean("creator");
        try {
            // Each field is read from the arguments only while it is still null. A view rebuilt on
            // the same fragment instance therefore keeps the attendee list that setArgs last
            // stored, rather than going back to the original arguments.
            if (joinId == null) {
                joinId = arg.getString("joinId");
            }
            if (user == null) {
                user = SqliteStorage.getInstance().getUserInfo(arg.getString("userId"));
            }
            if (providerDetail == null) {
                providerDetail = (ObjectNode) Constants.objectMapper.readTree(arg.getString("providerDetail"));
            }
            if (joinUserInfos == null) {
                joinUserInfos = (ArrayNode) Constants.objectMapper.readTree(arg.getString("joinUserInfos"));
            }
        } catch (Exception ex) {
            MyLogcat.e(TAG, ex.getMessage(), ex);
            // On a parse failure the inflated layout is returned with no adapter and no click
            // listener.
            return rootView;
        }
        // Defaults to 1 when providerDetail has no joinType; setArgs uses this value to decide
        // which attendees are listed.
        joinType = providerDetail.path("joinType").asInt(1);
        sendMessage = rootView.findViewById(R.id.guideSendMessage);
        nothing = rootView.findViewById(R.id.nothing);

        listView = rootView.findViewById(R.id.listview);

        // The adapter also acts as the list's item click listener.
        this.linksArrayAdapter = new LinksArrayAdapter(getContext());
        listView.setAdapter(linksArrayAdapter);
        listView.setOnItemClickListener(linksArrayAdapter);


        sendMessage.setText(R.string.JoinThisEvent);
        if (creator) {
            sendMessage.setVisibility(View.GONE);
        }

        // This must run after sendMessage, nothing, listView and the adapter are assigned, since
        // setArgs uses all four.
        setArgs(joinUserInfos);

        sendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) getActivity()).startAnimation();
                // leaveEvent was set by the last setArgs run and is true only when the logged-in
                // user is in joinUserInfos.
                if (leaveEvent) {
                    Thread th = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // A false result is shown as a server error; a true one removes the
                            // user locally.
                            final boolean resp = com.evverex.hire.localguide.rapi.Rapi.dropProvider(joinId);
                            // The server call runs off the UI thread; results are posted back
                            // because views and the activity may only be touched on the UI thread.
                            // The activity is null once the user has left the screen meanwhile.
                            final Activity activity = getActivity();
                            if (activity == null) return;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity() == null) return;
                                    ((BaseActivity) getActivity()).stopAnimation();
                                    if (!resp) {
                                        Library.securedAlert(getContext(), getString(R.string.errorContactingServer), getString(R.string.close), null, true, null);
                                    } else {
                                        ((TourDetail)(getActivity())).updateAndRemoveMeFromJoinUserInfo();
                                        updateAndRemoveMeFromJoinUserInfo();
                                        Toast.makeText(getActivity(), R.string.notJoinedThisTour, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });

                        }
                    });
                    th.start();
                } else {
                    // A join is refused only when attendees.maxQuantity is positive and already
                    // reached. For example, with maxQuantity 10 and 10 joined, the toast is shown
                    // and the method returns. A maxQuantity of 0, or a missing one read as -1,
                    // sets no limit.
                    int numberJoined = joinUserInfos.size();
                    JsonNode attendees = providerDetail.path("attendees");
                    if (attendees != null && attendees.isObject()) {
                        int maxQuantity = attendees.path("maxQuantity").asInt(-1);
                        if ((numberJoined >= maxQuantity) && (maxQuantity > 0)) {
                            Toast.makeText(getActivity(), R.string.youCantJoin, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    Thread th = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            // The request is built on a copy, so the fragment's own id is still
                            // there for a later join.
                            final ObjectNode providerDetail = JoinFragment.this.providerDetail.deepCopy();
                            // The event's own id is read here before it is replaced with joinId
                            // below, and it is sent as categoryId.
                            String idCategory = providerDetail.path("id").asText(null);


                            providerDetail.put("checkinType", 2);
                            providerDetail.put("categoryId", idCategory);
                            providerDetail.put("providerId", user.userid);
                            providerDetail.put("id", joinId);
                            // Seconds since the epoch, not milliseconds.
                            long now = System.currentTimeMillis() / 1000;
                            providerDetail.put("now", now);

                            try {
                                // The node is serialized with Jackson and parsed again into an
                                // org.json JSONObject for the call. A null reply is treated as
                                // failure below.
                                final JsonNode resp = com.evverex.hire.localguide.rapi.Rapi.updateProviders(joinId, new JSONObject(Constants.objectMapper.writeValueAsString(providerDetail)));
                                final Activity activity = getActivity();
                                if (activity == null) return;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity() == null) return;
                                        ((BaseActivity) getActivity()).stopAnimation();
                                        if (resp == null) {
                                            Library.securedAlert(getContext(), getString(R.string.errorContactingServer), getString(R.string.close), null, true, null);
                                        } else {
                                            ((TourDetail)(getActivity())).updateAndAddMeToJoinUserInfo();
                                            updateAndAddMeToJoinUserInfo();
                                            Toast.makeText(getActivity(), R.string.joinedThisTour, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });

                            } catch (Exception ex) {
                            }
                        }
                    });
                    th.start();
                }
            }
        });
        return rootView;

    }

    /**
     * Removes only the first entry whose id equals the logged-in user's id, then redraws. If there
     * is no such entry, nothing changes and setArgs is not called.
     */
    public void updateAndRemoveMeFromJoinUserInfo() {
        for (int i = 0; i < joinUserInfos.size(); i++) {
            String id = joinUserInfos.get(i).path("id").asText();
            if (id.equals(LoginManager.getInstance().getUserId())) {
                joinUserInfos.remove(i);
                setArgs(joinUserInfos);
                break;
            }
        }
    }

    /**
     * Removing first keeps the user from appearing twice before their login info is appended to
     * the end of the list.
     */
    public void updateAndAddMeToJoinUserInfo() {
        updateAndRemoveMeFromJoinUserInfo();
        joinUserInfos.add(LoginManager.getInstance().getInfoLogin());
        setArgs(joinUserInfos);
    }

    private int joinType;

    /**
     * Replaces the stored list and rebuilds the adapter from it, and resets the button to join
     * unless the user is found. With joinType 1, or for the creator, every attendee is listed.
     * With joinType 2, a non-creator sees only their own entry. With any other joinType, a
     * non-creator sees no rows.
     */
    public void setArgs(ArrayNode links) {
        joinUserInfos = links;
        linksArrayAdapter.clear();
        // reset the button state; it is switched to "leave" below if the user is among the attendees
        leaveEvent = false;
        sendMessage.setText(R.string.JoinThisEvent);
        for (int i = 0; i < links.size(); i++) {

            ObjectNode node = (ObjectNode) links.get(i);
            if ((joinType == 1) || creator) {
                linksArrayAdapter.add(node);
            }
            String id = node.path("id").asText();
            // Finding the user switches the button to leave, whatever joinType is.
            if (id.equals(LoginManager.getInstance().getUserId())) {
                if (joinType == 2) {
                    if (!creator) {
                        linksArrayAdapter.add(node);
                    }
                }
                sendMessage.setText(R.string.leaveEvent);
                leaveEvent = true;
            }
        }
        // The empty-state text depends on links.size(), not on how many rows the adapter received.
        // With joinType 2 and others joined but not this user, the list stays visible with no
        // rows.
        if (links.size() == 0) {
            listView.setVisibility(View.GONE);
            nothing.setVisibility(View.VISIBLE);
            if (creator) {
                nothing.setText(R.string.noOneJoinedThisTour);
            } else {
                nothing.setText(R.string.noOneJoinedThisTourBeFirst);
            }
        } else {
            listView.setVisibility(View.VISIBLE);
            nothing.setVisibility(View.GONE);
        }

    }

    /**
     * Renders attendee nodes and handles taps on them; it reads creator and getActivity from the
     * enclosing fragment.
     */
    private class LinksArrayAdapter extends ArrayAdapter<ObjectNode> implements AdapterView.OnItemClickListener {

        private final LayoutInflater inflater;


        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            ObjectNode node = getItem(position);
            if (node != null) {
                String receiverId = node.get("id").asText();
                // Tapping your own row does nothing.
                if (!receiverId.equals(LoginManager.getInstance().getUserId())) {

                    boolean everybodyCanConnectWithMe = node.path("everybodyCanConnectWithMe").asBoolean();
                    // A user who does not allow connections can still be opened by the event's
                    // creator; everyone else gets the privacy alert.
                    if (!everybodyCanConnectWithMe && !creator) {

                        Library.securedAlert(getActivity(), getString(R.string.userdontShare), "Ok", "Privacy", false, null);

                    } else {
                        Intent intent = new Intent(getContext(), TourDetail.class);
                        try {
                            intent.putExtra("tourist", true);
                            intent.putExtra("user", receiverId);
                            // An empty JSON object is passed as providerDetail when the user is
                            // opened as a tourist.
                            intent.putExtra("providerDetail", "{}");
                        } catch (Exception ex) {
                            MyLogcat.e(TAG, ex.getMessage(), ex);
                        }
                        // starting new activity and expecting some response back
                        getActivity().startActivityForResult(intent, 123);
                    }

                }
            }
        }

        public LinksArrayAdapter(@NonNull Context context) {
            // The adapter starts empty and setArgs fills it.
            super(context, 0, new Vector<ObjectNode>());
            inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            ViewHolder holder = null;

            // Views are inflated and looked up once per row view, and the holder is cached in the
            // view's tag for reuse.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.search_result_row, parent, false);
                holder = new ViewHolder();

                holder.title = convertView.findViewById(R.id.searchResultName);
                holder.description = convertView.findViewById(R.id.searchResultDescription);
                holder.image = convertView.findViewById(R.id.searchResultIcon);
                convertView.setTag(holder);
            }

            // The holder is read from the tag for both new and recycled rows.
            holder = (ViewHolder) convertView.getTag();

            ObjectNode item = getItem(position);

            if (item != null) {
                String id = item.path("id").asText();
                // The logged-in user's row is labelled as "you" instead of by nickname.
                if (id.equals(LoginManager.getInstance().getUserId())) {
                    holder.title.setText(R.string.you);
                    holder.description.setText(R.string.youAttendThisEvent);
                } else {

                    String title = item.path("publicNick").asText();
                    // An empty nickname is shown as anonymous. The description is cleared so a
                    // recycled row does not keep "you attend" text.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.anonymous);
                    }
                    holder.title.setText(title);
                    holder.description.setText("");
                }
                int userType = item.path("userType").asInt(0);
                String pictureUrl = LoginManager.getProfilePictureUrlFromUserInfo(item);
                boolean sharePhotoAndName = item.path("sharePhotoAndName").asBoolean();
                // Your own photo is always shown, whatever your sharing flag says.
                if (id.equals(LoginManager.getInstance().getUserId())) {
                    sharePhotoAndName = true;
                }
                if (sharePhotoAndName) {
                    if (pictureUrl != null && pictureUrl.length() > 0) {

                        // The activity's memory cache is tried first. On a miss, the default
                        // picture for the userType is shown while BitmapWorkerTaskVolley loads the
                        // URL into the same ImageView.
                        final Bitmap bitmapCache = (((BaseActivity) getActivity()).getBitmapFromMemCache(pictureUrl));
                        if (bitmapCache != null) {
                            holder.image.setImageBitmap(bitmapCache);
                        } else {
                            holder.image.setImageBitmap(UserModel.getDefaultUserPicture("" + userType));
                            final BitmapWorkerTaskVolley task = new BitmapWorkerTaskVolley(holder.image);
                            task.execute(pictureUrl, getActivity());
                        }
                    } else {
                        holder.image.setImageBitmap(UserModel.getDefaultUserPicture("" + userType));
                    }
                } else {
                    holder.image.setImageBitmap(UserModel.getDefaultUserPicture("" + userType));
                }
            }
            return convertView;
        }

        private class ViewHolder {
            AutofitTextView title;
            AutofitTextView description;
            ImageView image;
        }
    }
}
