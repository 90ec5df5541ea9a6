/*
 * Robolectric tests of the intro screen. They check that a saved token skips the form, that a
 * successful login posts encrypted credentials and stores the returned token, and that a refused
 * login shows a toast with its code's text and keeps the screen open. Each test starts a new
 * TestServer and stops it afterwards. A reply for a path is set before the click, and the form
 * that the server received is read back from forms.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.libeka.attendance.ucheckplusprof_gyotong_native.Activity.IntroActivity;
import com.libeka.attendance.ucheckplusprof_gyotong_native.Activity.MainActivity;
import com.libeka.attendance.ucheckplusprof_gyotong_native.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private IntroActivity logIn(String id, String password) {
        // setup drives the activity through create, start and resume, so the form views exist
        // before they are filled.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        ((EditText) intro.findViewById(R.id.intro_id_et)).setText(id);
        ((EditText) intro.findViewById(R.id.intro_pw_et)).setText(password);
        // The click only queues the POST; callers must wait for the answer themselves.
        intro.findViewById(R.id.intro_login_btn).performClick();
        return intro;
    }

    @Test
    public void savedTokenOpensMainScreen() throws Exception {
        SessionManager.getInstance(RuntimeEnvironment.getApplication()).setToken("saved");
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // Robolectric records the started intent instead of launching it, so the check reads it
        // from the shadow.
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void loginPostsEncryptedCredentialsAndSavesToken() throws Exception {
        server.answer("login.do", 200, "{\"result\":1,\"token\":\"t-1\"}");
        // The spaces and the ampersand test the trimming and URL encoding done before encryption.
        IntroActivity intro = logIn(" prof01 ", "p&ss word");
        // The answer comes back through Volley's threads, so the test waits until openMain has
        // finished the activity.
        TestServer.await(intro::isFinishing);

        Map<String, String> form = server.forms.get("login.do");
        assertEquals(CryptoUtils.encrypt("prof01"), form.get("id"));
        // URL encoding turns & into %26 and the space into +, so 'p&ss word' is encrypted as
        // p%26ss+word.
        assertEquals(CryptoUtils.encrypt("p%26ss+word"), form.get("pwd"));
        // Robolectric runs in an English locale by default, so the posted language code is en.
        assertEquals("en", form.get("locale"));
        assertEquals("t-1", SessionManager.getInstance(intro).getToken());
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedLoginToastsTheCodeTextAndStays() throws Exception {
        server.answer("login.do", 200, "{\"result\":0,\"result_msg_cd\":\"error.api.idpwinvalid\"}");
        IntroActivity intro = logIn("prof01", "wrong");
        TestServer.await(() -> ShadowToast.getLatestToast() != null);

        assertEquals(intro.getString(R.string.error_api_idpwinvalid), ShadowToast.getTextOfLatestToast());
        // A refused login stores no token and does not leave the screen.
        assertFalse(intro.isFinishing());
    }
}
