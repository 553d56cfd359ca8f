/*
 * Runs the same category search-and-store as PoiProducer, but as an IntentService. The service
 * handles each queued intent on its own worker thread, one at a time, and stops when the queue is
 * empty. addWork packs the center and range into an intent and starts the service. onHandleIntent
 * unpacks them, and handleActionWork searches, stores every found category with its providers in
 * SqliteStorage, then sends a local POIREADY broadcast.
 */
package com.evverex.hire.localguide.home;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.model.LatLng;
import com.evverex.hire.localguide.businessLogic.SearchCategoriesManager;
import com.evverex.hire.localguide.businessLogic.SearchCategoriesManager.OnCategoryFound;
import com.evverex.hire.localguide.businessLogic.SearchCategoriesManager.SearchType;
import com.evverex.hire.localguide.library.SqliteStorage;

public class PoiProducerService extends IntentService {
	private static final String ACTION_WORK = "work";

	private static final String LATITUDE = "latitude";
	private static final String LONGITUDE = "longitude";
	private static final String RANGE = "range";
	
	/**
	 * Action of the local broadcast sent after each job. It carries no extras, so receivers learn
	 * only that a job ended, not which area it covered.
	 */
	public static final String POIREADY = "poiReady";

	public PoiProducerService() {
		super("PoiProducerService");
	}

	public static void addWork(Context context, double latitude,
			double longitude, double range) {
		Intent intent = new Intent(context, PoiProducerService.class);
		intent.setAction(ACTION_WORK);
		intent.putExtra(LATITUDE, latitude);
		intent.putExtra(LONGITUDE, longitude);
		intent.putExtra(RANGE, range);
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_WORK.equals(action)) {
				// Missing extras read as 0; addWork always sets all three.
				final double latitude = intent.getDoubleExtra(LATITUDE, 0);
				final double longitude = intent.getDoubleExtra(LONGITUDE, 0);
				final double range = intent.getDoubleExtra(RANGE, 0);
				handleActionWork(latitude, longitude, range);
			}
		}
	}

	/**
	 * Handle action Work in the provided background thread with the provided
	 * parameters.
	 */
	private void handleActionWork(final double latitude,
			final double longitude, final double range) {
		OnCategoryFound categoryFound = new OnCategoryFound() {

			@Override
			public void categoryFound(ObjectNode infoCategory, ObjectNode checkin, ObjectNode tour) {
				String guid = infoCategory.get("id").asText();
				SqliteStorage.getInstance().insertPoi(infoCategory);

				SqliteStorage.getInstance().insertPoiProviders(guid, checkin,
						tour);
			}
		};

		// The range is truncated to an int, as in PoiProducer. The broadcast goes out once
		// searchCategory returns, and only to receivers registered with LocalBroadcastManager in
		// this process.
		SearchCategoriesManager.searchCategory(new LatLng(latitude, longitude),
				(int) range, categoryFound, null, SearchType.categories);
		
		Intent intent = new Intent(POIREADY);

		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
