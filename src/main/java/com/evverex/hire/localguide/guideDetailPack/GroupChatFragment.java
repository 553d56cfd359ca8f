/*
 * Shows a tour's group chat wall as a list and lets the user post to it. newInstance stores the
 * messages in the fragment arguments as a JSON string, and onCreateView rebuilds them unless
 * setArgs or an earlier view creation already supplied a list. A post runs on a worker thread, and
 * the server's response is the refreshed wall. That wall is converted by
 * DownloadWallTour.refreshAdapterWall, passed to TourDetail.updateMessages, and shown by
 * installing a new adapter. Local "GroupChatPushReceived" broadcasts carrying a "tourWall" extra
 * take the same path, but only between onResume and onPause, where the receiver is registered and
 * removed.
 */
package com.evverex.hire.localguide.guideDetailPack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.BaseActivity;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.groupChat.ChatArrayAdapter;
import com.evverex.hire.localguide.groupChat.Message;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.MyLogcat;
import com.evverex.hire.localguide.rapi.Rapi;

import java.util.Vector;

public class GroupChatFragment extends Fragment {
    private static final String TAG = "GroupChatFragment";
    private Vector<Message> messages;
    private ListView chat;
    private String userId;
    private String idCategory;
    private double lat;
    private double lon;

    /**
     * Id of the wall tab in TourDetail's pager.
     */
    public static final int groupChatFragment = 289;

    /**
     * Each message is written with toObjectNode into one JSON array string, so the list can be
     * rebuilt from the Bundle. An exception here leaves the remaining keys unset.
     */
    public static GroupChatFragment newInstance(Vector<Message> messages, String userId, String idCategory,
                                                double lat, double lon) {
        GroupChatFragment fragment = new GroupChatFragment();
        Bundle args = new Bundle();
        try {
            ArrayNode arrayNode = Constants.objectMapper.createArrayNode();
            for (int i = 0; i < messages.size(); i++) {
                Message message = messages.get(i);
                arrayNode.add(message.toObjectNode());
            }
            args.putString("messages", Constants.objectMapper.writeValueAsString(arrayNode));
            args.putString("userId", userId);
            args.putString("idCategory", idCategory);
            args.putDouble("lat", lat);
            args.putDouble("lon", lon);
        } catch (Exception e) {
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.groupchat_tour_detail, container, false);
        Bundle arg = getArguments();
        try {
            // A list that is already present wins over the arguments, so newer walls from posting,
            // pushes or setArgs are not replaced by the original list when the view is recreated.
            if(messages==null) {
                ArrayNode messagesArrayNode = (ArrayNode) Constants.objectMapper.readTree(arg.getString("messages"));
                messages = new Vector<>();
                for (int i = 0; i < messagesArrayNode.size(); i++)
                    messages.add(new Message((ObjectNode) messagesArrayNode.get(i)));
            }
            userId = arg.getString("userId");
            idCategory = arg.getString("idCategory");
            lat = arg.getDouble("lat");
            lon = arg.getDouble("lon");

        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
            // On failure the bare layout is returned, with no adapter and no send handler
            // attached.
            return rootView;
        }
        chat = rootView.findViewById(R.id.chat);
        ChatArrayAdapter arrayAdapter = new ChatArrayAdapter(GroupChatFragment.this.getContext(), messages);
        chat.setAdapter(arrayAdapter);
        // Together with stack-from-bottom, this keeps the newest messages at the bottom and in
        // view.
        chat.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        chat.setStackFromBottom(true);

        Button sendMessage = rootView.findViewById(R.id.guideSendMessage);
        sendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertSendMessage(null);
            }
        });
        return rootView;
    }

    /**
     * text is null for a fresh prompt. After a failed send it carries the earlier input back, with
     * the cursor placed at the end.
     */
    private void alertSendMessage(final String text) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        final EditText edt = new EditText(getActivity());
        if(text!=null){
            edt.setText(text);
            edt.setSelection(text.length());
        }
        edt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        dialogBuilder.setView(edt);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setMessage(getString(R.string.sendMessageToTourChat));
        dialogBuilder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                sendMessage(edt.getText().toString());
            }
        });
        dialogBuilder.setNegativeButton(R.string.cancel, null);
        dialogBuilder.create().show();
    }

    /**
     * The animation started here is stopped on the UI thread once the response has been handled.
     */
    private void sendMessage(final String text) {
        ((BaseActivity) getActivity()).startAnimation(null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayNode resp = Rapi.postMessageOnTourWall(lat, lon, idCategory, userId, text);
                Vector<Message> values = null;
                try {
                    DownloadWallTour downloadWallTour = new DownloadWallTour();
                    // A null or unconvertible response leaves values null, which the UI step below
                    // treats as a failed send.
                    values = downloadWallTour.refreshAdapterWall(resp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The list is replaced even when values is null; the UI step then shows an error
                // and reopens the dialog with the same text.
                messages = values;
                // The activity is null here once the user has left the screen during the request;
                // then there is nothing left to update.
                final TourDetail activity = (TourDetail) getActivity();
                if (activity == null) return;
                activity.updateMessages(messages);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because the fragment can detach between posting this
                        // Runnable and its run.
                        if (getActivity() == null) return;
                        ((BaseActivity) getActivity()).stopAnimation();
                        if (messages != null) {
                            chat.setAdapter(new ChatArrayAdapter(GroupChatFragment.this.getContext(), messages));
                        } else {
                            Toast.makeText(GroupChatFragment.this.getContext(), getString(R.string.errorContactingServer), Toast.LENGTH_SHORT).show();
                            alertSendMessage(text);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                pushReceiver, new IntentFilter("GroupChatPushReceived"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(pushReceiver);
    }

    /**
     * Receives wall updates pushed while the fragment is resumed and replaces the shown list with
     * them.
     */
    private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String tourWallString = intent.getStringExtra("tourWall");
            try {
                // A missing extra or a value that is not a JSON array throws, and the outer catch
                // silently ignores the push.
                ArrayNode tourWall = (ArrayNode) Constants.objectMapper.readTree(tourWallString);
                Vector<Message> values = null;
                try {
                    DownloadWallTour downloadWallTour = new DownloadWallTour();
                    values = downloadWallTour.refreshAdapterWall(tourWall);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A wall that could not be converted leaves the shown list as it is.
                if (values == null) return;
                messages = values;
                ((TourDetail) getActivity()).updateMessages(messages);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A new adapter over the new list replaces the old adapter, rather than
                        // the old adapter being updated in place.
                        chat.setAdapter(new ChatArrayAdapter(GroupChatFragment.this.getContext(), messages));
                    }
                });
            } catch (Exception e) {
            }
        }
    };

    /**
     * When called before onCreateView, this list is used and the messages stored in the arguments
     * are ignored.
     */
    public void setArgs(Vector<Message> args) {
        messages = args;
    }
}
