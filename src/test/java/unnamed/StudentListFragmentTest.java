/*
 * Robolectric tests of the student list that MainActivity opens first. They check the userList.do
 * form and the initial name order, searching and sorting by accumulated time, opening a student's
 * detail, and the replies for an invalid token, a refusal without a code, a malformed body and an
 * HTTP error. They also check the empty view, and that a reply arriving after the fragment is
 * removed causes no failure. setUp stores a token because the list request sends it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.libeka.attendance.ucheckplusprof_gyotong_native.Activity.AttendanceViewingDetailActivity;
import com.libeka.attendance.ucheckplusprof_gyotong_native.Activity.IntroActivity;
import com.libeka.attendance.ucheckplusprof_gyotong_native.Activity.MainActivity;
import com.libeka.attendance.ucheckplusprof_gyotong_native.R;
import com.libeka.attendance.ucheckplusprof_gyotong_native.VO_StudentList.StudentItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StudentListFragmentTest {

    /**
     * Three students in neither name nor time order: by name Choi, Lee, Park; by total_accrue_time
     * Park 300, Choi 200, Lee 120. Only Lee carries attend_time and attend_no, which the detail
     * test reads.
     */
    private static final String STUDENTS = "{\"result\":1,\"value\":["
            + "{\"account_id\":\"s2\",\"account_nm\":\"Lee\",\"dept_nm\":\"Logistics\",\"total_accrue_time\":120,\"attend_time\":\"09:10\",\"attend_no\":4},"
            + "{\"account_id\":\"s3\",\"account_nm\":\"Park\",\"dept_nm\":\"Railway\",\"total_accrue_time\":300},"
            + "{\"account_id\":\"s1\",\"account_nm\":\"Choi\",\"dept_nm\":\"Railway\",\"total_accrue_time\":200}]}";

    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        SessionManager.getInstance(RuntimeEnvironment.getApplication()).setToken("token-1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The names of the rows on screen, top to bottom. */
    static List<String> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.lecture_student_list_rv);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            String text = ((TextView) list.getChildAt(i)).getText().toString();
            // The rows are expected to start with the name followed by ' (', so the name is cut at
            // that marker; a row without it would make indexOf return -1 and substring throw.
            names.add(text.substring(0, text.indexOf(" (")));
        }
        return names;
    }

    private Activity open(int status, String body) throws Exception {
        server.answer("userList.do", status, body);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Returns only after the first userList.do answer has been handled.
        TestServer.awaitAnswer();
        return activity;
    }

    private static String latestDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void listPostsTokenAndQueryAndShowsStudentsInNameOrder() throws Exception {
        Activity activity = open(200, STUDENTS);
        assertEquals("token-1", server.forms.get("userList.do").get("token"));
        // An untouched search field is sent as an empty query.
        assertEquals("", server.forms.get("userList.do").get("query"));
        // The reply lists Lee, Park, Choi, and the screen shows them sorted by name.
        assertEquals(Arrays.asList("Choi", "Lee", "Park"), rows(activity));
    }

    @Test
    public void searchReloadsWithTheTypedText() throws Exception {
        Activity activity = open(200, STUDENTS);
        server.answer("userList.do", 200, "{\"result\":1,\"value\":[{\"account_nm\":\"Park\"}]}");
        ((EditText) activity.findViewById(R.id.user_list_query_et)).setText(" Pa");
        activity.findViewById(R.id.user_list_search_btn).performClick();
        TestServer.awaitAnswer();
        assertEquals(" Pa", server.forms.get("userList.do").get("query"));
        assertEquals(Arrays.asList("Park"), rows(activity));

        server.answer("userList.do", 500, "");
        activity.findViewById(R.id.user_list_search_btn).performClick();
        TestServer.awaitAnswer();
        // A failed reload empties the list instead of leaving the previous results on screen.
        assertEquals(Arrays.asList(), rows(activity));
    }

    @Test
    public void leavingBeforeTheAnswerDropsIt() throws Exception {
        server.answer("userList.do", 500, "");
        // Create and start, without resume, are enough to send the first request.
        FragmentManager fragments = Robolectric.buildActivity(MainActivity.class).create().start().get().getFragmentManager();
        while (!server.forms.containsKey("userList.do")) Thread.sleep(10);
        // Gives the 500 answer time to return before the fragment is removed.
        Thread.sleep(500);
        // commitNow removes and destroys the fragment at once, and BaseFragment.onDestroy cancels
        // its queue.
        fragments.beginTransaction().remove(fragments.findFragmentById(R.id.main_container)).commitNow();
        // Idling runs any delivery still waiting for the main thread; the test passes when nothing
        // throws, because Volley does not deliver a cancelled request's error.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void spinnerSortsByMostAndLeastTime() throws Exception {
        Activity activity = open(200, STUDENTS);
        Spinner spinner = activity.findViewById(R.id.lecture_student_method_spinner);
        // Position 1 sorts by most time: Park 300, Choi 200, Lee 120.
        spinner.setSelection(1);
        // The sort follows the spinner's selection callback, so the test waits for the rows to
        // change instead of checking at once.
        TestServer.await(() -> rows(activity).equals(Arrays.asList("Park", "Choi", "Lee")));
        spinner.setSelection(2);
        // Position 2 puts the least time first: Lee 120, Choi 200, Park 300.
        TestServer.await(() -> rows(activity).equals(Arrays.asList("Lee", "Choi", "Park")));
    }

    @Test
    public void tappingAStudentOpensItsDetail() throws Exception {
        Activity activity = open(200, STUDENTS);
        ((RecyclerView) activity.findViewById(R.id.lecture_student_list_rv)).getChildAt(1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AttendanceViewingDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("s2", ((StudentItem) intent.getSerializableExtra("FOREIGN_STUDENT_ITEM")).accountId);

        // Starts the detail screen with the same intent the list produced, so the item goes
        // through Serializable as it would on a device.
        Activity detail = Robolectric.buildActivity(AttendanceViewingDetailActivity.class, intent).setup().get();
        ViewGroup content = detail.findViewById(android.R.id.content);
        String text = ((TextView) content.getChildAt(0)).getText().toString();
        // Each of Lee's fields must appear in the detail text, including attend time and number,
        // which the list row does not show.
        for (String shown : new String[] {"Lee", "s2", "Logistics", "120", "09:10", "4"}) {
            assertTrue(text, text.contains(shown));
        }
    }

    @Test
    public void invalidTokenShowsItsTextAndOkRestartsAtIntro() throws Exception {
        // An invalid token is answered with a dialog holding the code's text, not a toast.
        Activity activity = open(200, "{\"result\":0,\"result_msg_cd\":\"error.api.tokeninvalid\"}");
        assertEquals(activity.getString(R.string.error_api_tokeninvalid), latestDialogMessage());

        // Pressing OK is what logs out; idling runs the work the button posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intent.getComponent().getClassName());
        // CLEAR_TASK means no earlier screen remains under the intro.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isFinishing());
        // The logout also clears the stored token.
        assertEquals("", SessionManager.getInstance(activity).getToken());
    }

    @Test
    public void refusalWithoutCodeToastsNoData() throws Exception {
        // With result 0 and no result_msg_cd, the expected text is no_data.
        Activity activity = open(200, "{\"result\":0}");
        assertEquals(activity.getString(R.string.no_data), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void badBodyAndHttpErrorShowTheNetworkErrorDialog() throws Exception {
        // result 1 without a value array counts as a bad body and shows the network error dialog.
        Activity activity = open(200, "{\"result\":1}");
        assertEquals(activity.getString(R.string.network_error), latestDialogMessage());

        // Resets dialogs so the next check sees only the one from the HTTP error.
        ShadowAlertDialog.reset();
        // A second MainActivity is opened for the 500 reply; its dialog text is compared with the
        // same resource string.
        open(500, "");
        assertEquals(activity.getString(R.string.network_error), latestDialogMessage());
    }

    @Test
    public void emptyListShowsTheEmptyView() throws Exception {
        Activity activity = open(200, "{\"result\":1,\"value\":[]}");
        // An empty value array shows the empty view and hides the list.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lecture_student_article_rl).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.lecture_student_list_rv).getVisibility());
    }
}
