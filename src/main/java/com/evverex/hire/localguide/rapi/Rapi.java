/*
 * Wraps a single JSON-over-HTTP backend endpoint in static, blocking calls, plus a few plain
 * OkHttp helpers for downloading files, uploading a picture and looking up a location from the
 * device's IP. Most request methods follow the same path. They build a JSONObject with "entity",
 * "method" and "bundleId". They attach the stored login credentials through LoginManager. They
 * gzip the text in getRequestBody and POST it with a synchronous Retrofit execute(). Most
 * responses are read as an envelope with "errorCode", "elapsed" and "data", and checkErrorCode
 * turns codes 5 and 102 into app-wide side effects. Failures surface as null or false rather than
 * exceptions, so callers must check every result and must run these calls off the UI thread.
 */
package com.evverex.hire.localguide.rapi;

import android.content.Intent;
import android.location.Address;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.AccessToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evverex.hire.localguide.MyApplication;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.Library;
import com.evverex.hire.localguide.library.MyLogcat;
import com.evverex.hire.localguide.library.StatusVariables;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Stateless holder of static request methods; nothing is cached between calls, so each call builds
 * its own payload, service proxy and HTTP exchange.
 */
public class Rapi {

    private static final String TAG = "Rapi";

    /**
     * Retrofit contract for the backend script; both methods send the same POST and differ only in
     * how the reply is handed back.
     */
    interface BananaService {
        /**
         * Parses the reply into a Jackson tree, which depends on the JSON converter registered on
         * the Retrofit instance from RetrofitInitializator.
         */
        @POST("rapi.php")
        Call<JsonNode> rapiPhp(@Body RequestBody body);

        /**
         * Returns the raw, unparsed reply body; of the methods shown, only
         * detailCategory(String[]) uses it.
         */
        @POST("rapi.php")
        Call<ResponseBody> rapiString(@Body RequestBody body);

    }

    /**
     * Applies the side effects shared by most envelope-checking methods; every code other than 5
     * and 102 is ignored here and left for the caller to act on. It does not change the return
     * value of the calling method, which still returns null unless the code is 0.
     */
    private static void checkErrorCode(int errorCode) {
        if (errorCode == 5) {
            MyApplication app = MyApplication.getApplication();
            // Sets a flag on the application singleton that other parts of the app can read;
            // nothing in this class resets it.
            app.appDeath = true;
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(MyApplication.getAppContext());
            mFirebaseAnalytics.logEvent("SESSION_EXPIRED", null);
            // The exception is caught immediately, so this block only prints a stack trace for
            // code 5 and never propagates.
            try {
                throw new Exception("checkErrorCode 5");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (errorCode == 102) {
            LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(MyApplication.getAppContext());
            // Local broadcast with action "needMoreCredits"; it reaches only receivers registered
            // with LocalBroadcastManager inside this process.
            Intent intent = (new Intent("needMoreCredits"));
            broadcaster.sendBroadcast(intent);

            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(MyApplication.getAppContext());
            mFirebaseAnalytics.logEvent("NO_CREDITS", null);
        }
    }

    /**
     * Builds a fresh proxy from the shared Retrofit instance on every call, so callers always get
     * the current base URL and converters.
     */
    private static BananaService getService() {
        RetrofitInitializator retrofit = RetrofitInitializator.getMe();
        return retrofit.getRetrofit().create(BananaService.class);
    }

    /**
     * Encodes the JSON text as UTF-8 and gzip-compresses it into an in-memory buffer. Any
     * exception, including a null postData, is swallowed and yields a null body, which the later
     * execute() call then receives.
     */
    private static RequestBody getRequestBody(String postData) {
        RequestBody requestBody = null;
        try {
            byte[] data;
            data = postData.getBytes("UTF-8");
            ByteArrayOutputStream arr = new ByteArrayOutputStream();
            OutputStream zipper = new GZIPOutputStream(arr);
            zipper.write(data);
            // Closing the gzip stream writes the final deflate block and the gzip trailer; reading
            // the buffer before this would produce a truncated stream that cannot be decompressed.
            zipper.close();
            // The payload is gzip bytes even though the declared content type is JSON with a UTF-8
            // charset.
            requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), arr.toByteArray());
        } catch (Exception e) {
        }
        return requestBody;
    }


    //api

