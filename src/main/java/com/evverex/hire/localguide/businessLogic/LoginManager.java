/*
 * Keeps the signed-in user's session in a lazily created singleton and persists the login response
 * in shared preferences. login rebuilds the session from that saved response when present.
 * Otherwise it calls the server with the provider chosen by the saved loginType and the
 * credentials given to setAccessTokenAndLoginType, then saves the result. The token it extracts is
 * used by putAccessToken to add an auth object to request bodies, and the info object feeds the
 * profile getters. logout signs out of the provider, clears local data and the saved response, and
 * drops the singleton.
 */
package com.evverex.hire.localguide.businessLogic;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.FileManager;
import com.evverex.hire.localguide.library.MyLogcat;
import com.evverex.hire.localguide.library.SharePreferencesManager;
import com.evverex.hire.localguide.library.SqliteStorage;
import com.evverex.hire.localguide.rapi.Rapi;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONObject;

public class LoginManager {
	private static final String TAG = "LoginManager";
	
	/**
	 * Login type codes stored under the loginType preference; login and getLoginTypeString map
	 * FACEBOOK, GOOGLE and CUSTOM to provider names, and logout writes NONE.
	 */
	public static final int FACEBOOK = 919;
	public static final int CUSTOM = 144;
	public static final int GOOGLE = 372;
	public static final int NONE = 260;
	/**
	 * Returned by login when no provider type is set or the server call gives no result.
	 */
	public static final int OFFLINE = -10;
	
	private static LoginManager loginManager;
	private String email, passwordAccessToken, userId;
	public String loginToken;
	private ObjectNode customData, facebookData, googleData;
	/**
	 * The info object of the login response; the profile getters read it and fall back to defaults
	 * when it is null.
	 */
	private ObjectNode infoLogin;	
	
	public static LoginManager getInstance() {
		if (loginManager == null) {
			loginManager = new LoginManager();
		}
		return loginManager;
	}
	
	/**
	 * Returns 0 on success, OFFLINE, or the server's non-zero errorCode; once a token is held it
	 * returns 0 at once without reading storage.
	 */
	public int login() {
		if (loginToken != null) return 0;
		
		String provider = null;
		int loginType = SharePreferencesManager.getMe().getGenericInt("loginType");
		switch (loginType) {
		case FACEBOOK:
			provider = "facebook";
			break;
		case GOOGLE:
			provider = "google";
			break;
		case CUSTOM:
			provider = "internal";
			break;
		}

		ObjectNode dataLogin = null;
		String dataLoginString = SharePreferencesManager.getMe().getGenericString("dataLogin");
		// A saved response is reused without a network call, so credentials are only needed when
		// nothing is saved.
		if (dataLoginString != null) {
			try {
				dataLogin = (ObjectNode) Constants.objectMapper.readTree(dataLoginString);
			} catch (IOException e) {}		
		}
		if (dataLogin == null) {
			if (provider == null) return LoginManager.OFFLINE;
			// Uses the credentials from setAccessTokenAndLoginType; the token-only setter leaves
			// email as it was.
			JsonNode result = Rapi.login(provider, passwordAccessToken, email);
			if (result == null) return LoginManager.OFFLINE;
			MyLogcat.w("Banana","LoginResult errorCode = " + result.path("errorCode").asInt(0));
			int errorCode = result.path("errorCode").asInt(0);
			if (errorCode != 0) return errorCode;
			// Saved before the token is extracted, so the next login can run from the saved copy.
			dataLogin = (ObjectNode) result.get("data");
			try {
				SharePreferencesManager.getMe().setGenericString("dataLogin", Constants.objectMapper.writeValueAsString(dataLogin));
			} catch (JsonProcessingException e) {
				MyLogcat.e(TAG, e.getMessage(), e);
			}
		}
		
		loginToken = dataLogin.get("access_token").asText();
		
		JsonNode infoLoginTmp = dataLogin.get("info");
		// loginToken is already set at this point, so a later login call returns 0 even after
		// OFFLINE here.
		if (!infoLoginTmp.isObject()) return LoginManager.OFFLINE;
		infoLogin = (ObjectNode) infoLoginTmp;
		
		userId = infoLogin.get("id").asText();
		email = infoLogin.get("email").asText();
		// Each provider object is null when info lacks that key.
		facebookData = (ObjectNode) infoLogin.get("facebook");
		googleData = (ObjectNode) infoLogin.get("google");
		customData = (ObjectNode) infoLogin.get("internal");

		return 0;
	}
	
	public String getEmail() {
		return email;
	}

