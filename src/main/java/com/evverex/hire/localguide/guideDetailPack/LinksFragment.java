/*
 * Lists the nodes passed in through LinksArrayAdapter and offers a button that opens a chat with
 * the given user. newInstance stores the nodes as a JSON string with the user and category ids.
 * onCreateView parses them each time the view is built and adds every node to the adapter. A parse
 * failure returns the layout with no list or button wiring. The chat is skipped with a toast when
 * the logged-in user's userList marks that user with 1.
 */
package com.evverex.hire.localguide.guideDetailPack;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.BaseActivity;
import com.evverex.hire.localguide.Chat;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.MyLogcat;
import com.evverex.hire.localguide.library.SqliteStorage;

public class LinksFragment extends Fragment {
    private static final String TAG = "ScheduleFragment";
    public static final int linksFragment = 33;
    private ArrayNode links;
    private SqliteStorage.UserInfo user;
    private String idCategory;

    public static LinksFragment newInstance(ArrayNode links, String userId, String idCategory) {
        LinksFragment f = new LinksFragment();
        Bundle args = new Bundle();
        try {
            args.putString("links", Constants.objectMapper.writeValueAsString(links));
            args.putString("userId", userId);
            args.putString("idCategory", idCategory);
        } catch (Exception ex) {

        }
        f.setArguments(args);
        return f;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.links_tour_detail, container, false);
        Bundle arg = getArguments();
        try {
            // Every element of links must be a JSON object, because each one is cast to ObjectNode
            // below.
            links = (ArrayNode) Constants.objectMapper.readTree(arg.getString("links"));
            idCategory = arg.getString("idCategory");
            user = SqliteStorage.getInstance().getUserInfo(arg.getString("userId"));
        } catch (Exception ex) {
            MyLogcat.e(TAG, ex.getMessage(), ex);
            return rootView;
        }
        ListView listView = rootView.findViewById(R.id.listview);
        // The host activity must be a BaseActivity, since the adapter starts activities on it.
        LinksArrayAdapter linksArrayAdapter = new LinksArrayAdapter((BaseActivity) getActivity());

        for (int i = 0; i < links.size(); i++) {
            ObjectNode node = (ObjectNode) links.get(i);
            linksArrayAdapter.add(node);

        }
        listView.setAdapter(linksArrayAdapter);

        listView.setOnItemClickListener(linksArrayAdapter);

        Button button = rootView.findViewById(R.id.guideSendMessage);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // userList is read from the login info and looked up by this user's id. A value of
                // exactly 1 blocks the chat, and a missing list or entry allows it.
                JsonNode userList = LoginManager.getInstance().getInfoLogin().get("userList");
                if (userList != null && userList.path(user.userid).asInt(0) == 1) {
                    Toast.makeText(getContext(), getString(R.string.userBlocked), Toast.LENGTH_SHORT).show();
                    return;

                }
                Intent intent = new Intent(getContext(), Chat.class);
                intent.putExtra("senderId", user.userid);
                intent.putExtra("idCategory", idCategory);
                // Started from the fragment, so request code 123 is delivered to this fragment's
                // result handler.
                startActivityForResult(intent, 123);
            }
        });

        return rootView;

    }

}