    public static JsonNode login(String type, String parameterForLogin, String optionalLogin1) {
        // Logs in with either internal credentials or a third-party token. It is one of the few
        // calls that does not use LoginManager.putAccessToken, because the credentials are
        // supplied here explicitly under "auth".
        try {
            JSONObject postData = new JSONObject();
            postData.put("entity", "login");
            postData.put("method", "login");
            postData.put("bundleId", MyApplication.getAppContext().getPackageName());

            JSONObject auth = new JSONObject();
            // For "internal", optionalLogin1 is the username and parameterForLogin the plain
            // password, which is sent only as its MD5 hash. For any other provider,
            // parameterForLogin is sent unchanged as access_token, and the provider name goes into
            // "provider".
            if (type.equals("internal")) {
                auth.put("username", optionalLogin1);
                auth.put("password", Library.md5(parameterForLogin));
            } else {
                auth.put("access_token", parameterForLogin);
            }
            auth.put("provider", type);
            postData.put("auth", auth);
            RequestBody body = getRequestBody(postData.toString());

            Response<JsonNode> resp = getService().rapiPhp(body).execute();
            // The whole envelope is returned with no errorCode check and no checkErrorCode call,
            // so the caller must read errorCode itself; non-200 replies and exceptions give null.
            if (resp.code() == 200) {
                return resp.body();
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Registers an internal account; the email, the MD5 of the password and the public nick go
     * under "data", and the reply's "data" node is returned only when errorCode is 0.
     */
    public static JsonNode registerUser(String username, String password, String publicNick) {
        try {
            JSONObject postData = new JSONObject();
            postData.put("entity", "login");
            postData.put("method", "register");
            postData.put("bundleId", MyApplication.getAppContext().getPackageName());

            JSONObject data = new JSONObject();
            data.put("email", username);
            data.put("password", Library.md5(password));
            data.put("publicNick", publicNick);
            postData.put("data", data);


            // Only the provider is sent under "auth"; there is no token yet because the account
            // does not exist.
            JSONObject auth = new JSONObject();
            auth.put("provider", "internal");
            postData.put("auth", auth);

            RequestBody body = getRequestBody(postData.toString());

            Response<JsonNode> resp = getService().rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode bodyResp = resp.body();
                if (bodyResp != null) {
                    // checkErrorCode is not called here, so a failed registration broadcasts
                    // nothing. A missing errorCode or elapsed field throws, is logged, and the
                    // method returns null.
                    int errorCode = bodyResp.get("errorCode").asInt();
                    double elapsed = bodyResp.get("elapsed").asDouble();
                    MyLogcat.d(TAG, "TEMPO registerUser elapsed " + elapsed);
                    if (errorCode == 0) {
                        return bodyResp.get("data");
                    }
                }
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Runs a search whose server method name is passed in by the caller. It sends either a keyword
     * query with optional position and range, or a plain location query with both always set, and
     * returns the "data" node.
     */
    public static JsonNode categoriesAroundMe(int range, double latitude, double longitude, int level, String keywords, String method) {
        try {
            BananaService service = getService();
            JSONObject postData = new JSONObject();
            postData.put("entity", "search");
            postData.put("method", method);
            postData.put("bundleId", MyApplication.getAppContext().getPackageName());

            // Level is sent only when positive; 0 or a negative value leaves it out.
            if (level > 0) {
                postData.put("level", level);
            }

            JSONObject gps;
            // Example: keywords "pizza", latitude 999, longitude 12, range 0. Latitude is not
            // below 999, so "gps" is dropped, and range 0 is dropped too, leaving only "keywords".
            // With latitude 45, longitude 12 and range 500, all three are sent.
            if (keywords != null && keywords.length() > 0) { /* se sto facendo una ricerca mando il gps solo se diverso da 999*/
                if (latitude < 999 && longitude < 999) {
                    gps = new JSONObject();
                    gps.put("lat", latitude);
                    gps.put("lon", longitude);
                    postData.put("gps", gps);
                }
                if (range > 0) {
                    postData.put("range", range);
                }
                postData.put("keywords", keywords);
            } else { /* se non sto facendo una ricerca passo il gps anche se è di default*/
                // Without keywords, the coordinates and range are sent exactly as given, even
                // 999/999 and a range of 0.
                gps = new JSONObject();
                gps.put("lat", latitude);
                gps.put("lon", longitude);
                postData.put("gps", gps);
                postData.put("range", range);
            }

            // Credentials are merged into the same JSONObject before it is serialized, so this
            // must come before getRequestBody.
            LoginManager.getInstance().putAccessToken(postData);
            RequestBody body = getRequestBody(postData.toString());
            Response<JsonNode> resp = service.rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode bodyResp = resp.body();
                if (bodyResp != null) {
                    int errorCode = bodyResp.get("errorCode").asInt();
                    checkErrorCode(errorCode);
                    // Unlike the other methods, path() returns a missing node instead of null, so
                    // a reply without "elapsed" logs 0.0 and still returns "data".
                    double elapsed = bodyResp.path("elapsed").asDouble();
                    MyLogcat.d(TAG, "TEMPO categoriesAroundMe elapsed " + elapsed);

                    if (errorCode == 0) {
                        return bodyResp.get("data");
                    }
                }
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Fetches one category's detail, either blocking or asynchronously. With a callback it always
     * returns null at once, and the callback later receives the whole envelope, without
     * checkErrorCode having run on it.
     */
    public static ObjectNode detailCategory(String idCategory, Callback<JsonNode> callback) {
        try {
            BananaService service = getService();
            JSONObject postData = new JSONObject();
            postData.put("entity", "categories");
            postData.put("method", "detail");
            postData.put("bundleId", MyApplication.getAppContext().getPackageName());


            postData.put("id", idCategory);

            LoginManager.getInstance().putAccessToken(postData);
            RequestBody body = getRequestBody(postData.toString());
            // Blocking branch: the caller receives the "data" object only when errorCode is 0.
            if (callback == null) {
                Response<JsonNode> resp = service.rapiPhp(body).execute();
                if (resp.code() == 200) {
                    JsonNode bodyResp = resp.body();
                    if (bodyResp != null) {
                        int errorCode = bodyResp.get("errorCode").asInt();
                        checkErrorCode(errorCode);
                        double elapsed = bodyResp.get("elapsed").asDouble();
                        MyLogcat.d(TAG, "TEMPO detailCategory elapsed " + elapsed);
                        if (errorCode == 0) {
                            // A "data" that is an array or a JSON null is not an ObjectNode; the
                            // cast throws, the exception is logged, and the method returns null.
                            return (ObjectNode) bodyResp.get("data");
                        }
                    }
                }
            } else {
                // enqueue runs the request on OkHttp's dispatcher thread and returns immediately;
                // how the callback is dispatched is decided by the Retrofit configuration, not
                // here.
                service.rapiPhp(body).enqueue(callback);
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Asks the search entity for the providers of one category id and returns the "data" object,
     * or null on any non-zero code, non-200 status or parse failure.
     */
    public static ObjectNode providersForCategory(String idCategory) {
        try {
            BananaService service = getService();
            JSONObject postData = new JSONObject();
            postData.put("entity", "search");
            postData.put("method", "providers");
            postData.put("bundleId", MyApplication.getAppContext().getPackageName());

            postData.put("id", idCategory);

            LoginManager.getInstance().putAccessToken(postData);
            RequestBody body = getRequestBody(postData.toString());


            Response<JsonNode> resp = service.rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode bodyResp = resp.body();
                if (bodyResp != null) {
                    int errorCode = bodyResp.get("errorCode").asInt();
                    checkErrorCode(errorCode);
                    double elapsed = bodyResp.get("elapsed").asDouble();
                    MyLogcat.d(TAG, "TEMPO providersForCategory elapsed " + elapsed);
                    if (errorCode == 0) {
                        return (ObjectNode) bodyResp.get("data");
                    }
                }
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Requests provider details for several user ids within one category; the JSONArray is
     * embedded as given under "ids".
     */
    public static ObjectNode userProviderDetail(JSONArray userId, String idCategory) {
        try {
            BananaService service = getService();
            JSONObject postData = new JSONObject();
            postData.put("entity", "user");
            postData.put("method", "providerDetail");
            postData.put("ids", userId);
            // returnType 1 is also sent by getUserInfo when it passes a list of ids.
            postData.put("returnType", 1);
            postData.put("category", idCategory);
            postData.put("bundleId", MyApplication.getAppContext().getPackageName());

            LoginManager.getInstance().putAccessToken(postData);
            RequestBody body = getRequestBody(postData.toString());

            Response<JsonNode> resp = service.rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode bodyResp = resp.body();
                if (bodyResp != null) {
                    int errorCode = bodyResp.get("errorCode").asInt();
                    checkErrorCode(errorCode);
                    double elapsed = bodyResp.get("elapsed").asDouble();
                    MyLogcat.d(TAG, "TEMPO userProviderDetail elapsed " + elapsed);


                    if (errorCode == 0) {
                        return (ObjectNode) bodyResp.get("data");
                    }
                }
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Sends a list of ids to the "fever" entity with type "wall" and returns the "data" array of
     * counts. A non-array "data" fails the cast and yields null.
     */
    public static ArrayNode loveCount(JSONArray advertisingIds) {
        try {
            BananaService service = getService();
            JSONObject postData = new JSONObject();
            postData.put("entity", "fever");
            postData.put("method", "count");
            postData.put("type", "wall");
            postData.put("ids", advertisingIds);
            postData.put("bundleId", MyApplication.getAppContext().getPackageName());
            LoginManager.getInstance().putAccessToken(postData);
            RequestBody body = getRequestBody(postData.toString());

            Response<JsonNode> resp = service.rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode bodyResp = resp.body();
                if (bodyResp != null) {
                    int errorCode = bodyResp.get("errorCode").asInt();
                    checkErrorCode(errorCode);
                    double elapsed = bodyResp.get("elapsed").asDouble();
                    MyLogcat.d(TAG, "TEMPO loveCount elapsed " + elapsed);
                    if (errorCode == 0) {
                        return (ArrayNode) bodyResp.get("data");
                    }
                }
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Returns the current user's own "fever" entries of type "wall", or null without any network
     * call when nobody is logged in.
     */
    public static ArrayNode loveMine() {
        try {
            // The return inside the try skips the request entirely, so logged-out callers get
            // null.
            if (!LoginManager.getInstance().isLogged()) {
                return null;
            }
            BananaService service = getService();
            JSONObject postData = new JSONObject();
            postData.put("entity", "fever");
            postData.put("method", "mine");
            postData.put("type", "wall");
            postData.put("bundleId", MyApplication.getAppContext().getPackageName());
            LoginManager.getInstance().putAccessToken(postData);
            RequestBody body = getRequestBody(postData.toString());

            Response<JsonNode> resp = service.rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode bodyResp = resp.body();
                if (bodyResp != null) {
                    int errorCode = bodyResp.get("errorCode").asInt();
                    checkErrorCode(errorCode);
                    double elapsed = bodyResp.get("elapsed").asDouble();
                    MyLogcat.d(TAG, "TEMPO loveMine elapsed " + elapsed);
                    if (errorCode == 0) {
                        return (ArrayNode) bodyResp.get("data");
                    }
                }
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Removes one "fever" entry by id; the result is the server's "data" read as a boolean.
     * asBoolean gives false for anything that is not a boolean or a parsable value, and any
     * failure also gives false.
     */
    public static boolean loveDel(String id) {
        try {
            BananaService service = getService();
            JSONObject postData = new JSONObject();
            postData.put("entity", "fever");
            postData.put("method", "del");
            postData.put("type", "wall");
            postData.put("id", id);
            postData.put("bundleId", MyApplication.getAppContext().getPackageName());
            LoginManager.getInstance().putAccessToken(postData);
            RequestBody body = getRequestBody(postData.toString());
            Response<JsonNode> resp = service.rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode bodyResp = resp.body();
                if (bodyResp != null) {
                    int errorCode = bodyResp.get("errorCode").asInt();
                    checkErrorCode(errorCode);
                    double elapsed = bodyResp.get("elapsed").asDouble();
                    MyLogcat.d(TAG, "TEMPO loveDel elapsed " + elapsed);
                    if (errorCode == 0) {
                        // If "data" is absent, get returns null, the call throws, and the catch
                        // block turns it into false.
                        return bodyResp.get("data").asBoolean();
                    }
                }
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Adds one "fever" entry by id; unlike loveDel, success is decided by errorCode alone, so the
     * content of "data" is ignored.
     */
    public static boolean loveAdd(String id) {
        try {
            BananaService service = getService();
            JSONObject postData = new JSONObject();
            postData.put("entity", "fever");
            postData.put("method", "add");
            postData.put("type", "wall");
            postData.put("id", id);
            postData.put("bundleId", MyApplication.getAppContext().getPackageName());
            LoginManager.getInstance().putAccessToken(postData);
            RequestBody body = getRequestBody(postData.toString());

            Response<JsonNode> resp = service.rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode bodyResp = resp.body();
                if (bodyResp != null) {
                    int errorCode = bodyResp.get("errorCode").asInt();
                    checkErrorCode(errorCode);
                    double elapsed = bodyResp.get("elapsed").asDouble();
                    MyLogcat.d(TAG, "TEMPO loveAdd elapsed " + elapsed);
                    if (errorCode == 0) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Fetches a provider record by id from the providers entity and returns its "data" object, or
     * null under the same failure rules as the other object-returning calls.
     */
    public static ObjectNode detailProviders(String idProvider) {
        try {
            BananaService service = getService();
            JSONObject postData = new JSONObject();
            postData.put("entity", "providers");
            postData.put("method", "detail");
            postData.put("bundleId", MyApplication.getAppContext().getPackageName());

            postData.put("id", idProvider);

            LoginManager.getInstance().putAccessToken(postData);
            RequestBody body = getRequestBody(postData.toString());

            Response<JsonNode> resp = service.rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode bodyResp = resp.body();
                if (bodyResp != null) {
                    int errorCode = bodyResp.get("errorCode").asInt();
                    checkErrorCode(errorCode);
                    double elapsed = bodyResp.get("elapsed").asDouble();
                    MyLogcat.d(TAG, "TEMPO detailProviders elapsed " + elapsed);
                    if (errorCode == 0) {
                        return (ObjectNode) bodyResp.get("data");
                    }
                }
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Updates provider data; the caller's JSONObject is embedded under "data", and the reply's
     * "data" node is returned as is, of any JSON type.
     */
    public static JsonNode updateProviders(String categoryId, JSONObject data) {
        try {
            BananaService service = getService();
            JSONObject postData = new JSONObject();
            postData.put("entity", "providers");
            postData.put("method", "update");
            // The parameter named categoryId is what the server receives as "id".
            postData.put("id", categoryId);
            postData.put("data", data);
            postData.put("bundleId", MyApplication.getAppContext().getPackageName());
            LoginManager.getInstance().putAccessToken(postData);

            RequestBody body = getRequestBody(postData.toString());
            Response<JsonNode> resp = service.rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode bodyResp = resp.body();
                if (bodyResp != null) {
                    int errorCode = bodyResp.get("errorCode").asInt();
                    checkErrorCode(errorCode);
                    double elapsed = bodyResp.get("elapsed").asDouble();
                    MyLogcat.d(TAG, "TEMPO updateProviders elapsed " + elapsed);
                    if (errorCode == 0) {
                        return bodyResp.get("data");
                    }
                }
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Asks the providers entity to drop the record for the given id and returns "data" as a
     * boolean, or false on any non-zero code or failure.
     */
    public static boolean dropProvider(String categoryId) {
        try {
            BananaService service = getService();
            JSONObject postData = new JSONObject();
            postData.put("entity", "providers");
            postData.put("method", "drop");
            postData.put("id", categoryId);
            postData.put("bundleId", MyApplication.getAppContext().getPackageName());
            LoginManager.getInstance().putAccessToken(postData);

            RequestBody body = getRequestBody(postData.toString());
            Response<JsonNode> resp = service.rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode bodyResp = resp.body();
                if (bodyResp != null) {
                    int errorCode = bodyResp.get("errorCode").asInt();
                    checkErrorCode(errorCode);
                    double elapsed = bodyResp.get("elapsed").asDouble();
                    MyLogcat.d(TAG, "TEMPO updateProviders elapsed " + elapsed);
                    if (errorCode == 0) {
                        return bodyResp.get("data").asBoolean();
                    }
                }
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Returns the inbox list as an array node. A null body or a missing errorCode field throws
     * inside the try, so the method then returns null.
     */
    public static ArrayNode readInbox() {
        try {
            BananaService service = getService();
            JSONObject postData = new JSONObject();
            postData.put("entity", "messages");
            postData.put("method", "inbox");
            postData.put("bundleId", MyApplication.getAppContext().getPackageName());

            LoginManager.getInstance().putAccessToken(postData);
            RequestBody body = getRequestBody(postData.toString());

            Response<JsonNode> resp = service.rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode bodyResp = resp.body();
                // From here on, the body is used without a null check, unlike the calls above; a
                // null body is handled only by the catch block.
                int errorCode = bodyResp.get("errorCode").asInt();
                checkErrorCode(errorCode);
                double elapsed = bodyResp.get("elapsed").asDouble();
                MyLogcat.d(TAG, "TEMPO readInbox elapsed " + elapsed);
                if (errorCode == 0) {
                    return (ArrayNode) bodyResp.get("data");
                }
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Reads the messages of one conversation, identified by id, from the messages entity and
     * returns them as an array.
     */
    public static ArrayNode readMessageFromInbox(String id) {
        try {
            BananaService service = getService();
            JSONObject postData = new JSONObject();
            postData.put("entity", "messages");
            postData.put("method", "messages");
            postData.put("bundleId", MyApplication.getAppContext().getPackageName());

            postData.put("id", id);

            LoginManager.getInstance().putAccessToken(postData);
            RequestBody body = getRequestBody(postData.toString());

            Response<JsonNode> resp = service.rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode bodyResp = resp.body();

                int errorCode = bodyResp.get("errorCode").asInt();
                checkErrorCode(errorCode);
                double elapsed = bodyResp.get("elapsed").asDouble();
                MyLogcat.d(TAG, "TEMPO readMessageFromInbox elapsed " + elapsed);

                if (errorCode == 0) {
                    return (ArrayNode) bodyResp.get("data");
                }
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Posts a text message to recipient "to". When the last known location is set, it also sends
     * GPS, country code and city, and it returns the whole envelope without an errorCode check.
     */
    public static JsonNode postMessageToInbox(String to, String text, String categoryId) {
        try {
            BananaService service = getService();
            JSONObject postData = new JSONObject();
            postData.put("entity", "messages");
            postData.put("method", "post");
            postData.put("id", to);

            JSONObject data = new JSONObject();
            data.put("text", text);
            // Sends the device's default language code alongside the text, read at call time.
            data.put("l", Locale.getDefault().getLanguage());

            JSONObject gps;
            // StatusVariables.locationGPS is shared app state; if it is null, none of "gps",
            // "country" or "city" is sent.
            if (StatusVariables.locationGPS != null) {
                gps = new JSONObject();
                gps.put("lat", StatusVariables.locationGPS.latitude);
                gps.put("lon", StatusVariables.locationGPS.longitude);
                postData.put("gps", gps);


                // getAddressFromLocation may return null, in which case the country is omitted
                // while GPS and city may still be sent.
                Address address = Library.getAddressFromLocation(StatusVariables.locationGPS);
                if (address != null) {
                    String countryCode = address.getCountryCode();
                    postData.put("country", countryCode);
                }

                // The city lookup is independent of the address lookup above, so "city" can be
                // present when "country" is not, and the reverse.
                String city = Library.getCityFromLocation(StatusVariables.locationGPS.latitude, StatusVariables.locationGPS.longitude, true, false);
                if (city != null) {
                    postData.put("city", city);
                }
            }
            if (categoryId != null) {
                postData.put("category", categoryId);
            }

            postData.put("data", data);
            postData.put("bundleId", MyApplication.getAppContext().getPackageName());
            LoginManager.getInstance().putAccessToken(postData);

            RequestBody body = getRequestBody(postData.toString());

            Response<JsonNode> resp = service.rapiPhp(body).execute();
            if (resp.code() == 200) {
                // No checkErrorCode here, so a code 5 or 102 in this reply triggers neither the
                // session-expired flag nor the credits broadcast.
                return resp.body();
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Lists the current user's providers and returns the "data" array; the same null-on-failure
     * rules apply as for readInbox.
     */
    public static ArrayNode myProviders() {
        try {
            BananaService service = getService();
            JSONObject postData = new JSONObject();
            postData.put("entity", "providers");
            postData.put("method", "providers");
            postData.put("bundleId", MyApplication.getAppContext().getPackageName());

            LoginManager.getInstance().putAccessToken(postData);
            RequestBody body = getRequestBody(postData.toString());

            Response<JsonNode> resp = service.rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode bodyResp = resp.body();
                int errorCode = bodyResp.get("errorCode").asInt();
                checkErrorCode(errorCode);
                double elapsed = bodyResp.get("elapsed").asDouble();
                MyLogcat.d(TAG, "TEMPO myProviders elapsed " + elapsed);
                if (errorCode == 0) {
                    return (ArrayNode) bodyResp.get("data");
                }
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Registers a push token for this device. It returns "data" when errorCode is 0 and null
     * otherwise, including when the user is not logged in, in which case no request is made.
     */
    public static JsonNode sendPushToken(String pushToken) {
        JsonNode retValue = null;
        try {
            // Everything is skipped while logged out, so tokens obtained before login must be sent
            // again after login.
            if (LoginManager.getInstance().isLogged()) {
                BananaService service = getService();
                JSONObject data = new JSONObject();
                data.put("platform", "android");
                data.put("token", pushToken);
                // The flavor comes from a string resource, so each build variant reports its own
                // value.
                data.put("flavor", MyApplication.getAppContext().getString(R.string.flavor));
                data.put("bundleId", MyApplication.getAppContext().getPackageName());

                JSONObject postData = new JSONObject();
                postData.put("entity", "push");
                postData.put("method", "update");
                postData.put("data", data);
                postData.put("bundleId", MyApplication.getAppContext().getPackageName());

                LoginManager.getInstance().putAccessToken(postData);
                RequestBody body = getRequestBody(postData.toString());

                Response<JsonNode> resp = service.rapiPhp(body).execute();
                if (resp.code() == 200) {
                    JsonNode bodyResp = resp.body();
                    int errorCode = bodyResp.get("errorCode").asInt();
                    checkErrorCode(errorCode);
                    double elapsed = bodyResp.get("elapsed").asDouble();
                    MyLogcat.d(TAG, "TEMPO sendPushToken elapsed " + elapsed);

                    if (errorCode == 0) {
                        retValue = bodyResp.get("data");
                    }
                }
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return retValue;
    }

    /**
     * Single-user form; the cast throws ClassCastException if "data" is not an object. That
     * exception is raised here, outside the private method's try block, so it reaches the caller.
     */
    public static ObjectNode getUserInfo(String id, String categoryId) {
        return (ObjectNode) getUserInfo(id, categoryId, null);
    }

    /**
     * Multi-user form; the same uncaught cast applies when the server returns something other than
     * an object.
     */
    public static ObjectNode getUsersInfo(JSONArray ids, String categoryId) {
        return (ObjectNode) getUserInfo(null, categoryId, ids);
    }

    /**
     * Shared body of both info lookups. id and ids are each optional and sent only when non-null,
     * so calling with both null sends neither and leaves the choice of user to the server.
     */
    private static JsonNode getUserInfo(String id, String categoryId, JSONArray ids) {
        try {
            BananaService service = getService();
            JSONObject postData = new JSONObject();
            postData.put("entity", "user");
            postData.put("method", "info");
            postData.put("bundleId", MyApplication.getAppContext().getPackageName());

            if (categoryId != null) {
                postData.put("category", categoryId);
            }
            if (id != null) {
                postData.put("id", id);
            }
            // Passing ids also adds returnType 1, matching the flag used by userProviderDetail.
            if (ids != null) {
                postData.put("ids", ids);
                postData.put("returnType", 1);
            }

            LoginManager.getInstance().putAccessToken(postData);
            RequestBody body = getRequestBody(postData.toString());

            Response<JsonNode> resp = service.rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode bodyResp = resp.body();
                int errorCode = bodyResp.get("errorCode").asInt();
                checkErrorCode(errorCode);
                double elapsed = bodyResp.get("elapsed").asDouble();
                MyLogcat.d(TAG, "TEMPO getUserInfo elapsed " + elapsed);
                if (errorCode == 0) {
                    return bodyResp.get("data");
                }
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Looks up a user before the app's own login completes, using a token and provider supplied by
     * the caller. The category is fixed to "referral".
     */
    public static ObjectNode getUserInfoWithoutLogin(String id, String accessToken, String provider) {
        try {
            BananaService service = getService();
            JSONObject postData = new JSONObject();
            postData.put("entity", "user");
            postData.put("method", "info");
            postData.put("category", "referral");
            postData.put("bundleId", MyApplication.getAppContext().getPackageName());

            postData.put("id", id);

            // Credentials are placed under "auth" by hand instead of through putAccessToken, which
            // is what lets this work without a stored login.
            JSONObject auth = new JSONObject();
            auth.put("access_token", accessToken);
            auth.put("provider", provider);
            postData.put("auth", auth);
            RequestBody body = getRequestBody(postData.toString());

            Response<JsonNode> resp = service.rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode bodyResp = resp.body();
                int errorCode = bodyResp.get("errorCode").asInt();
                checkErrorCode(errorCode);
                double elapsed = bodyResp.get("elapsed").asDouble();
                MyLogcat.d(TAG, "TEMPO getUserInfoWithoutLogin elapsed " + elapsed);
                if (errorCode == 0) {
                    return (ObjectNode) bodyResp.get("data");
                }
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Updates a user's fields with the caller's JSONObject under "data" and returns the reply's
     * "data" object.
     */
    public static ObjectNode setUserInfo(String id, JSONObject data) {
        try {
            BananaService service = getService();
            JSONObject postData = new JSONObject();
            postData.put("bundleId", MyApplication.getAppContext().getPackageName());
            postData.put("entity", "user");
            postData.put("method", "update");
            postData.put("id", id);
            postData.put("data", data);
            // JSONObject.put replaces an existing key, so the second bundleId put overwrites the
            // first and the payload carries a single "bundleId".
            postData.put("bundleId", MyApplication.getAppContext().getPackageName());

            LoginManager.getInstance().putAccessToken(postData);
            RequestBody body = getRequestBody(postData.toString());

            Response<JsonNode> resp = service.rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode bodyResp = resp.body();
                int errorCode = bodyResp.get("errorCode").asInt();
                checkErrorCode(errorCode);
                double elapsed = bodyResp.get("elapsed").asDouble();
                MyLogcat.d(TAG, "TEMPO setUserInfo elapsed " + elapsed);
                if (errorCode == 0) {
                    return (ObjectNode) bodyResp.get("data");
                }
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Asks the crawler entity for services in the given language and category. It returns the
     * array at data.results; a missing "data" or "results" ends in the catch block and yields
     * null.
     */
    public static ArrayNode getCrawlerServices(String language, String categoryId) {
        try {
            BananaService service = getService();
            JSONObject postData = new JSONObject();
            postData.put("entity", "crawler");
            postData.put("method", "services");
            postData.put("language", language);
            postData.put("category", categoryId);
            postData.put("bundleId", MyApplication.getAppContext().getPackageName());
            LoginManager.getInstance().putAccessToken(postData);

            RequestBody body = getRequestBody(postData.toString());
            Response<JsonNode> resp = service.rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode bodyResp = resp.body();
                int errorCode = bodyResp.get("errorCode").asInt();
                checkErrorCode(errorCode);
                double elapsed = bodyResp.get("elapsed").asDouble();
                MyLogcat.d(TAG, "TEMPO getCrawlerServices elapsed " + elapsed);

                if (errorCode == 0) {
                    // The cast applies to the nested "results" node; an absent "results" makes get
                    // return null, and casting null succeeds, so the method returns null.
                    return (ArrayNode) bodyResp.get("data").get("results");
                }
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Same flow as getCrawlerServices, but the crawler method name is chosen by the caller, and
     * language is optional.
     */
    public static ArrayNode getCrawlerServiceData(String language, String categoryId, String serviceForCrawler) {
        try {
            BananaService service = getService();
            JSONObject postData = new JSONObject();
            postData.put("entity", "crawler");
            // The caller's string becomes the server "method", so any crawler method that returns
            // data.results can be reached through this call.
            postData.put("method", serviceForCrawler);
            if (language != null) {
                postData.put("language", language);
            }
            postData.put("category", categoryId);
            postData.put("bundleId", MyApplication.getAppContext().getPackageName());
            LoginManager.getInstance().putAccessToken(postData);

            RequestBody body = getRequestBody(postData.toString());
            Response<JsonNode> resp = service.rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode bodyResp = resp.body();
                int errorCode = bodyResp.get("errorCode").asInt();
                checkErrorCode(errorCode);
                double elapsed = bodyResp.get("elapsed").asDouble();
                MyLogcat.d(TAG, "TEMPO getCrawlerServices elapsed " + elapsed);

                if (errorCode == 0) {
                    return (ArrayNode) bodyResp.get("data").get("results");
                }
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Fetches crawler images for a category, with optional language, and returns the array at
     * data.results.
     */
    public static ArrayNode getCrawlerImages(String language, String categoryId) {
        try {
            BananaService service = getService();
            JSONObject postData = new JSONObject();
            postData.put("entity", "crawler");
            postData.put("method", "images");
            if (language != null) {
                postData.put("language", language);
            }
            postData.put("category", categoryId);
            postData.put("bundleId", MyApplication.getAppContext().getPackageName());
            LoginManager.getInstance().putAccessToken(postData);

            RequestBody body = getRequestBody(postData.toString());
            Response<JsonNode> resp = service.rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode bodyResp = resp.body();
                int errorCode = bodyResp.get("errorCode").asInt();
                checkErrorCode(errorCode);
                double elapsed = bodyResp.get("elapsed").asDouble();
                MyLogcat.d(TAG, "TEMPO getCrawlerImages elapsed " + elapsed);
                if (errorCode == 0) {
                    return (ArrayNode) bodyResp.get("data").get("results");
                }
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Sends a new category proposal under "data" and returns the whole envelope, not just "data".
     * The reply is returned when errorCode is 0 and also when it is 102.
     */
    public static JsonNode suggestCategory(JSONObject newCategory) {
        try {
            JSONObject postData = new JSONObject();
            postData.put("entity", "categories");
            postData.put("method", "suggest");
            postData.put("type", "category");
            postData.put("bundleId", MyApplication.getAppContext().getPackageName());


            postData.put("data", newCategory);

            LoginManager.getInstance().putAccessToken(postData);
            RequestBody body = getRequestBody(postData.toString());

            Response<JsonNode> resp = getService().rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode bodyResp = resp.body();
                int errorCode = bodyResp.get("errorCode").asInt();
                // Returning before checkErrorCode means a 102 here fires no "needMoreCredits"
                // broadcast and no NO_CREDITS event; the caller sees errorCode 102 in the returned
                // node and must handle it.
                if (errorCode == 102) {
                    // not enough credits
                    return bodyResp;
                }
                checkErrorCode(errorCode);
                double elapsed = bodyResp.get("elapsed").asDouble();
                MyLogcat.d(TAG, "TEMPO suggestCategory elapsed " + elapsed);

                if (errorCode == 0) {
                    return bodyResp;
                }
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Records a tracking event of the given type for an id and returns the reply's "data" node
     * when errorCode is 0.
     */
    public static JsonNode statsTrack(String type, String id) {
        try {
            JSONObject postData = new JSONObject();
            postData.put("entity", "stats");
            postData.put("method", "track");
            postData.put("type", type);
            postData.put("id", id);
            postData.put("bundleId", MyApplication.getAppContext().getPackageName());

            LoginManager.getInstance().putAccessToken(postData);
            RequestBody body = getRequestBody(postData.toString());

            Response<JsonNode> resp = getService().rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode bodyResp = resp.body();
                int errorCode = bodyResp.get("errorCode").asInt();
                checkErrorCode(errorCode);
                double elapsed = bodyResp.get("elapsed").asDouble();
                MyLogcat.d(TAG, "TEMPO statsTrack elapsed " + elapsed);

                if (errorCode == 0) {
                    return bodyResp.get("data");
                }
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return null;
    }


    /**
     * Downloads a URL to a file path with a new OkHttpClient and returns true only after the whole
     * body has been written. Non-2xx statuses and I/O errors return false.
     */
    public static boolean downloadImage(String imageUrl, String saveImgFullPath) {

        MyLogcat.d(TAG, "downloading file " + saveImgFullPath);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(imageUrl).build();
        okhttp3.Response response;
        try {
            response = client.newCall(request).execute();
            // A failed status returns before any file is opened, so an existing file at the path
            // stays untouched in that case.
            if (!response.isSuccessful()) {
                response.close();
                return false;
            }
            InputStream in = response.body().byteStream();
            BufferedInputStream input = new BufferedInputStream(in);
            // FileOutputStream creates or truncates the target file, so from this point a failed
            // download can leave a partial file behind.
            OutputStream output = new FileOutputStream(saveImgFullPath);
            // Copies in 1 KB chunks; read returns -1 only at end of stream, so a 2500-byte image
            // takes three writes of 1024, 1024 and 452 bytes.
            byte data[] = new byte[1024];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
            output.flush();
            output.close();
            input.close();
            return true;
        } catch (IOException e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Uploads a file to the same backend script through FileUploader and parses the reply as a
     * JSON object. It returns null when the upload returns no response or the reply cannot be
     * parsed.
     */
    public static ObjectNode uploadPicture(File file) {
        String serverUrl = MyApplication.getAppContext().getString(R.string.serverUrl) + "/rapi.php";
        JSONObject headerParameters = new JSONObject();
        try {
            headerParameters.put("Uploadguid", file.getName());
            // The login token and provider travel as custom headers instead of inside a JSON body.
            // The file name is used as the upload identifier.
            headerParameters.put("Wauthtoken", LoginManager.getInstance().loginToken);
            headerParameters.put("Wauthprovider", LoginManager.getInstance().getLoginTypeString());
        } catch (JSONException e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        // A JSONException while building the headers is only logged, so the upload still runs with
        // whichever headers were set.
        okhttp3.Response response = FileUploader.uploadFile(serverUrl, file, headerParameters, null, true);
        try {
            if (response != null) {
                // Any non-null response is parsed whatever its status code; a body that is not a
                // JSON object fails the cast, and ClassCastException is not caught by the
                // IOException handler.
                return (ObjectNode) Constants.objectMapper.readTree(response.body().string());
            }
        } catch (IOException e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Requests the rating for a category id and returns the "data" node when errorCode is 0.
     */
    public static JsonNode getRatingForCategory(String categoryId) {
        try {
            JSONObject postData = new JSONObject();
            postData.put("entity", "ratings");
            postData.put("method", "rating");
            postData.put("type", "category");
            postData.put("bundleId", MyApplication.getAppContext().getPackageName());
            postData.put("id", categoryId);

            LoginManager.getInstance().putAccessToken(postData);
            RequestBody body = getRequestBody(postData.toString());

            Response<JsonNode> resp = getService().rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode bodyResp = resp.body();
                int errorCode = bodyResp.get("errorCode").asInt();
                checkErrorCode(errorCode);
                double elapsed = bodyResp.get("elapsed").asDouble();
                MyLogcat.d(TAG, "TEMPO getRatingForCategory elapsed " + elapsed);
                if (errorCode == 0) {
                    return bodyResp.get("data");
                }
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Submits a numeric rating, a reason text and a language for a category. It returns "data" as
     * a boolean, so a non-boolean reply counts as false.
     */
    public static boolean sendRatingForCategory(String categoryId, int rating, String comment, String language) {
        try {
            JSONObject postData = new JSONObject();
            postData.put("entity", "ratings");
            postData.put("method", "rate");
            postData.put("type", "category");
            postData.put("id", categoryId);
            postData.put("rate", rating);
            postData.put("reason", comment);
            postData.put("language", language);
            postData.put("bundleId", MyApplication.getAppContext().getPackageName());


            LoginManager.getInstance().putAccessToken(postData);
            RequestBody body = getRequestBody(postData.toString());

            Response<JsonNode> resp = getService().rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode bodyResp = resp.body();
                int errorCode = bodyResp.get("errorCode").asInt();
                checkErrorCode(errorCode);
                double elapsed = bodyResp.get("elapsed").asDouble();
                MyLogcat.d(TAG, "TEMPO sendRatingForCategory elapsed " + elapsed);
                if (errorCode == 0) {
                    return bodyResp.get("data").asBoolean();
                }
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Sends a list of category ids to the user entity's providerDetail method through the raw-body
     * service method.
     */
    public static ObjectNode detailCategory(String[] idCategories) {

        try {

            BananaService service = getService();

            JSONObject postData = new JSONObject();
            postData.put("entity", "user");
            postData.put("method", "providerDetail");
            JSONArray categories = new JSONArray();
            for (String idCategory : idCategories) {
                categories.put(idCategory);
            }
            postData.put("ids", categories);

            LoginManager.getInstance().putAccessToken(postData);
            RequestBody body = getRequestBody(postData.toString());

            // the response is not parsed; the result is always null
            Response<ResponseBody> resp = service.rapiString(body).execute();
            // The status code is read and discarded; the body is never read or closed here.
            resp.code();
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Requests advertising near a position. Range, user, language and category are each optional,
     * and only the coordinates are always sent.
     */
    public static JsonNode getAdvertising(double latitude, double longitude, int radius, String idOnMap, String language, String category) {
        try {
            JSONObject postData = new JSONObject();
            postData.put("entity", "crawler");
            postData.put("method", "advertising");
            postData.put("bundleId", MyApplication.getAppContext().getPackageName());


            JSONObject gps = new JSONObject();
            gps.put("lat", latitude);
            gps.put("lon", longitude);
            postData.put("gps", gps);

            // -1 is the value that omits "range"; 0 or any other value, including other negatives,
            // is sent as given.
            if (radius != -1) {
                postData.put("range", radius);
            }
            if (idOnMap != null) {
                postData.put("user", idOnMap);
            }
            if (language != null) {
                postData.put("language", language);
            }
            if (category != null) {
                postData.put("category", category);
            }

            LoginManager.getInstance().putAccessToken(postData);
            RequestBody body = getRequestBody(postData.toString());

            Response<JsonNode> resp = getService().rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode bodyResp = resp.body();
                int errorCode = bodyResp.get("errorCode").asInt();
                checkErrorCode(errorCode);
                double elapsed = bodyResp.get("elapsed").asDouble();
                MyLogcat.d(TAG, "TEMPO getAdvertising elapsed " + elapsed);

                if (errorCode == 0) {
                    return bodyResp.get("data");
                }
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Asks the crawler for a social page given its URL and returns the nested data.data node. The
     * current Facebook SDK token is added when one exists.
     */
    public static JsonNode getFacebookPageFromUrl(String facebookUrl) {
        try {
            JSONObject postData = new JSONObject();
            postData.put("entity", "crawler");
            postData.put("method", "facebookpage");
            postData.put("bundleId", MyApplication.getAppContext().getPackageName());

            postData.put("url", facebookUrl);

            // getCurrentAccessToken returns null when no Facebook session is active, in which case
            // the server gets no "facebookToken".
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken != null) {
                postData.put("facebookToken", accessToken.getToken());
            }

            LoginManager.getInstance().putAccessToken(postData);
            RequestBody body = getRequestBody(postData.toString());

            Response<JsonNode> resp = getService().rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode bodyResp = resp.body();
                int errorCode = bodyResp.get("errorCode").asInt();
                checkErrorCode(errorCode);
                double elapsed = bodyResp.get("elapsed").asDouble();
                MyLogcat.d(TAG, "TEMPO getAdvertising elapsed " + elapsed);

                if (errorCode == 0) {
                    // The double lookup needs "data" to be present; if it is absent, get returns
                    // null and the second call throws, so the method returns null.
                    return bodyResp.get("data").get("data");
                }
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Same request as getFacebookPageFromUrl, but it identifies the page by id instead of by URL;
     * the result is also the nested data.data node.
     */
    public static JsonNode getFacebookPageFromId(String id) {
        try {
            JSONObject postData = new JSONObject();
            postData.put("entity", "crawler");
            postData.put("method", "facebookpage");
            postData.put("bundleId", MyApplication.getAppContext().getPackageName());

            postData.put("id", id);

            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken != null) {
                postData.put("facebookToken", accessToken.getToken());
            }

            LoginManager.getInstance().putAccessToken(postData);
            RequestBody body = getRequestBody(postData.toString());

            Response<JsonNode> resp = getService().rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode bodyResp = resp.body();
                int errorCode = bodyResp.get("errorCode").asInt();
                checkErrorCode(errorCode);
                double elapsed = bodyResp.get("elapsed").asDouble();
                MyLogcat.d(TAG, "TEMPO getAdvertising elapsed " + elapsed);

                if (errorCode == 0) {
                    return bodyResp.get("data").get("data");
                }
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Fetches the category models from the categories entity and returns "data" unchanged when
     * errorCode is 0.
     */
    public static JsonNode getCategoryModels() {
        try {
            JSONObject postData = new JSONObject();
            postData.put("entity", "categories");
            postData.put("method", "models");
            postData.put("bundleId", MyApplication.getAppContext().getPackageName());


            LoginManager.getInstance().putAccessToken(postData);
            RequestBody body = getRequestBody(postData.toString());

            Response<JsonNode> resp = getService().rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode bodyResp = resp.body();
                int errorCode = bodyResp.get("errorCode").asInt();
                checkErrorCode(errorCode);
                double elapsed = bodyResp.get("elapsed").asDouble();
                MyLogcat.d(TAG, "TEMPO getCategoryModels elapsed " + elapsed);

                if (errorCode == 0) {
                    return bodyResp.get("data");
                }
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Fetches the user models from the user entity, with the same envelope handling as
     * getCategoryModels.
     */
    public static JsonNode getUsersModels() {
        try {
            JSONObject postData = new JSONObject();
            postData.put("entity", "user");
            postData.put("method", "models");
            postData.put("bundleId", MyApplication.getAppContext().getPackageName());


            LoginManager.getInstance().putAccessToken(postData);
            RequestBody body = getRequestBody(postData.toString());

            Response<JsonNode> resp = getService().rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode bodyResp = resp.body();
                int errorCode = bodyResp.get("errorCode").asInt();
                checkErrorCode(errorCode);
                double elapsed = bodyResp.get("elapsed").asDouble();
                MyLogcat.d(TAG, "TEMPO getUsersModels elapsed " + elapsed);

                if (errorCode == 0) {
                    return bodyResp.get("data");
                }
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Fetches the provider models from the providers entity, with the same envelope handling as
     * getCategoryModels.
     */
    public static JsonNode getProviderModels() {
        try {
            JSONObject postData = new JSONObject();
            postData.put("entity", "providers");
            postData.put("method", "models");
            postData.put("bundleId", MyApplication.getAppContext().getPackageName());


            LoginManager.getInstance().putAccessToken(postData);
            RequestBody body = getRequestBody(postData.toString());

            Response<JsonNode> resp = getService().rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode bodyResp = resp.body();
                int errorCode = bodyResp.get("errorCode").asInt();
                checkErrorCode(errorCode);
                double elapsed = bodyResp.get("elapsed").asDouble();
                MyLogcat.d(TAG, "TEMPO getProviderModels elapsed " + elapsed);

                if (errorCode == 0) {
                    return bodyResp.get("data");
                }
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Sends the caller's services array under "data" to the services entity and returns the
     * reply's "data" node.
     */
    public static JsonNode servicesUpdate(JSONArray services) {
        try {
            JSONObject postData = new JSONObject();
            postData.put("entity", "services");
            postData.put("method", "update");
            postData.put("bundleId", MyApplication.getAppContext().getPackageName());


            LoginManager.getInstance().putAccessToken(postData);
            postData.put("data", services);
            RequestBody body = getRequestBody(postData.toString());

            Response<JsonNode> resp = getService().rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode bodyResp = resp.body();
                int errorCode = bodyResp.get("errorCode").asInt();
                checkErrorCode(errorCode);
                double elapsed = bodyResp.get("elapsed").asDouble();
                MyLogcat.d(TAG, "TEMPO servicesUpdate elapsed " + elapsed);

                if (errorCode == 0) {
                    return bodyResp.get("data");
                }
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Lists the services known to the server for the current login and returns them as an array
     * node.
     */
    public static ArrayNode servicesServices() {
        try {
            JSONObject postData = new JSONObject();
            postData.put("entity", "services");
            postData.put("method", "services");
            postData.put("bundleId", MyApplication.getAppContext().getPackageName());


            LoginManager.getInstance().putAccessToken(postData);
            RequestBody body = getRequestBody(postData.toString());

            Response<JsonNode> resp = getService().rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode bodyResp = resp.body();
                int errorCode = bodyResp.get("errorCode").asInt();
                checkErrorCode(errorCode);
                double elapsed = bodyResp.get("elapsed").asDouble();
                MyLogcat.d(TAG, "TEMPO servicesServices elapsed " + elapsed);

                if (errorCode == 0) {
                    return (ArrayNode) bodyResp.get("data");
                }
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Binds a referral code to the current account and returns the reply's "data" when errorCode
     * is 0.
     */
    public static JsonNode bindReferral(String referralCode) {
        try {
            JSONObject postData = new JSONObject();
            postData.put("entity", "referrals");
            postData.put("method", "bind");
            postData.put("code", referralCode);
            postData.put("bundleId", MyApplication.getAppContext().getPackageName());

            LoginManager.getInstance().putAccessToken(postData);
            RequestBody body = getRequestBody(postData.toString());

            Response<JsonNode> resp = getService().rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode bodyResp = resp.body();
                int errorCode = bodyResp.get("errorCode").asInt();
                checkErrorCode(errorCode);
                double elapsed = bodyResp.get("elapsed").asDouble();
                MyLogcat.d(TAG, "TEMPO bindReferral elapsed " + elapsed);

                if (errorCode == 0) {
                    return bodyResp.get("data");
                }
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Reads the current account's credit detail; the reply's "data" is returned unchanged.
     */
    public static JsonNode getCredits() {
        try {
            JSONObject postData = new JSONObject();
            postData.put("entity", "credit");
            postData.put("method", "detail");
            postData.put("bundleId", MyApplication.getAppContext().getPackageName());

            LoginManager.getInstance().putAccessToken(postData);
            RequestBody body = getRequestBody(postData.toString());

            Response<JsonNode> resp = getService().rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode bodyResp = resp.body();
                int errorCode = bodyResp.get("errorCode").asInt();
                checkErrorCode(errorCode);
                double elapsed = bodyResp.get("elapsed").asDouble();
                MyLogcat.d(TAG, "TEMPO getCredits elapsed " + elapsed);

                if (errorCode == 0) {
                    return bodyResp.get("data");
                }
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Asks the referrals entity to generate a code for the current account and returns "data" as
     * the server sends it.
     */
    public static JsonNode generateMyKey() {
        try {
            JSONObject postData = new JSONObject();
            postData.put("entity", "referrals");
            postData.put("method", "generate");
            postData.put("bundleId", MyApplication.getAppContext().getPackageName());

            LoginManager.getInstance().putAccessToken(postData);
            RequestBody body = getRequestBody(postData.toString());

            Response<JsonNode> resp = getService().rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode bodyResp = resp.body();
                int errorCode = bodyResp.get("errorCode").asInt();
                checkErrorCode(errorCode);
                double elapsed = bodyResp.get("elapsed").asDouble();
                MyLogcat.d(TAG, "TEMPO generateMyKey elapsed " + elapsed);

                if (errorCode == 0) {
                    return bodyResp.get("data");
                }
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Reads the broadcast wall around a position. Range and coordinates are always sent, even when
     * zero, and the "data" array is returned.
     */
    public static ArrayNode getWall(int radius, double latitude, double longitude) {
        try {
            BananaService service = getService();
            JSONObject postData = new JSONObject();
            postData.put("entity", "broadcast");
            postData.put("method", "wall");
            postData.put("range", radius);
            JSONObject gps = new JSONObject();
            gps.put("lat", latitude);
            gps.put("lon", longitude);
            postData.put("gps", gps);
            postData.put("bundleId", MyApplication.getAppContext().getPackageName());
            LoginManager.getInstance().putAccessToken(postData);

            RequestBody body = getRequestBody(postData.toString());
            Response<JsonNode> resp = service.rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode bodyResp = resp.body();
                int errorCode = bodyResp.get("errorCode").asInt();
                checkErrorCode(errorCode);
                double elapsed = bodyResp.get("elapsed").asDouble();
                MyLogcat.d(TAG, "TEMPO getWall elapsed " + elapsed);

                if (errorCode == 0) {
                    return (ArrayNode) bodyResp.get("data");
                }
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Posts the caller's data to the broadcast wall at a position. It returns the wall from
     * data.wall in the same reply, so no separate getWall call is needed afterwards.
     */
    public static ArrayNode postToWall(JSONObject data, double latitude, double longitude) {
        try {
            BananaService service = getService();
            JSONObject postData = new JSONObject();
            postData.put("entity", "broadcast");
            postData.put("method", "post");
            postData.put("data", data);
            JSONObject gps = new JSONObject();
            gps.put("lat", latitude);
            gps.put("lon", longitude);
            postData.put("gps", gps);
            postData.put("bundleId", MyApplication.getAppContext().getPackageName());
            LoginManager.getInstance().putAccessToken(postData);

            RequestBody body = getRequestBody(postData.toString());
            Response<JsonNode> resp = service.rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode bodyResp = resp.body();
                int errorCode = bodyResp.get("errorCode").asInt();
                checkErrorCode(errorCode);
                double elapsed = bodyResp.get("elapsed").asDouble();
                MyLogcat.d(TAG, "TEMPO postToWall elapsed " + elapsed);

                if (errorCode == 0) {
                    // If the reply has no "wall" key the result is null, and if it has no "data"
                    // key the nested get throws, which also ends in null.
                    return (ArrayNode) bodyResp.get("data").get("wall");
                }
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Fetches search models from the search entity and returns them as an array.
     */
    public static ArrayNode searchModels() {
        try {
            BananaService service = getService();
            JSONObject postData = new JSONObject();
            postData.put("entity", "search");
            postData.put("method", "models");
            postData.put("bundleId", MyApplication.getAppContext().getPackageName());

            LoginManager.getInstance().putAccessToken(postData);
            RequestBody body = getRequestBody(postData.toString());

            Response<JsonNode> resp = service.rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode bodyResp = resp.body();
                int errorCode = bodyResp.get("errorCode").asInt();
                checkErrorCode(errorCode);
                double elapsed = bodyResp.get("elapsed").asDouble();
                MyLogcat.d(TAG, "TEMPO searchModels elapsed " + elapsed);

                if (errorCode == 0) {
                    return (ArrayNode) bodyResp.get("data");
                }
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Reads the group wall for a category and a linked component id at a position, and returns the
     * array at data.wall.
     */
    public static ArrayNode getTourWall(double latitude, double longitude, String category, String linkedComponent) {
        try {
            BananaService service = getService();
            JSONObject postData = new JSONObject();
            postData.put("entity", "groups");
            postData.put("method", "wall");
            postData.put("category", category);
            postData.put("id", linkedComponent);

            JSONObject gps = new JSONObject();
            gps.put("lat", latitude);
            gps.put("lon", longitude);
            postData.put("gps", gps);
            postData.put("bundleId", MyApplication.getAppContext().getPackageName());
            LoginManager.getInstance().putAccessToken(postData);

            RequestBody body = getRequestBody(postData.toString());
            Response<JsonNode> resp = service.rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode bodyResp = resp.body();
                int errorCode = bodyResp.get("errorCode").asInt();
                checkErrorCode(errorCode);
                double elapsed = bodyResp.get("elapsed").asDouble();
                MyLogcat.d(TAG, "TEMPO getTourWall elapsed " + elapsed);

                if (errorCode == 0) {
                    return (ArrayNode) bodyResp.get("data").get("wall");
                }
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Posts a text message to a group wall and gets the updated wall back in one round trip, from
     * data.wall.
     */
    public static ArrayNode postMessageOnTourWall(double latitude, double longitude, String category, String linkedComponent, String message) {
        try {
            BananaService service = getService();
            JSONObject postData = new JSONObject();
            postData.put("entity", "groups");
            // "postAndWall" is what makes the reply include the wall, which is why this method
            // reads the same nested path as getTourWall.
            postData.put("method", "postAndWall");
            postData.put("category", category);
            postData.put("id", linkedComponent);

            JSONObject data = new JSONObject();
            data.put("text", message);
            data.put("l", Locale.getDefault().getLanguage());
            postData.put("data", data);

            JSONObject gps = new JSONObject();
            gps.put("lat", latitude);
            gps.put("lon", longitude);
            postData.put("gps", gps);
            postData.put("bundleId", MyApplication.getAppContext().getPackageName());
            LoginManager.getInstance().putAccessToken(postData);

            RequestBody body = getRequestBody(postData.toString());
            Response<JsonNode> resp = service.rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode bodyResp = resp.body();
                int errorCode = bodyResp.get("errorCode").asInt();
                checkErrorCode(errorCode);
                double elapsed = bodyResp.get("elapsed").asDouble();
                MyLogcat.d(TAG, "TEMPO getTourWall elapsed " + elapsed);

                if (errorCode == 0) {
                    return (ArrayNode) bodyResp.get("data").get("wall");
                }
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Requests landscape results for a city, a language and a position from the crawler entity,
     * and returns the array at data.results.
     */
    public static ArrayNode getCityLandscape(double latitude, double longitude, String city, String language) {
        try {
            BananaService service = getService();
            JSONObject postData = new JSONObject();
            postData.put("entity", "crawler");
            postData.put("method", "landscape");
            postData.put("city", city);
            postData.put("language", language);

            JSONObject gps = new JSONObject();
            gps.put("lat", latitude);
            gps.put("lon", longitude);
            postData.put("gps", gps);
            postData.put("bundleId", MyApplication.getAppContext().getPackageName());
            LoginManager.getInstance().putAccessToken(postData);

            RequestBody body = getRequestBody(postData.toString());
            Response<JsonNode> resp = service.rapiPhp(body).execute();
            if (resp.code() == 200) {
                JsonNode bodyResp = resp.body();
                int errorCode = bodyResp.get("errorCode").asInt();
                checkErrorCode(errorCode);
                double elapsed = bodyResp.get("elapsed").asDouble();
                MyLogcat.d(TAG, "TEMPO getCityLandscape elapsed " + elapsed);

                if (errorCode == 0) {
                    return (ArrayNode) bodyResp.get("data").get("results");
                }
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Estimates the device's position from its public IP through a fixed external JSON service,
     * bypassing the backend. It returns null on a network error, an empty body or missing fields.
     */
    public static LatLng getLocationFromIp() {
        LatLng retVal = null;
        try {
            OkHttpClient client = new OkHttpClient();
            // This request does not use the Retrofit instance or the gzip body; it is a plain GET
            // with a new client.
            Request request = new Request.Builder()
                    .url("http://freegeoip.net/json/")
                    .build();

            okhttp3.Response response = client.newCall(request).execute();
            ResponseBody body = response.body();
            if (body != null) {
                InputStream responseBody = body.byteStream();
                JsonNode infoLocation = Constants.objectMapper.readTree(responseBody);

                // Both "latitude" and "longitude" must be present; if either is missing, get
                // returns null, asDouble throws, and the result stays null.
                retVal = new LatLng(infoLocation.get("latitude").asDouble(), infoLocation.get("longitude").asDouble());
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
        return retVal;
    }
}
