package pw.com.miralia.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The email and password remembered by the login screen's check box; kept apart from Preference
 * so that they outlive a logout.
 */
public class LoginPreference {

    private static final String USER_NAME = "user_name";
    private static final String PASSWORD = "password";

    private final SharedPreferences preferences;

    private LoginPreference(Context context) {
        preferences = context.getSharedPreferences("miralia_login", Context.MODE_PRIVATE);
    }

    public static LoginPreference getPreference(Context context) {
        return new LoginPreference(context);
    }

    public String getUserName() {
        return preferences.getString(USER_NAME, "");
    }

    public void setUserName(String userName) {
        preferences.edit().putString(USER_NAME, userName).apply();
    }

    public String getPassword() {
        return preferences.getString(PASSWORD, "");
    }

    public void setPassword(String password) {
        preferences.edit().putString(PASSWORD, password).apply();
    }
}
