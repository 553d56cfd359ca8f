/*
 * Deprecated background worker that takes (latLng, range) jobs from addWork. For each job it runs
 * a category search around the point and stores every category found, with its check-in and tour
 * providers, in SqliteStorage. Each found category is also forwarded to the listener set through
 * setOnPoiFound, and onAfterWork runs after each job, both on the worker thread. The daemon thread
 * runs at minimum priority and holds the lock for a whole drain. As a result, addWork and stop
 * block until the queue is empty and the thread waits again.
 */
package com.evverex.hire.localguide.home;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.model.LatLng;
import com.evverex.hire.localguide.businessLogic.SearchCategoriesManager;
import com.evverex.hire.localguide.businessLogic.SearchCategoriesManager.OnCategoryFound;
import com.evverex.hire.localguide.businessLogic.SearchCategoriesManager.SearchType;
import com.evverex.hire.localguide.library.SqliteStorage;

import java.util.ArrayList;

@Deprecated
public class PoiProducer {
	private static PoiProducer instance;
	private boolean stoped = false;
	private ArrayList<DataToWork> dataToWorks = new ArrayList<DataToWork>();

	private OnCategoryFound onCategoryFound;
	private final Object lock = new Object();

	public static class DataToWork {
		LatLng latLng;
		double range;

		public DataToWork(LatLng latLng, double range) {
			super();
			this.latLng = latLng;
			this.range = range;
		}
	}

	private Runnable onAfterWork;

	private final Thread thread = new Thread(new Runnable() {

		@Override
		public void run() {
			synchronized (lock) {
				while (stoped == false) {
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

					while (dataToWorks.size() > 0) {
						DataToWork dataToWork = dataToWorks.remove(0);
						executeWork(dataToWork);

						if (onAfterWork != null) {
							onAfterWork.run();
						}
					}
				}
			}
		}
	});

	public PoiProducer() {
		thread.setDaemon(true);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	public static PoiProducer getInstance() {
		if (instance == null) {
			instance = new PoiProducer();
		}

		return instance;
	}

	/**
	 * The range is truncated to an int, so 1500.9 becomes 1500. Each category is stored before the
	 * listener is called, so the listener can read the new rows.
	 */
	private void executeWork(DataToWork dataToWork) {
		OnCategoryFound categoryFound = new OnCategoryFound() {

			@Override
			public void categoryFound(ObjectNode infoCategory, ObjectNode checkin, ObjectNode tour) {
				// Every found category must carry an "id" field; Jackson's get returns null for a
				// missing field, and asText on that null then throws.
				String guid = infoCategory.get("id").asText();
				SqliteStorage.getInstance().insertPoi(infoCategory);

				SqliteStorage.getInstance().insertPoiProviders(guid, checkin,
						tour);

				if (onCategoryFound != null) {
					onCategoryFound.categoryFound(infoCategory, checkin, tour);
				}
			}
		};

		SearchCategoriesManager.searchCategory(dataToWork.latLng,
				(int) dataToWork.range, categoryFound, null, SearchType.categories);
	}

	public void addWork(DataToWork dataToWork) {
		synchronized (lock) {
			dataToWorks.add(dataToWork);
			lock.notifyAll();
		}
	}

	public void setOnPoiFound(OnCategoryFound onPoiFound) {
		this.onCategoryFound = onPoiFound;
	}

	public void setOnAfterWork(Runnable onAfterWork) {
		this.onAfterWork = onAfterWork;
	}

	public void stop() {
		synchronized (lock) {
			stoped = true;
			lock.notifyAll();
		}
	}
}
