package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/** The session token that log-in saves and every request sends. */
public class SessionManager {

    static final String PREFS = "session";
    private static final String KEY_TOKEN = "token";

    private final SharedPreferences prefs;

    private SessionManager(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static SessionManager getInstance(Context context) {
        return new SessionManager(context);
    }

    /** The saved token, or "" when there is none, since Volley refuses a null parameter. */
    public String getToken() {
        return prefs.getString(KEY_TOKEN, "");
    }

    public void setToken(String token) {
        prefs.edit().putString(KEY_TOKEN, token).commit();
    }

    public void clear() {
        prefs.edit().clear().commit();
    }
}
