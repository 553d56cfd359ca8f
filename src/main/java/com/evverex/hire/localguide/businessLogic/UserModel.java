/*
 * Holds per-user-type models (photo URL, icon URL and MD5, translations, categories allowed to be
 * added) in a static table keyed by type id. The table is rebuilt from JSON saved in shared
 * preferences under "userModels", or from a bundled raw resource when nothing usable is saved.
 * downloadUserModels can refresh that JSON from the server, unpacks bundled icons into the app
 * files folder when the folder is first created, and downloads each icon whose local MD5 differs.
 * Every accessor rebuilds the table before reading it.
 */
package com.evverex.hire.localguide.businessLogic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.MyApplication;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.Images;
import com.evverex.hire.localguide.library.Library;
import com.evverex.hire.localguide.library.SharePreferencesManager;
import com.evverex.hire.localguide.library.ZipUtility;
import com.evverex.hire.localguide.rapi.Rapi;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UserModel {
    private String id;
    private String photoUrl;
    private String iconUrl;
    private String iconMd5;
    private String iconInternalPath; //Path where store the icon of this user
    private ObjectNode translations;
    private ArrayNode enabledToAddCategories;
    /**
     * Replaced as a whole by loadUserModels; resetModels only clears it, and the next accessor
     * rebuilds it.
     */
    private static Hashtable<String, UserModel> userModels;

    public static String getImageForType(String type) {
        // The same file recorded as iconInternalPath and written by icon downloads, named by the
        // type id; the doubled slash resolves like a single one.
        return MyApplication.getAppContext().getFilesDir().getAbsolutePath() + "/userModels//" + type;
    }



    public static String getLabelForTravelbot() {


        loadUserModels();

        String travelBot = MyApplication.getAppContext().getString(R.string.travelbotLabel);


        // An empty string resource falls back to the English title of model "4", which must exist
        // in the table or this line throws.
        if(travelBot.length()<=0){
            travelBot =  userModels.get("4").translations.get("en").get("title").asText();
        }

        return travelBot;
    }


    public static String getLabelForType(String type) {

        loadUserModels();

        // The type must be an id present in the table, with an English title, or this line throws.
        return userModels.get(type).translations.get("en").get("title").asText();
    }

    public static ArrayNode getEnabledToAddCategories(String type) {
        // When the flag is set, an empty new array is returned without loading the models.
        boolean hidePlusFab = MyApplication.getAppContext().getResources().getBoolean(R.bool.hidePlusFab);
        if (hidePlusFab) {
            return Constants.objectMapper.createArrayNode();
        }
        loadUserModels();


        // Null when the model's JSON has no "enabledToAddCategories" field.
        return userModels.get(type).enabledToAddCategories;
    }

    /**
     * Rebuilds the table on every call, not only the first. Callers then read the static field
     * outside this lock, so the new table is filled before it replaces the old one.
     */
    private static synchronized void loadUserModels() {


        ArrayNode UsersModelsJson = null;

        String storedModels = SharePreferencesManager.getMe().getGenericString("userModels");

        // Null means no models have been stored yet; a stored string that fails to parse as an
        // array is caught below and also falls back to the bundled resource.
        if (storedModels == null) {
            UsersModelsJson = (ArrayNode) Library.getJsonFromRaw(R.raw.user_models);
        } else {
            try {
                UsersModelsJson = (ArrayNode) Constants.objectMapper.readTree(storedModels);

            } catch (Exception e) {

            }
        }

        if (UsersModelsJson == null) {
            UsersModelsJson = (ArrayNode) Library.getJsonFromRaw(R.raw.user_models);
        }
        final File dirFile = new File(MyApplication.getAppContext().getFilesDir().getAbsolutePath() + "/userModels/");
        Hashtable<String, UserModel> models = new Hashtable<>();
        for (int i = 0; i < UsersModelsJson.size(); i++) {
            final JsonNode userModelJson = UsersModelsJson.get(i);
            final UserModel userModel = new UserModel();

            // Each entry needs "id", "photoUrl" and "poi" with "icon" and "iconMd5", or the
            // rebuild throws to the caller; an entry with a repeated id replaces the earlier one.
            userModel.id = userModelJson.get("id").asText();
            userModel.photoUrl = userModelJson.get("photoUrl").asText();
            userModel.iconUrl = userModelJson.get("poi").get("icon").asText();
            userModel.iconMd5 = userModelJson.get("poi").get("iconMd5").asText();
            userModel.translations = (ObjectNode) userModelJson.get("translations");
            userModel.enabledToAddCategories = (ArrayNode) userModelJson.get("enabledToAddCategories");
            userModel.iconInternalPath = new File(dirFile.getAbsolutePath(), userModel.id).getAbsolutePath();
            models.put(userModel.id, userModel);

        }
        // Assigned only after the new table is filled, so readers never see a partly built table.
        userModels = models;
    }

    public static void downloadUserModels(boolean userModelsFromNetwork) {
        String storedModels = SharePreferencesManager.getMe().getGenericString("userModels");
        // Fetches when nothing is stored or a network refresh is requested; any failure is ignored
        // and the previously stored string stays in use.
        if (storedModels == null || userModelsFromNetwork) {
            try {
                JsonNode UsersModelsJson = Rapi.getUsersModels();
                String usersModelString = Constants.objectMapper.writeValueAsString(UsersModelsJson);
                SharePreferencesManager.getMe().setGenericString("userModels", usersModelString);

            } catch (Exception e) {

            }
        }

        loadUserModels();
        if(userModels == null){
            return;
        }
        final File dirFile = new File(MyApplication.getAppContext().getFilesDir().getAbsolutePath() + "/userModels/");
        // mkdirs returns true only when it created the folder.
        boolean newDir = dirFile.mkdirs();
        try {
            // Bundled icons are unzipped into a new folder only, so every type has a local file
            // even before any download and a downloaded icon is never replaced.
            if (newDir) ZipUtility.unzipFile(R.raw.user_models_icon, dirFile);
        } catch (IOException e) {

        }


        // Icons are checked only on a network refresh; each model gets its own task on a pool of
        // 20 threads.
        if (userModelsFromNetwork) {
            Enumeration<UserModel> elementsUserModel = userModels.elements();
            ExecutorService networkExecutor = Executors.newFixedThreadPool(20);
            while (elementsUserModel.hasMoreElements()) {
                final UserModel element = elementsUserModel.nextElement();

                networkExecutor.submit(new Runnable() {
                    @Override
                    public void run() {

                        String iconUrl = MyApplication.getAppContext().getString(R.string.serverUrl) + "/" + element.iconUrl;
                        String localMd5 = Library.md5File(new File(dirFile.getAbsolutePath(), element.id));
                        // A missing local hash or a mismatch with the model's iconMd5 triggers a
                        // download to the icon's path.
                        if (localMd5 == null || !localMd5.equals(element.iconMd5)) {
                            Rapi.downloadImage(iconUrl, dirFile.getAbsolutePath() + "/" + element.id);
                        }

                    }
                });

            }
            // shutdown lets queued downloads finish but does not wait for them, so this method
            // returns before icons are updated.
            networkExecutor.shutdown();
        }


    }

    public static void resetModels() {
        userModels = null;
    }

    public static Bitmap getDefaultUserPicture(String userType) {

        Bitmap picture;
        // userType must not be null. Type "4" uses a bundled drawable; an unknown type uses type
        // "0"'s icon file, decoded at a 225 by 225 target size.
        if (userType.equals("4")) {
            picture = BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(),
                    R.drawable.travelbot);
        } else {

            loadUserModels();
            String path = null;
            UserModel userModel = userModels.get(userType);
            if (userModel == null) {
                path = getImageForType("0");
                picture = Images.decodeSampledBitmapFromFile(path, 225, 225);
            } else {
                path = userModel.iconInternalPath;
                picture = Images.decodeSampledBitmapFromFile(path, 225, 225);

            }

        }
        return picture;
    }
}
