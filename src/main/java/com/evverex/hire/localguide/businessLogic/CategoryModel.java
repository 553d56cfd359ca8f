/*
 * Holds per-category settings parsed from a JSON array and keeps them in a static map keyed by
 * category id. The array comes from the copy saved in shared preferences. It falls back to the
 * bundled raw resource when nothing is saved or the saved text does not parse as an array.
 * downloadCategoryModels refreshes that saved copy from the server, rebuilds the map and unpacks
 * the bundled icons into a new folder. With updateFromNetwork set, it also downloads each
 * category's three icons whose MD5 differs from the model. Every lookup method rebuilds the map
 * before reading it, so each reflects the latest saved JSON.
 */
package com.evverex.hire.localguide.businessLogic;

import android.support.annotation.NonNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.MyApplication;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.Library;
import com.evverex.hire.localguide.library.MyLogcat;
import com.evverex.hire.localguide.library.SharePreferencesManager;
import com.evverex.hire.localguide.library.ZipUtility;
import com.evverex.hire.localguide.rapi.Rapi;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class CategoryModel {
	private static final String TAG = "CategoryModel";
	
	/**
	 * Replaced by a fresh map on each loadCategoryModels call and set to null by resetCategories.
	 * Entries sharing an id overwrite each other, so the last one in the array wins.
	 */
	private static Hashtable<String, CategoryModel> categoryModels;
	/**
	 * Icon URLs are paths relative to the serverUrl string resource; downloadCategoryModels joins
	 * them to it with a slash.
	 */
	private String id, iconUrl, iconOnUrl, iconOffUrl, photoUrl;
	/**
	 * Expected MD5 of each icon, compared with the hash of the local file to decide whether to
	 * download it again.
	 */
	private String iconMd5, iconOnMd5, iconOffMd5;
	/**
	 * Per-language objects keyed by language code; getCategoryLabel reads the title under "en".
	 */
	private ObjectNode translations;
	public String providerDetailMode;
	public JsonNode providerActivities;
	public String openMode;
	public boolean isPrivate, autofillImages, hideTour, botIdentifier, disableCheckins;
	
	/**
	 * Returns null when no category has this id.
	 */
	public static CategoryModel getCategoryModelForType(String type) {
		loadCategoryModels();
		return categoryModels.get(type);
	}
	
	/**
	 * With on set, the path gets the suffix "on", matching the file the second download task
	 * writes; for example type "food" with on true gives <filesDir>/categoryModels/foodon.
	 */
	public static String getImageForType(String type, boolean on) {
		String path = MyApplication.getAppContext().getFilesDir().getAbsolutePath() + "/categoryModels/" + type;
		if (on) path += "on";
		return path;
	}
	
	/**
	 * Path of the default icon, the same file the first download task writes.
	 */
	public static String getImageForType(String type) {
		return MyApplication.getAppContext().getFilesDir().getAbsolutePath() + "/categoryModels/" + type;
	}
	
	private static void loadCategoryModels() {
		ArrayNode categoryModelsJson = null;
		String categoryModelsRaw = SharePreferencesManager.getMe().getGenericString("categoryModels");
		if (categoryModelsRaw == null) {
			categoryModelsJson = (ArrayNode) Library.getJsonFromRaw(R.raw.category_models);			
		} else {
			try {
				categoryModelsJson = (ArrayNode) Constants.objectMapper.readTree(categoryModelsRaw);
			} catch (Exception e) {
				MyLogcat.e(TAG, e.getMessage(), e);
			}
		}
		// Covers a parse failure and also saved text that parses to something other than an array,
		// since the failed cast throws and is caught above, leaving the array null.
		if (categoryModelsJson == null) {
			categoryModelsJson = (ArrayNode) Library.getJsonFromRaw(R.raw.category_models);
		}

		categoryModels = new Hashtable<String, CategoryModel>();
		// Each entry is parsed in its own try, so an entry lacking id, poi or any of the six poi
		// fields throws and is skipped without stopping the others.
		for (int i=0; i<categoryModelsJson.size(); i++) {
			try {
				JsonNode categoryModelJson = categoryModelsJson.get(i);
				CategoryModel categoryModel = new CategoryModel();
				categoryModel.id = categoryModelJson.get("id").asText();
				// Optional fields are read through path, so a missing one gives false or an empty
				// string instead of throwing.
				categoryModel.hideTour = categoryModelJson.path("providerDetailHideTour").asBoolean();
				categoryModel.isPrivate = categoryModelJson.path("isPrivate").asBoolean();
				categoryModel.autofillImages = categoryModelJson.path("autofillImages").asBoolean();
				categoryModel.providerDetailMode = categoryModelJson.path("providerDetailMode").asText();
				// True when the field is present and not JSON null, whatever its value.
				categoryModel.botIdentifier = categoryModelJson.path("botIdentifier").asText(null)!=null;
				categoryModel.openMode = categoryModelJson.path("openMode").asText();
				categoryModel.photoUrl = categoryModelJson.path("photoUrl").asText();
				categoryModel.iconUrl = categoryModelJson.get("poi").get("iconUrl").asText();
				categoryModel.iconOnUrl = categoryModelJson.get("poi").get("iconOnUrl").asText();
				categoryModel.iconOffUrl = categoryModelJson.get("poi").get("iconOffUrl").asText();
				categoryModel.iconMd5 = categoryModelJson.get("poi").get("iconMd5").asText();
				categoryModel.iconOnMd5 = categoryModelJson.get("poi").get("iconOnMd5").asText();
				categoryModel.iconOffMd5 = categoryModelJson.get("poi").get("iconOffMd5").asText();
				categoryModel.translations = (ObjectNode) categoryModelJson.get("translations");
				categoryModel.providerActivities = categoryModelJson.path("providerActivities");
				// Only the number 1 counts as disabled; a missing field reads as 0.
				categoryModel.disableCheckins = categoryModelJson.path("disableCheckins").asInt(0)==1;
				categoryModels.put(categoryModel.id, categoryModel);
			} catch (Exception e) {}
		}		
	}
	
	/**
	 * Blocks the calling thread until every icon download ends. With updateFromNetwork false it
	 * fetches the models only when none are saved and downloads no icons.
	 */
	public static void downloadCategoryModels(boolean updateFromNetwork) {
		// Download category models.
		String storedModels = SharePreferencesManager.getMe().getGenericString("categoryModels");
		// A failed fetch leaves the previously saved JSON in place, because the exception is
		// swallowed before the save.
		if (storedModels == null || updateFromNetwork) {
			try {
				JsonNode categoryModels = Rapi.getCategoryModels();
				String categoryModelsString = Constants.objectMapper.writeValueAsString(categoryModels);
				SharePreferencesManager.getMe().setGenericString("categoryModels", categoryModelsString);
			} catch (Exception e) {}
		}
		
		// Rebuilds the map from what was just saved, or from the bundled resource.
		loadCategoryModels();
		
		if (CategoryModel.categoryModels == null) return;
		
		final File dirFile = new File(MyApplication.getAppContext().getFilesDir().getAbsolutePath()+"/categoryModels/");
		// mkdirs returns true only when it creates the folder, so newDir is false once the folder
		// exists.
		boolean newDir = dirFile.mkdirs();
		
		// Make sure the default icons are there.
		try {
			// Bundled icons are unpacked only into a new folder, so they never replace downloaded
			// icons; those files exist before any download and the MD5 check below can skip
			// unchanged icons.
			if (newDir) ZipUtility.unzipFile(R.raw.category_models_icons, dirFile);
		} catch (IOException e) {
			MyLogcat.e(TAG, e.getMessage(), e);
		}

		if (updateFromNetwork) {
			// Run the downloads in a thread pool.
			ExecutorService executor = Executors.newFixedThreadPool(20);
			// Three tasks per category, for the default, on and off icons; with 10 categories that
			// is 30 tasks sharing 20 threads.
			Enumeration<CategoryModel> elements = CategoryModel.categoryModels.elements();
			while (elements.hasMoreElements()) {
				final CategoryModel element = elements.nextElement();
				executor.submit(new Runnable() {
					@Override
					public void run() {
						String iconUrl = MyApplication.getAppContext().getString(R.string.serverUrl) + "/" + element.iconUrl;
						String md5 = Library.md5File(new File(dirFile.getAbsolutePath(), element.id));
						// A null hash or one that differs from iconMd5 leads to a download over
						// the local file.
						if (md5 == null || !md5.equals(element.iconMd5))
							Rapi.downloadImage(iconUrl, dirFile.getAbsolutePath() + "/" + element.id);
					}
				});
				executor.submit(new Runnable() {
					@Override
					public void run() {
						String iconOnUrl = MyApplication.getAppContext().getString(R.string.serverUrl) + "/" + element.iconOnUrl;
						String md5 = Library.md5File(new File(dirFile.getAbsolutePath(), element.id + "on"));
						if (md5 == null || !md5.equals(element.iconOnMd5))
							Rapi.downloadImage(iconOnUrl, dirFile.getAbsolutePath() + "/" + element.id + "on");
					}
				});
				executor.submit(new Runnable() {
					@Override
					public void run() {
						String iconOffUrl = MyApplication.getAppContext().getString(R.string.serverUrl) + "/" + element.iconOffUrl;
						String md5 = Library.md5File(new File(dirFile.getAbsolutePath(), element.id + "off"));
						if (md5 == null || !md5.equals(element.iconOffMd5))
							Rapi.downloadImage(iconOffUrl, dirFile.getAbsolutePath() + "/" + element.id + "off");
					}
				});
			}
			// shutdown lets queued tasks still run; awaitTermination then waits up to a day, and
			// an interrupt ends only the wait, not the downloads.
			executor.shutdown();
			try {
				executor.awaitTermination(1, TimeUnit.DAYS);
			} catch (InterruptedException e) {}
		}
	}
	
	@NonNull
	public static String[] getCategoryArray() {
		loadCategoryModels();
		String result[];
		if (categoryModels == null) {
			// The fallback array holds one empty string rather than being empty.
			result = new String[] {""};
		} else {
			result = new String[categoryModels.size()];
			int i = 0;
			Enumeration<CategoryModel> elements = categoryModels.elements();
			while (elements.hasMoreElements()) {
				CategoryModel element = elements.nextElement();
				result[i] = element.id;
				i++;
			}
		}
		return result;
	}
	
	@NonNull
	public static String getCategoryLabel(String id) {
		loadCategoryModels();
		if (categoryModels == null) {
			return "";
		} else 
			try {
				CategoryModel category = categoryModels.get(id);
				return category.translations.get("en").get("title").asText();
			} catch (Exception e) {return id;}
	}
	
	/**
	 * An unknown id leaves category null, the access throws and is caught, so the result is false.
	 */
	public static boolean isCategoryPrivate(String id) {
		loadCategoryModels();
		if (categoryModels == null) {
			return false;
		} else 
			try {
				CategoryModel category = categoryModels.get(id);
				return category.isPrivate;
			} catch (Exception e) {return false;}
	}
	
	/**
	 * Same lookup as isCategoryPrivate, giving false for an unknown id.
	 */
	public static boolean getAutoFillImages(String id) {
		loadCategoryModels();
		if (categoryModels == null) {
			return false;
		} else 
			try {
				CategoryModel category = categoryModels.get(id);
				return category.autofillImages;
			} catch (Exception e) {return false;}
	}
	
	/**
	 * The next lookup rebuilds the map from preferences.
	 */
	public static void resetCategories() {
		categoryModels = null;
	}
}
