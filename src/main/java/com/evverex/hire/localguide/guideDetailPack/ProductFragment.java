/*
 * Shows a guide's product or article content in a web view and lets the user open a chat with that
 * guide. newInstance packs the user id, category id and two optional JSON arrays into the fragment
 * arguments as strings. onCreateView reads them back, loads the user from SqliteStorage, and wires
 * the message button to either a blocked-user toast or the Chat activity. It then hands the parsed
 * arrays to TourDetailtProductWebViewClient and loads a bundled HTML page. If the user lookup or
 * the JSON parsing fails, the inflated layout is returned with nothing wired.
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
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.evverex.hire.localguide.BaseActivity;
import com.evverex.hire.localguide.Chat;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.MyLogcat;
import com.evverex.hire.localguide.library.SqliteStorage;

public class ProductFragment extends Fragment {
	private static final String TAG = "ProductFragment";
	public static final int productFragment = 283;
	public static final int articlesFragment = 284;
	
	private SqliteStorage.UserInfo user;
	
	private ArrayNode advertising;
	private ArrayNode blogData;

	/**
	 * Bundles cannot hold JsonNode, so the arrays travel as JSON text and are parsed again in
	 * onCreateView. A null array leaves its key out. A serialization exception is swallowed, so
	 * any key after the failing one is simply absent.
	 */
	public static ProductFragment newInstance(ArrayNode advertising, ArrayNode blogData, String userId, String idCategory) {
		ProductFragment fragment = new ProductFragment();
		Bundle args = new Bundle();
		try {
			args.putString("userId", userId);
			args.putString("idCategory", idCategory);
			if (advertising!=null)
				args.putString("advertising", Constants.objectMapper.writeValueAsString(advertising));
			if (blogData!=null)
				args.putString("blogData", Constants.objectMapper.writeValueAsString(blogData));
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
		final Bundle arg = getArguments();
		// Bundle.getBoolean returns false for a missing key, and newInstance stores no "tourist"
		// entry, so this picks tour.html unless the arguments carry that key from elsewhere.
		boolean tourist = arg.getBoolean("tourist");
		final String idCategory = arg.getString("idCategory");
		
		// Returning early here leaves the button without a listener and the web view without a
		// client or page.
		try{
			user = SqliteStorage.getInstance().getUserInfo(arg.getString("userId"));
		}catch(Exception e){
			MyLogcat.e(TAG, e.getMessage(), e);
			return rootView;
		}
			
		try {
			// The containsKey checks mirror the null checks in newInstance, so an array that was
			// never passed stays a null field.
			if (arg.containsKey("advertising"))
				advertising = (ArrayNode) Constants.objectMapper.readTree(arg.getString("advertising"));
			if (arg.containsKey("blogData"))
				blogData = (ArrayNode) Constants.objectMapper.readTree(arg.getString("blogData"));
		} catch (Exception e) {
			MyLogcat.e(TAG, e.getMessage(), e);
			return rootView;
		}
		Button sendMessage = rootView.findViewById(R.id.guideSendMessage);
		sendMessage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				JsonNode userList = LoginManager.getInstance().getInfoLogin().get("userList");
				// path gives a missing node for an unknown id and asInt(0) turns that into 0, so
				// only an explicit 1 blocks. For example, {"42":1} blocks user 42, while {"42":0}
				// or no entry opens Chat.
				if (userList != null && userList.path(user.userid).asInt(0) == 1) {
					Toast.makeText(getContext(), getString(R.string.userBlocked), Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(getContext(), Chat.class);
					intent.putExtra("senderId", user.userid);
					intent.putExtra("idCategory", idCategory);
					startActivityForResult(intent, 123);
				}
			}
		});

		WebView webview = rootView.findViewById(R.id.webview);
		// The mode handed to the client is 2 when blog data is present and 1 otherwise. The
		// advertising array is passed either way.
		int setview = 1;
		if (blogData!=null)
			setview = 2;
		TourDetailtProductWebViewClient tourDetailtWebViewClient = new TourDetailtProductWebViewClient((BaseActivity) getActivity(), setview, advertising, blogData);
		webview.setWebViewClient(tourDetailtWebViewClient);
		webview.getSettings().setJavaScriptEnabled(true);
		if (tourist)
			webview.loadUrl("file:///android_asset/tour/tourist.html");
		else
			webview.loadUrl("file:///android_asset/tour/tour.html");

		return rootView;
	}
	

}
