/*
 * Copies the logged-in user's providers from the server into local storage and counts them.
 * refreshMyProviders replaces the providers cache with the fetched id list. It then fetches each
 * provider's detail on a pool of 20 threads, saving each to SQLite under the current user id and
 * to a cache file, and waits for all of them. countMyProvidersFromCache reads back the size of the
 * saved id list.
 */
package com.evverex.hire.localguide.businessLogic;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.FileManager;
import com.evverex.hire.localguide.library.SqliteStorage;
import com.evverex.hire.localguide.rapi.Rapi;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class MyProvidersManager {
	private static final String TAG = "MyProvidersManager";
	
	/**
	 * Returns how many details were stored; gives 0 when not logged in or when the id list fetch
	 * returns null, which leaves the cache untouched.
	 */
	public static int refreshMyProviders() {
		if (!LoginManager.getInstance().isLogged()) return 0;
		ArrayNode myProviders = Rapi.myProviders();
		final int[] count = new int[] {0};
		if (myProviders != null) {
			FileManager.emptyDir("providers/");
			FileManager.writeJsonToFileInCache(myProviders, "providers/myProvidersId");
			ExecutorService threadPool = Executors.newFixedThreadPool(20);
			for (int providerIndex=0; providerIndex<myProviders.size(); providerIndex++) {
				final String providersId = myProviders.get(providerIndex).asText();
				threadPool.submit(new Runnable() {
					@Override
					public void run() {
						ObjectNode providerDetail = Rapi.detailProviders(providersId);
						if (providerDetail != null) {
							String categoryId = providerDetail.path("id").asText();
							// A detail without an id is neither stored nor counted.
							if (categoryId.length() == 0) return;
							int checkinType = providerDetail.path("checkinType").asInt();
							ObjectNode providersForSql = Constants.objectMapper.createObjectNode();
							providersForSql.set(LoginManager.getInstance().getUserId(), providerDetail);
							// checkinType 1 is passed as true; any other value, or a missing one,
							// as false.
							SqliteStorage.getInstance().insertProviders(categoryId, providersForSql, checkinType == 1);
							// Tasks run concurrently, so the counter needs a lock.
							synchronized (count) {
								count[0]++;
							}
							FileManager.writeJsonToFileInCache(providerDetail, "providers/myProvidersDetail"+providersId);
						}
					}
				});
			}
			threadPool.shutdown();
			try {
				threadPool.awaitTermination(1, TimeUnit.DAYS);
			} catch (InterruptedException e) {}
		}
		return count[0];
	}
	
	public static int countMyProvidersFromCache() {
		try {
			// A missing file, read failure or non-array content counts as zero providers.
			ArrayNode myProviders = (ArrayNode) FileManager.readJsonFromFileInCache("providers/myProvidersId");
			if (myProviders != null) return myProviders.size();
			else return 0;
		} catch (Exception e) {
			return 0;
		}
	}
}
