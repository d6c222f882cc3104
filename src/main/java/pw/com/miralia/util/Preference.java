package pw.com.miralia.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import pw.com.miralia.activity.LoginActivity;

/**
 * The signed-in session: the user's data as the server sent it, and the sync timestamp and root
 * path. Logging out clears it all; the remembered credentials live apart in LoginPreference.
 */
public class Preference {

    private static final String USER_INFO = "user_info";
    private static final String TIMESTAMP = "timestamp";
    private static final String ROOT_PATH = "root_path";

    private final Context context;
    private final SharedPreferences preferences;

    private Preference(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("miralia_session", Context.MODE_PRIVATE);
    }

    public static Preference getPreference(Context context) {
        return new Preference(context);
    }

    public void saveUserInfo(String userInfo) {
        preferences.edit().putString(USER_INFO, userInfo).apply();
    }

    /**
     * The saved JSON of the user's data, or null when nobody is signed in.
     */
    public String getUserInfo() {
        return preferences.getString(USER_INFO, null);
    }

    /**
     * Ends the session and returns to the login screen.
     */
    public void logoutUser() {
        preferences.edit().clear().apply();
        context.startActivity(new Intent(context, LoginActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * The server time of the last sync, "0" before the first one.
     */
    public String getTimestamp() {
        return preferences.getString(TIMESTAMP, "0");
    }

    public void setTimestamp(String timestamp) {
        preferences.edit().putString(TIMESTAMP, timestamp).apply();
    }

    public String getRootPath() {
        return preferences.getString(ROOT_PATH, "");
    }

    public void setRootPath(String rootPath) {
        preferences.edit().putString(ROOT_PATH, rootPath).apply();
    }
}
