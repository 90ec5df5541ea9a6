/*
 * Robolectric tests of the settings fragment, reached through MainActivity's settings button. They
 * cover the consent checkbox image, the checks and confirmation in front of the phone change
 * request, the success, refusal and failure replies to phoneInit.do, the confirmed wipe that
 * restarts at the intro screen, and the push settings button. Each test first loads the student
 * list from an empty userList.do reply, because MainActivity shows that list first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import com.libeka.attendance.ucheckplusprof_gyotong_native.Activity.IntroActivity;
import com.libeka.attendance.ucheckplusprof_gyotong_native.Activity.MainActivity;
import com.libeka.attendance.ucheckplusprof_gyotong_native.Activity.PushSettingActivity;
import com.libeka.attendance.ucheckplusprof_gyotong_native.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

    private TestServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // MainActivity adds the student list on start, and the list posts userList.do, so an empty
        // reply is prepared first.
        server.answer("userList.do", 200, "{\"result\":1,\"value\":[]}");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting for that answer keeps it from arriving while a settings test is running.
        TestServer.awaitAnswer();
        // Drops dialogs left from loading the list, so getLatestAlertDialog later returns only
        // those that the settings screen shows.
        ShadowAlertDialog.reset();
        activity.findViewById(R.id.main_settings_btn).performClick();
        // Runs the queued fragment transaction so the settings views exist before any test touches
        // them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void clickChangePhone(String id, String password) {
        ((EditText) activity.findViewById(R.id.setting_student_id_field_et)).setText(id);
        ((EditText) activity.findViewById(R.id.setting_student_pw_field_et)).setText(password);
        // Each call overwrites both fields, so earlier input never carries over between attempts.
        activity.findViewById(R.id.setting_change_phonenumber_btn).performClick();
    }

    private void confirm() {
        // Presses OK on the dialog opened by the last click; idling the main looper then runs the
        // work the button posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void agreementImageTogglesTheStoredFlag() {
        ImageView image = activity.findViewById(R.id.setting_agreement_iv);
        // After one click the stored consent is false and the image is unchecked; a second click
        // flips both back.
        image.performClick();
        assertFalse(AgreementPrefs.getInstance(activity).isAgreed());
        assertEquals(android.R.drawable.checkbox_off_background, shadowOf(image.getDrawable()).getCreatedFromResId());
        image.performClick();
        assertTrue(AgreementPrefs.getInstance(activity).isAgreed());
        assertEquals(android.R.drawable.checkbox_on_background, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void phoneChangeChecksConsentIdAndPasswordInOrder() {
        // Consent is switched off first, so the consent check is the one that fails even though id
        // and password are empty too.
        activity.findViewById(R.id.setting_agreement_iv).performClick();
        clickChangePhone("", "");
        assertEquals(activity.getString(R.string.agree_warning), ShadowToast.getTextOfLatestToast());
        // With consent on again, the empty id fails while a password is given; the next attempt
        // has an id and an empty password, so the order consent, id, password is checked step by
        // step.
        activity.findViewById(R.id.setting_agreement_iv).performClick();
        clickChangePhone("", "pw");
        assertEquals(activity.getString(R.string.id_warning), ShadowToast.getTextOfLatestToast());
        clickChangePhone("prof01", "");
        assertEquals(activity.getString(R.string.pw_warning), ShadowToast.getTextOfLatestToast());
        // No confirmation dialog appeared, so none of the three attempts got as far as asking to
        // send.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void acceptedPhoneChangePostsEncryptedCredentialsAndShowsSent() throws Exception {
        // Gives the shadow Wi-Fi service a known address, which AgreementPrefs reads on first use
        // and the request sends as maddr.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("0a:1b:2c:3d:4e:5f");
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        server.answer("phoneInit.do", 200, "{\"result\":1}");
        // The spaces and the ampersand test trimming and URL encoding: ' p&ss ' becomes p%26ss
        // before encryption.
        clickChangePhone(" prof01 ", " p&ss ");
        // The request is sent only after the confirmation dialog is accepted.
        confirm();
        TestServer.awaitAnswer();

        Map<String, String> form = server.forms.get("phoneInit.do");
        assertEquals(CryptoUtils.encrypt("prof01"), form.get("id"));
        assertEquals(CryptoUtils.encrypt("p%26ss"), form.get("pwd"));
        assertEquals("0a:1b:2c:3d:4e:5f", form.get("maddr"));
        assertEquals("en", form.get("locale"));
        // Success is reported in a dialog, while a refusal is reported in a toast.
        assertEquals(activity.getString(R.string.change_phonenumber_sent),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void refusedPhoneChangeToastsAndFailedOneShowsNetworkError() throws Exception {
        // A refusal is shown as a toast with the code's text, just as on the intro screen.
        server.answer("phoneInit.do", 200, "{\"result\":0,\"result_msg_cd\":\"error.api.idpwinvalid\"}");
        clickChangePhone("prof01", "wrong");
        confirm();
        TestServer.awaitAnswer();
        assertEquals(activity.getString(R.string.error_api_idpwinvalid), ShadowToast.getTextOfLatestToast());

        // A 500 status with an empty body takes Volley's error path, which shows the network error
        // dialog instead of a toast.
        server.answer("phoneInit.do", 500, "");
        clickChangePhone("prof01", "pw");
        confirm();
        TestServer.awaitAnswer();
        assertEquals(activity.getString(R.string.network_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void confirmedWipeClearsDataAndRestartsAtIntro() {
        // A token is stored first so the test can see the wipe clear it.
        SessionManager.getInstance(activity).setToken("token-1");
        activity.findViewById(R.id.setting_clear_all_btn).performClick();
        confirm();
        // After the wipe, getToken falls back to its default and consent reads false again.
        assertEquals("", SessionManager.getInstance(activity).getToken());
        assertFalse(AgreementPrefs.getInstance(activity).isAgreed());
        // The wipe opens the intro screen and finishes this activity.
        assertEquals(IntroActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pushButtonOpensPushSettings() {
        // The button starts PushSettingActivity instead of swapping a fragment.
        activity.findViewById(R.id.setting_push_setting_btn).performClick();
        assertEquals(PushSettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
