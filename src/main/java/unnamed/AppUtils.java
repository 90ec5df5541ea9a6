package unnamed;

import android.content.Context;

import com.libeka.attendance.ucheckplusprof_gyotong_native.Activity.PushSettingActivity;
import com.libeka.attendance.ucheckplusprof_gyotong_native.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AppUtils {

    /** Clears the session, the consent and the push settings. */
    public static void clearAllData(Context context) {
        for (String name : new String[] { SessionManager.PREFS, AgreementPrefs.PREFS, PushSettingActivity.PREFS }) {
            context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
        }
    }

    /**
     * The text for a server message code, from the string resource named after it with dots as
     * underscores (error.api.tokeninvalid is R.string.error_api_tokeninvalid).
     */
    public static String getMessage(String code, Context context) {
        int id = context.getResources().getIdentifier(code.replace('.', '_'), "string", context.getPackageName());
        return context.getString(id != 0 ? id : R.string.unknown_error);
    }

    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    public static String getLocale(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }
}
