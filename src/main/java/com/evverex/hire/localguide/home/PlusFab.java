/*
 * Shows a transparent, title-less dialog of creation actions for the point at the center of the
 * home map. The dialog is headed by the stored POI nearest to that point. Each action row either
 * opens another screen through startActivityForResult on the Home activity or hands off to
 * checkinInPoi. Login state and user level are read from LoginManager when a row is tapped, not
 * when the dialog is built. checkinInPoi refuses POIs that have an open mode and opens the
 * check-in or tour dialog directly when the user is not one of the POI's providers; otherwise it
 * first fetches the user's provider detail on a worker thread and opens the dialog on the UI
 * thread once that detail arrives.
 */
package com.evverex.hire.localguide.home;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;
import com.evverex.hire.localguide.AreYouTravelGuide;
import com.evverex.hire.localguide.MyServices;
import com.evverex.hire.localguide.NewPOICreation;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.arrayAdapters.IamHereButton;
import com.evverex.hire.localguide.arrayAdapters.TouristCheckin;
import com.evverex.hire.localguide.businessLogic.CategoryModel;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.businessLogic.SearchCategoriesManager;
import com.evverex.hire.localguide.library.Images;
import com.evverex.hire.localguide.library.SqliteStorage;
import com.evverex.hire.localguide.library.SqliteStorage.PoiInfo;
import com.evverex.hire.localguide.rapi.Rapi;
import com.evverex.hire.localguide.wall.PostMessage;

import org.json.JSONArray;

