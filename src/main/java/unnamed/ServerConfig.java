package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The attendance server's base URL. A run or a test points the app at another server by writing
 * KEY_BASE_URL into the PREFS preferences.
 */
public class ServerConfig {

    public static final String PREFS = "server";
    public static final String KEY_BASE_URL = "base_url";
    private static final String DEFAULT_BASE_URL = "https://attendance.example/edrone";

    private final SharedPreferences prefs;

    private ServerConfig(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static ServerConfig getInstance(Context context) {
        return new ServerConfig(context);
    }

    public String getBaseUrl() {
        return prefs.getString(KEY_BASE_URL, DEFAULT_BASE_URL);
    }
}