	/**
	 * Keeps the token in memory only; just the type is persisted.
	 */
	public void setAccessTokenAndLoginType(int loginType, String accessToken) {
		this.passwordAccessToken = accessToken;
		SharePreferencesManager.getMe().setGenericInt("loginType", loginType);
	}
		
	/**
	 * Email and password are kept in memory only; just the type is persisted.
	 */
	public void setAccessTokenAndLoginType(int loginType, String email, String password) {
		this.passwordAccessToken = password;
		this.email = email;
		SharePreferencesManager.getMe().setGenericInt("loginType", loginType);
	}
	
	public int getLoginType() {
		return SharePreferencesManager.getMe().getGenericInt("loginType");
	}
	
	/**
	 * Returns null for NONE or any code other than the three provider types.
	 */
	public String getLoginTypeString() {
		String loginType = null;
		switch (SharePreferencesManager.getMe().getGenericInt("loginType")) {
		case LoginManager.FACEBOOK:
			loginType = "facebook";
			break;
		case LoginManager.GOOGLE:
			loginType = "google";
			break;
		case LoginManager.CUSTOM:
			loginType = "internal";
			break;
		}
		return loginType;
	}
	
	/**
	 * Four outcomes: a failed login with no provider type adds an anonymous auth with an empty
	 * token and provider internal; a failed login with a type returns null; a successful login
	 * with no type returns null; otherwise the token and provider name are added. The auth goes
	 * into postData itself, which is then returned.
	 */
	public JSONObject putAccessToken(JSONObject postData) throws Exception {
		String loginType = getLoginTypeString();
		int errorCode = login();
		if (errorCode != 0) {
			if (loginType == null) {
				JSONObject auth = new JSONObject();
				auth.put("access_token","");
				auth.put("provider","internal");
				postData.put("auth", auth);
			} else {
				return null;
			}
		} else {
			if (loginType == null) {
				return null;
			} else {
				// Login type requires log in.
				JSONObject auth = new JSONObject();
				auth.put("access_token", loginToken);
				auth.put("provider", loginType);
				postData.put("auth", auth);
			}
		}
		return postData;
	}
	
	public String getAccessToken() {
		return loginToken;
	}
	
	/**
	 * Updates info inside the saved response so a later login picks it up; the in-memory copy is
	 * replaced even when nothing is saved.
	 */
	public void setInfoLogin(ObjectNode infoLogin) {
		ObjectNode dataLogin = null;
		String dataLoginString = SharePreferencesManager.getMe().getGenericString("dataLogin");
		if (dataLoginString != null) {
			try {
				dataLogin = (ObjectNode) Constants.objectMapper.readTree(dataLoginString);
			} catch (IOException e) {}		
		}
		if (dataLogin != null) {
			dataLogin.set("info", infoLogin);
			try {
				SharePreferencesManager.getMe().setGenericString("dataLogin", Constants.objectMapper.writeValueAsString(dataLogin));
			} catch (JsonProcessingException e) {
				MyLogcat.e(TAG, e.getMessage(), e);
			}
		}
		this.infoLogin = infoLogin;
	}
	
	/**
	 * Reloads info from the saved response on each call, overwriting the in-memory copy; without a
	 * saved response it returns that copy unchanged.
	 */
	public ObjectNode getInfoLogin() {

		ObjectNode dataLogin = null;
		String dataLoginString = SharePreferencesManager.getMe().getGenericString("dataLogin");
		if (dataLoginString != null) {
			try {
				dataLogin = (ObjectNode) Constants.objectMapper.readTree(dataLoginString);
			} catch (IOException e) {}		
		}
		if (dataLogin != null) {
			infoLogin = (ObjectNode) dataLogin.get("info");
		}
		
		return infoLogin;
	}
	
	public ObjectNode getFacebookData() {
		return facebookData;
	}
	
	public ObjectNode getGoogleData() {
		return googleData;
	}

	public String getNickName() {
		if (infoLogin == null) return "";
		else return infoLogin.path("publicNick").asText();
	}
	
	public String getDescription() {
		if (infoLogin != null) return infoLogin.path("description").asText();
		else return "";
	}
	
	/**
	 * Falls back to a one-element array with the device language when there is no info or
	 * languages is not an array.
	 */
	public ArrayNode getLanguages() {
		ArrayNode result = null;
		if (infoLogin != null) {
			JsonNode languages = infoLogin.path("languages");
			if (languages.isArray()) 
				result = (ArrayNode) infoLogin.path("languages");
			else {
				result = Constants.objectMapper.createArrayNode();
				result.add(Locale.getDefault().getLanguage());
			}
		} else {
			result = Constants.objectMapper.createArrayNode();
			result.add(Locale.getDefault().getLanguage());			
		}
		return result;
	}
	
