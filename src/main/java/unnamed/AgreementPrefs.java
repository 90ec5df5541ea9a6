/*
 * Wraps the agreement preferences file, which holds a consent flag that defaults to false and a
 * MAC address read from the Wi-Fi service on first use and cached in the same file. Each
 * getInstance call builds a new wrapper, but every wrapper reads and writes the same stored
 * values.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/** The user's consent to send device information, and the device address that it covers. */
public class AgreementPrefs {

    /**
     * Package-private so AppUtils.clearAllData can wipe this file, which clears the flag and the
     * cached address together.
     */
    static final String PREFS = "agreement";
    private static final String KEY_AGREED = "agreed";
    private static final String KEY_MAC_ADDRESS = "mac_address";

    private final Context context;
    private final SharedPreferences prefs;

    private AgreementPrefs(Context context) {
        // The application context is kept, so holding this object does not keep an activity alive.
        this.context = context.getApplicationContext();
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static AgreementPrefs getInstance(Context context) {
        return new AgreementPrefs(context);
    }

    public boolean isAgreed() {
        return prefs.getBoolean(KEY_AGREED, false);
    }

    public void setAgreed(boolean agreed) {
        prefs.edit().putBoolean(KEY_AGREED, agreed).commit();
    }

    /** The Wi-Fi MAC address, read once and then kept; "" when the device gives none. */
    public String getMacAddress() {
        String macAddress = prefs.getString(KEY_MAC_ADDRESS, null);
        if ( macAddress == null ) {
            WifiInfo info = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            macAddress = (info == null || info.getMacAddress() == null) ? "" : info.getMacAddress();
            // Whatever was read, even an empty result, is stored, so the Wi-Fi service is asked
            // only once until the file is cleared.
            prefs.edit().putString(KEY_MAC_ADDRESS, macAddress).commit();
        }
        return macAddress;
    }
}
