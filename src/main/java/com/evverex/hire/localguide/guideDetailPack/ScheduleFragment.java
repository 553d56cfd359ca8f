/*
 * Shows a provider's schedule in a web view and lets the user message the provider. newInstance
 * serializes the provider detail and stores it with the user id and a tourist flag. onCreateView
 * parses the detail, loads the user, and builds a TourDetailtScheduleWebViewClient from both. The
 * tourist flag chooses between two bundled pages. The message button either shows a blocked toast
 * or starts Chat with the provider's id as the category.
 */
package com.evverex.hire.localguide.guideDetailPack;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.BaseActivity;
import com.evverex.hire.localguide.Chat;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.MyLogcat;
import com.evverex.hire.localguide.library.SqliteStorage;

public class ScheduleFragment extends Fragment {
	private static final String TAG = "ScheduleFragment";
	public static final int scheduleFragment = 513;
	
	private SqliteStorage.UserInfo user;
	private ObjectNode providerDetail;

	/**
	 * The detail is stored as JSON text. An exception here is swallowed, leaving the keys after
	 * the failure out of the arguments.
	 */
	public static ScheduleFragment newInstance(String userId, ObjectNode providerDetail, boolean tourist) {
		ScheduleFragment fragment = new ScheduleFragment();
		Bundle args = new Bundle();
		try {
			args.putString("userId", userId);
			args.putString("providerDetail", Constants.objectMapper.writeValueAsString(providerDetail));
			args.putBoolean("tourist", tourist);
		} catch (Exception e) {
		}
		fragment.setArguments(args);
		return fragment;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.schedule_tour_detail, container, false);
		Bundle arg = getArguments();
		boolean tourist = arg.getBoolean("tourist");
		// idSchedule is never changed in this method, so the client always receives 0.
		int idSchedule = 0;
		// Parsing and user lookup share one try block. If either fails, including when the stored
		// text is not a JSON object and the cast fails, the bare layout is returned with no web
		// client or button listener.
		try {
			providerDetail = (ObjectNode) Constants.objectMapper.readTree(arg.getString("providerDetail"));
			user = SqliteStorage.getInstance().getUserInfo(arg.getString("userId"));
		} catch (Exception e) {
			MyLogcat.e(TAG, e.getMessage(), e);
			return rootView;
		}
		WebView webview = rootView.findViewById(R.id.webview);
		
		TourDetailtScheduleWebViewClient tourDetailtWebViewClient = new TourDetailtScheduleWebViewClient((BaseActivity) getActivity(), tourist, user.json, providerDetail, idSchedule);
		webview.setWebViewClient(tourDetailtWebViewClient);
		webview.getSettings().setJavaScriptEnabled(true);
		if (tourist)
			webview.loadUrl("file:///android_asset/tour/tourist.html");
		else
			webview.loadUrl("file:///android_asset/tour/tour.html");

		Button sendMessage = (Button) rootView
				.findViewById(R.id.guideSendMessage);
		sendMessage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				JsonNode userList = LoginManager.getInstance().getInfoLogin().get("userList");
				// Only a userList entry equal to 1 for this user's id blocks the chat. A missing
				// entry reads as 0.
				if (userList != null && userList.path(user.userid).asInt(0) == 1) {
					Toast.makeText(getContext(), getString(R.string.userBlocked), Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(getContext(), Chat.class);
					intent.putExtra("senderId", user.userid);
					// asText(null) yields null when the detail has no "id" field, so Chat then
					// receives a null idCategory extra.
					intent.putExtra("idCategory", providerDetail.path("id").asText(null));
					startActivityForResult(intent, 123);
				}
			}
		});

		return rootView;
	}

}