	public String getUserLevel() {
		// userType as text, giving "0" when it is absent because asInt yields 0 for a missing
		// field.
		if (infoLogin != null) return "" + infoLogin.path("userType").asInt();
		else return "0";
	}
	
	public int getUserLevelInt() {
		if (infoLogin != null) return infoLogin.path("userType").asInt();
		else return 0;
	}
	
	public String getProfilePictureUrl() {
		return getProfilePictureUrl(getLoginType(), this);
	}
	
	/**
	 * Tries, in order, the picture in info, a 256 by 256 Facebook Graph URL built from the
	 * Facebook id, the Google picture, and finally an empty string.
	 */
	public static String getProfilePictureUrl(int loginType, LoginManager loginManager) {
		String profilePictureUrl = null;

		// Use the picture from the stored login info, if any.
		if (loginManager.infoLogin != null) {
			profilePictureUrl = loginManager.infoLogin.path("picture").asText(null);
			if (profilePictureUrl != null) return profilePictureUrl;
		}

		// Take the picture from FB/Google.
		if (loginManager.facebookData != null) {
			String id = loginManager.facebookData.get("id").asText();
			profilePictureUrl = "https://graph.facebook.com/v2.7/"+id+"/picture?width=256&height=256";
		} else if (loginManager.googleData != null) {
			profilePictureUrl = loginManager.googleData.path("picture").asText();
		} else {
			profilePictureUrl = "";
		}
		
		return profilePictureUrl;
	}
	
	/**
	 * Same order as getProfilePictureUrl with a 512 by 512 image; null info gives an empty string,
	 * and info with no picture, facebook or google entry gives null.
	 */
	public static String getProfilePictureUrlFromUserInfo(ObjectNode userInfo) {
		String profilePictureUrl = null;
		if (userInfo == null) {
			profilePictureUrl = "";
		} else {
			profilePictureUrl = userInfo.path("picture").asText(null);
			if (profilePictureUrl != null) return profilePictureUrl;
			JsonNode providerData = null;
			providerData = userInfo.get("facebook");
			if (providerData != null) {
				String id = providerData.get("id").asText();
				profilePictureUrl = "https://graph.facebook.com/v2.7/"+id+"/picture?width=512&height=512";
			} else {
				providerData = userInfo.get("google");
				if (providerData != null) {
					profilePictureUrl = providerData.get("picture").asText();
				}
			}
		}
		return profilePictureUrl;
	}
	
	/**
	 * Reads provider data from the static singleton rather than this; returns null when the
	 * nickname is blank and neither provider object exists.
	 */
	public String getNickNameFromFacebookOrGoogle() {
		String nickName = getNickName();
		if (nickName == null || nickName.trim().length() <= 0) {
			if (loginManager.facebookData != null) {
				nickName = loginManager.facebookData.path("name").asText();
			} else if (loginManager.googleData != null) {
				nickName = loginManager.googleData.path("name").asText();
			} else nickName = null;
		}
		return nickName;
	}
	
	public String getUserId() {
		return userId;
	}
	
	/**
	 * The token is cleared first and the singleton is dropped last, so the next getInstance starts
	 * empty while any reference already held keeps its old fields.
	 */
	public void logout(GoogleApiClient mGoogleApiClient) {
		loginToken = null;
		int loginType = getLoginType();
		switch (loginType) {
		case FACEBOOK:
			com.facebook.login.LoginManager.getInstance().logOut();
			break;
		case GOOGLE:
			if (mGoogleApiClient != null) {
				Auth.GoogleSignInApi.signOut(mGoogleApiClient);
			}
			break;
		default:
			break;
		}
		SharePreferencesManager.getMe().setGenericInt("loginType", NONE);
		// Removes cached message and provider files and every SQLite table, so the next account
		// starts with no local data.
		FileManager.emptyDir("messages/");
		FileManager.emptyDir("providers/");
		SqliteStorage.getInstance().dropAllTables();
		// Clearing the saved response makes the next login call the server.
		SharePreferencesManager.getMe().setGenericString("dataLogin", null);
		loginManager = null;
	}

	/**
	 * True once login has set a token on this instance.
	 */
	public boolean isLogged() {
		return loginToken != null;
	}

	public boolean getEverybodyCanConnectWithMe() {
		// Sharing flags default to true when info or the field is missing.
		if (infoLogin != null) return infoLogin.path("everybodyCanConnectWithMe").asBoolean(true);
		else return true;
	}
	
	public boolean getSharePhotoAndName() {
		if (infoLogin != null) return infoLogin.path("sharePhotoAndName").asBoolean(true);
		else return true;
	}
}