public class PlusFab {
	/**
	 * Builds a Dialog and its views, so it runs on the UI thread. Home's layout must hold a
	 * MapsFragment under R.id.fragmentWithMaps, because the cast result is used without a null
	 * check.
	 */
	public static void showPlusDialog(final Home homeActivity) {
		final MapsFragment mapsFragment = (MapsFragment) homeActivity
				.getSupportFragmentManager().findFragmentById(
						R.id.fragmentWithMaps);

		final LatLng center = mapsFragment.getCenterCoord();
		// With no known map center nothing is shown, since every action depends on that point.
		if (center == null) {
			return;
		}

		// Null when no POI is stored. The header then keeps the layout's defaults, and the
		// check-in and tour rows do nothing, because checkinInPoi ignores a null POI.
		final PoiInfo nearPoi = SqliteStorage.getInstance()
				.getNearSortedPoisFromLocation(center.latitude, center.longitude);
		final Dialog alertDialog = new Dialog(homeActivity);
		alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alertDialog.setContentView(R.layout.creator_dialog);

		// A ColorDrawable of color 0 is fully transparent, so only the layout's own shapes are
		// drawn.
		alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		alertDialog.setCanceledOnTouchOutside(true);

		if (nearPoi != null) {
			TextView titlePosition = (TextView) alertDialog
					.findViewById(R.id.titlePosition);
			String title = SearchCategoriesManager
					.getTitleForMyLanguage(nearPoi.json);
			titlePosition.setText(title);

			ImageView titleIcon = (ImageView) alertDialog
					.findViewById(R.id.titleIcon);
			// The icon is decoded at a requested size of 173 by 183 pixels. A null bitmap leaves
			// the layout's default image in place.
			Bitmap icon = Images.decodeSampledBitmapFromFile(
					CategoryModel.getImageForType(nearPoi.type),
					173, 183);
			if (icon != null) {
				titleIcon.setImageBitmap(icon);
			}
		}

		// Tapping the full-screen root layout cancels the dialog, matching the outside-touch
		// cancel set above.
		alertDialog.findViewById(R.id.mainLayout).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View view) {
						alertDialog.cancel();
					}
				});

		alertDialog.findViewById(R.id.wrap_message).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View view) {
						// When the user is logged out the tap does nothing and the dialog stays
						// open. The message is composed at the map center and is not tied to any
						// POI.
						if (LoginManager.getInstance().isLogged()) {
							new PostMessage().newMessage(homeActivity, null,
									center);
							alertDialog.dismiss();
						}
					}
				});

		alertDialog.findViewById(R.id.wrap_checkin).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View view) {
						// No login or level check is made here; checkinInPoi decides what to open.
						checkinInPoi(homeActivity, nearPoi, false);
						alertDialog.dismiss();
					}
				});

		alertDialog.findViewById(R.id.wrap_tour).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View view) {

						// The dialog is dismissed before the level test, so it is gone whichever
						// screen follows.
						alertDialog.dismiss();

						// Level 0 sends the user to AreYouTravelGuide under request code 987
						// instead of starting a tour. This row does not test isLogged first,
						// unlike the venue and product rows.
						if (LoginManager.getInstance().getUserLevelInt() == 0) {
							Intent intent = new Intent(homeActivity,
									AreYouTravelGuide.class);
							homeActivity.startActivityForResult(intent, 987);
							return;
						}

						checkinInPoi(homeActivity, nearPoi, true);
					}
				});

		alertDialog.findViewById(R.id.wrap_venue).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View view) {
						alertDialog.dismiss();

						if (LoginManager.getInstance().isLogged() == false) {
							return;
						}

						if (LoginManager.getInstance().getUserLevelInt() == 0) {
							Intent intent = new Intent(homeActivity,
									AreYouTravelGuide.class);
							homeActivity.startActivityForResult(intent, 987);
							return;
						}

						// The corners of the currently visible map area go to NewPOICreation as
						// four separate double extras under these keys, with request code 123.
						VisibleRegion visibleRegion = mapsFragment
								.getVisibleRegion();

						final LatLng topRight = visibleRegion.latLngBounds.northeast;
						final LatLng bottomLeft = visibleRegion.latLngBounds.southwest;

						final double topRightLatitude = topRight.latitude;
						final double topRightLongitude = topRight.longitude;
						final double bottomLeftLatitude = bottomLeft.latitude;
						final double bottomLeftLongitude = bottomLeft.longitude;

						Intent intent = new Intent(homeActivity,
								NewPOICreation.class);
						intent.putExtra("topRightLatitude", topRightLatitude);
						intent.putExtra("topRightLongitude", topRightLongitude);
						intent.putExtra("bottomLeftLatitude", bottomLeftLatitude);
						intent.putExtra("bottomLeftLongitude",
								bottomLeftLongitude);
						homeActivity.startActivityForResult(intent, 123);
					}
				});

		alertDialog.findViewById(R.id.wrap_product).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View view) {
						alertDialog.dismiss();
						
						if (LoginManager.getInstance().isLogged() == false) {
							return;
						}

						if (LoginManager.getInstance().getUserLevelInt() == 0) {
							Intent intent = new Intent(homeActivity,
									AreYouTravelGuide.class);
							homeActivity.startActivityForResult(intent, 987);
							return;
						}

						Intent intent = new Intent(homeActivity, MyServices.class);

						// These extras hold the map center, not the POI's coordinates. They are
						// sent only when a nearby POI exists; without one, MyServices receives no
						// position.
						if (nearPoi != null) {
							intent.putExtra("lat", center.latitude);
							intent.putExtra("lon", center.longitude);
						}

						homeActivity.startActivityForResult(intent, 123);
						
					}
				});

		alertDialog.show();
	}

	/**
	 * forceTour chooses the guide tour dialog (IamHereButton) over the tourist check-in dialog. A
	 * null POI makes the whole call a no-op.
	 */
	private static void checkinInPoi(final Home homeActivity,
			final PoiInfo nearPoi, final boolean forceTour) {
		if (nearPoi != null) {

			// path() yields a missing node whose asText is empty, so an absent openMode reads as
			// "".
			String openMode = nearPoi.json.path("openMode").asText();

			if (openMode.length() == 0) {
				try {
					// Any failure in the category lookup is swallowed, and openMode keeps its
					// empty value.
					CategoryModel cat = CategoryModel
							.getCategoryModelForType(nearPoi.type);
					// cat.openMode may be null, which is why the test below also checks for null.
					// For example, a POI with no openMode whose category openMode is null passes
					// neither test, so check-in proceeds.
					openMode = cat.openMode;
				} catch (Exception ex) {

				}
			}

			// Any non-empty open mode, from the POI or from its category, blocks both check-in and
			// tour with a toast.
			if (openMode != null && openMode.length() > 0) {
				Toast.makeText(homeActivity,
						R.string.YouCannotCheckin,
						Toast.LENGTH_SHORT).show();
			} else {

				ArrayNode providers = SqliteStorage.getInstance()
						.getProvidersForPoi(nearPoi.guid);
				boolean found = false;
				// Scans the whole provider list; found becomes true if any entry equals the logged
				// user's id.
				for (int i = 0; i < providers.size(); ++i) {
					String provider = providers.get(i).asText();
					if (provider.equals(LoginManager.getInstance()
							.getUserId()) == true) {
						found = true;
					}
				}

				// A user who is not a provider gets the dialog at once, with no provider detail.
				if (found == false) {
					if (forceTour) {
						new IamHereButton().iamHereGuide(homeActivity,
								nearPoi.json, null);
					} else {
						new TouristCheckin(homeActivity, nearPoi.json, null)
								.show();
					}
				} else {
					// The animation started here is stopped on the UI thread in both outcomes
					// below.
					homeActivity.startAnimation();

					// The server call runs on its own thread, and views are touched only inside
					// runOnUiThread.
					new Thread(new Runnable() {

						@Override
						public void run() {
							JSONArray userId = new JSONArray();
							userId.put(LoginManager.getInstance().getUserId());
							// The reply is keyed by user id, hence the lookup with the same id
							// below. A null reply is shown as a server error.
							final ObjectNode info = Rapi.userProviderDetail(
									userId, nearPoi.guid);

							if (info == null) {
								homeActivity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										homeActivity.stopAnimation();
										Toast.makeText(
												homeActivity,
												R.string.errorContactingServer,
												Toast.LENGTH_SHORT).show();
									}
								});
							} else {
								final JsonNode providerDetail = info
										.get(LoginManager.getInstance()
												.getUserId());
								homeActivity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										homeActivity.stopAnimation();

										// A missing or non-object entry falls back to the same
										// dialog without detail, so a provider still gets a
										// dialog.
										if (providerDetail == null
												|| providerDetail.isObject() == false) {
											if (forceTour) {
												new IamHereButton().iamHereGuide(
														homeActivity,
														nearPoi.json, null);
											} else {
												new TouristCheckin(homeActivity,
														nearPoi.json, null).show();
											}
										} else {
											if (forceTour) {
												new IamHereButton().iamHereGuide(
														homeActivity, nearPoi.json,
														(ObjectNode) providerDetail);
											} else {
												new TouristCheckin(homeActivity,
														nearPoi.json,
														(ObjectNode) providerDetail)
														.show();
											}
										}
									}
								});
							}
						}
					}).start();

				}
			}
		}
	}
}
