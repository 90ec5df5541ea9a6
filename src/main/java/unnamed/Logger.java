/*
 * Sends debug messages to Logcat under the single tag Attendance.
 */
package unnamed;

import android.util.Log;

public class Logger {

    private static final String TAG = "Attendance";

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
