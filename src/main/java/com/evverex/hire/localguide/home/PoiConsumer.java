/*
 * Runs a background thread per instance that drains a queue of DataToWork jobs passed in through
 * addWork. For each job it loads from SqliteStorage the POIs whose guid is not yet in addedGuid
 * and skips any whose off or on category icon is missing from disk. It passes each remaining POI,
 * with its provider count, to the job's AddPoi callback, records the guid, and finally runs the
 * job's end Runnable. Because addedGuid lasts for the whole instance, each POI is delivered at
 * most once per instance across all jobs. resetSingleThon drops the instance, so the next
 * getInstance starts a fresh thread with an empty set.
 */
package com.evverex.hire.localguide.home;

import com.google.android.gms.maps.model.LatLng;
import com.evverex.hire.localguide.businessLogic.CategoryModel;
import com.evverex.hire.localguide.library.MyLogcat;
import com.evverex.hire.localguide.library.SqliteStorage;
import com.evverex.hire.localguide.library.SqliteStorage.PoiInfo;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class PoiConsumer {
	private static final String TAG = "PoiConsumer";

	private boolean stoped = false;
	private Vector<DataToWork> dataToWorks = new Vector<PoiConsumer.DataToWork>();
	private final Object lock = new Object();
	/**
	 * Used as a set of the guids already passed to an AddPoi callback. Only the worker thread
	 * writes to it.
	 */
	private Hashtable<String, Boolean> addedGuid = new Hashtable<String, Boolean>();
	private static PoiConsumer instance;

	public static class DataToWork {
		LatLng latLng;
		double range;
		private final AddPoi addPoi;
		Runnable end;

		public DataToWork(LatLng latLng, double range, AddPoi addPoi,
				Runnable end) {
			super();
			this.latLng = latLng;
			this.range = range;
			this.addPoi = addPoi;
			this.end = end;
		}
	}

	private final Thread thread = new Thread(new Runnable() {

		@Override
		public void run() {
			// The lock is held only while waiting, so addWork and stop never block while a job runs.
			while (stoped == false) {
				synchronized (lock) {
					// sono fermo in attesa
					while (dataToWorks.size() == 0 && stoped == false) {
						try {
							lock.wait();
						} catch (InterruptedException e) {
						}
					}

					if (stoped) {
						return;
					}
				}

				while (dataToWorks.size() > 0) {
					DataToWork dataToWork = dataToWorks.remove(0);
					executeWork(dataToWork);
				}
			}
		}
	});

	/**
	 * Each construction starts a new worker thread that lasts until stop is called on that
	 * instance.
	 */
	public PoiConsumer() {
		thread.start();
	}

	public static PoiConsumer getInstance() {
		if (instance == null) {
			instance = new PoiConsumer();
		}

		return instance;
	}

	/**
	 * Clearing the reference does not end the old instance's thread; only stop does that.
	 */
	public static void resetSingleThon() {
		instance = null;
	}

	private void executeWork(DataToWork dataToWork) {

		long start = System.currentTimeMillis();

		// Example: with guids a and b recorded, the clause is " where guid NOT IN (  ? ,  ? ,
		// '-1' ) " with args {a, b}. With no guids recorded it is NOT IN ( '-1' ) and args is
		// empty. The literal '-1' follows the last comma and keeps the list non-empty.
		StringBuilder where = new StringBuilder();
		where.append(" where guid NOT IN ( ");

		// At most 999 guids are bound, SQLite's smallest limit on variables; the rest are skipped
		// by the repeat check below.
		String[] args = new String[Math.min(addedGuid.size(), 999)];
		Enumeration<String> en = addedGuid.keys();
		int j = 0;
		while (en.hasMoreElements() && j < args.length) {
			where.append(" ? , ");
			args[j] = en.nextElement();
			j += 1;
		}

		where.append(" '-1' ) ");

		Vector<PoiInfo> allPoi = SqliteStorage.getInstance().getAllPoi(where.toString(), args);

		long finish = System.currentTimeMillis();
		MyLogcat.d(PoiConsumer.TAG, "Tempo query " + (finish - start));

		for (int i = 0; i < allPoi.size(); ++i) {
			PoiInfo currentPoi = allPoi.get(i);

			if (addedGuid.containsKey(currentPoi.guid)) {
				continue;
			}

			String pathOff = CategoryModel.getImageForType(currentPoi.type, false);
			String pathOn = CategoryModel.getImageForType(currentPoi.type, true);

			boolean pathOffExist = new File(pathOff).exists();
			boolean pathOnExist = new File(pathOn).exists();

			// A skipped POI is not recorded in addedGuid, so every later job offers it again until
			// both icons exist.
			if (pathOffExist == false || pathOnExist == false) {
				// l'immagine del poi non esiste
				// non posso aggiungere la categoria
				continue;
			}

			LatLng currentLocation = new LatLng(
					currentPoi.lat, currentPoi.lon);

			int countProvider = SqliteStorage.getInstance().countProvidersForPoi(currentPoi.guid);

			dataToWork.addPoi.addPoi(currentLocation, currentPoi.guid, countProvider);
			addedGuid.put(currentPoi.guid, Boolean.valueOf(true));
		}
		
		finish = System.currentTimeMillis();
		MyLogcat.d(PoiConsumer.TAG, "Tempo query + for " + (finish - start));

		// Runs on the worker thread, after every AddPoi call for this job.
		dataToWork.end.run();
	}

	public void addWork(DataToWork dataToWork) {
		synchronized (lock) {
			dataToWorks.add(dataToWork);
			lock.notifyAll();
		}
	}

	public void stop() {
		synchronized (lock) {
			stoped = true;
			lock.notifyAll();
		}
	}

	/**
	 * Called on the worker thread, once for each newly delivered POI.
	 */
	public static interface AddPoi {
		public void addPoi(LatLng latLng, String guid, int countInstance);
	}
}
