// Stand-in for the Facebook Android SDK's Facebook client (no Facebook service here): sign-in, the Graph requests and the dialogs this app uses, answered at once from a data file of users (see stubs/facebook-users.json).
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {
	/** System property naming the id of the user who signs in; the first user of the file when unset. */
	public static final String USER_PROPERTY = "facebook.user";
	/** System property naming the users file; relative paths are taken from the working directory. */
	public static final String USERS_FILE_PROPERTY = "facebook.users";
	public static final String DEFAULT_USERS_FILE = "stubs/facebook-users.json";
	private static final String TOKEN_PREFIX = "standin-token-";
	private static final long TOKEN_LIFETIME = 60L * 24 * 3600 * 1000;
	private static final long REFRESH_INTERVAL = 24L * 3600 * 1000;

	private final String appId;
	private String accessToken = null;
	private long accessExpires = 0;
	private long lastAccessUpdate = 0;

	public interface DialogListener {
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}

	public interface ServiceListener {
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(Error e);
	}

	public Facebook(String appId) {
		this.appId = appId;
	}

	public String getAppId() {
		return appId;
	}

	/** Signs in the user named by the facebook.user setting, granting what is asked, and calls back at once. */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		JSONObject user;
		try {
			user = findUser(System.getProperty(USER_PROPERTY));
		} catch (Exception e) {
			listener.onError(new DialogError(e.toString()));
			return;
		}
		if (user == null) {
			listener.onFacebookError(new FacebookError("no such user: " + System.getProperty(USER_PROPERTY)));
			return;
		}
		setAccessToken(TOKEN_PREFIX + user.optString("id"));
		setAccessExpires(System.currentTimeMillis() + TOKEN_LIFETIME);
		listener.onComplete(tokenValues());
	}

	/** authorize has already called back; nothing is pending. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
		lastAccessUpdate = System.currentTimeMillis();
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	private boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/** True for a valid token last refreshed a day or more ago. */
	public boolean shouldExtendAccessToken() {
		return isSessionValid() && System.currentTimeMillis() - lastAccessUpdate >= REFRESH_INTERVAL;
	}

	/** Renews the token of a known user at once; a token naming nobody gets onFacebookError. */
	public boolean extendAccessToken(Context context, ServiceListener listener) {
		try {
			if (userForToken() == null) {
				listener.onFacebookError(new FacebookError("invalid access token"));
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		setAccessToken(accessToken);
		setAccessExpires(System.currentTimeMillis() + TOKEN_LIFETIME);
		listener.onComplete(tokenValues());
		return true;
	}

	/** The old REST API: answers "friends.getAppUsers" with the ids of the token user's friends who use the app. */
	public String request(String graphPath, Bundle parameters)
			throws FileNotFoundException, MalformedURLException, IOException {
		return request(graphPath, parameters, "GET");
	}

	/** Answers "me", "me/friends", "me/permissions" and an action POST on "me/<namespace>:<action>" for the token's user. */
	public String request(String graphPath, Bundle parameters, String httpMethod)
			throws FileNotFoundException, MalformedURLException, IOException {
		try {
			JSONObject me = userForToken();
			if (me == null) {
				return error("OAuthException", "Invalid OAuth access token.");
			}
			if (graphPath.equals("me")) {
				JSONObject profile = new JSONObject(me.toString());
				profile.remove("friends");
				profile.remove("permissions");
				profile.remove("app_user");
				return profile.toString();
			}
			if (graphPath.equals("me/friends")) {
				JSONArray data = new JSONArray();
				JSONArray ids = me.optJSONArray("friends");
				for (int i = 0; ids != null && i < ids.length(); i++) {
					JSONObject friend = findUser(ids.getString(i));
					if (friend != null) {
						data.put(new JSONObject().put("id", friend.getString("id")).put("name", friend.optString("name"))
								.put("picture", new JSONObject().put("data", new JSONObject()
										.put("url", pictureOf(friend)).put("is_silhouette", false))));
					}
				}
				return new JSONObject().put("data", data).toString();
			}
			if (graphPath.equals("me/permissions")) {
				JSONObject granted = new JSONObject();
				JSONArray names = me.optJSONArray("permissions");
				for (int i = 0; names != null && i < names.length(); i++) {
					granted.put(names.getString(i), 1);
				}
				return new JSONObject().put("data", new JSONArray().put(granted)).toString();
			}
			if (graphPath.startsWith("me/") && graphPath.contains(":") && "POST".equals(httpMethod)) {
				return new JSONObject().put("id", String.valueOf(System.currentTimeMillis())).toString();
			}
			return error("GraphMethodException", "Unsupported request: " + httpMethod + " " + graphPath);
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** "apprequests" and "feed" complete at once, as if the user had sent them. */
	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		try {
			if (userForToken() == null) {
				listener.onFacebookError(new FacebookError("invalid access token"));
				return;
			}
		} catch (Exception e) {
			listener.onError(new DialogError(e.toString()));
			return;
		}
		Bundle values = new Bundle();
		if (action.equals("apprequests")) {
			values.putString("request", String.valueOf(System.currentTimeMillis()));
			String to = parameters.getString("to");
			String[] ids = to == null || to.length() == 0 ? new String[0] : to.split(",");
			for (int i = 0; i < ids.length; i++) {
				values.putString("to[" + i + "]", ids[i]);
			}
		} else {
			values.putString("post_id", String.valueOf(System.currentTimeMillis()));
		}
		listener.onComplete(values);
	}

	private Bundle tokenValues() {
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", String.valueOf((accessExpires - System.currentTimeMillis()) / 1000));
		return values;
	}

	private JSONObject userForToken() throws IOException, JSONException {
		if (!isSessionValid() || !accessToken.startsWith(TOKEN_PREFIX)) {
			return null;
		}
		return findUser(accessToken.substring(TOKEN_PREFIX.length()));
	}

	/** The user with this id, or the first user when id is null. */
	private static JSONObject findUser(String id) throws IOException, JSONException {
		String path = System.getProperty(USERS_FILE_PROPERTY, DEFAULT_USERS_FILE);
		JSONArray users = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8))
				.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			JSONObject user = users.getJSONObject(i);
			if (id == null || id.equals(user.optString("id"))) {
				return user;
			}
		}
		return null;
	}

	private static String pictureOf(JSONObject user) {
		return user.optString("picture", "https://graph.facebook.com/" + user.optString("id") + "/picture");
	}

	private static String error(String type, String message) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("type", type).put("message", message)).toString();
	}
}
