/*
 * Shows the students returned by the userList endpoint, lets the user search with a query string
 * and reorder the list by name or by total accrued time, and opens AttendanceViewingDetailActivity
 * for a tapped student. loadStudents clears both lists and posts the session token and query. It
 * then parses each returned entry into a StudentItem, sorts the result and copies it into
 * displayedStudents, the list given to the RecyclerView adapter. The spinner listener re-sorts
 * displayedStudents in place through sortStudents, which also notifies the adapter. Both paths
 * then toggle between the empty layout and the list, and the sortOrder field carries the last
 * chosen order into the next load.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.libeka.attendance.ucheckplusprof_gyotong_native.Activity.AttendanceViewingDetailActivity;
import com.libeka.attendance.ucheckplusprof_gyotong_native.R;
import com.libeka.attendance.ucheckplusprof_gyotong_native.VO_StudentList.RootItem;
import com.libeka.attendance.ucheckplusprof_gyotong_native.VO_StudentList.StudentItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudentListFragment extends BaseFragment {

    /**
     * The three orders the spinner can select; sortStudents turns each one into a comparator.
     */
    public enum SortOrder {
        ORDER_NAME,
        ORDER_HIGH,
        ORDER_LOW
    }

    private RecyclerView recyclerView;
    private EditText searchField;
    private Button searchButton;
    private Spinner methodSpinner;
    private RelativeLayout emptyLayout;

    private StudentListAdapter studentAdapter;
    private SortMethodAdapter spinnerAdapter;

    /**
     * Every StudentItem parsed from the last successful response, already sorted; it is cleared at
     * the start of each load.
     */
    private ArrayList<RootItem> students = new ArrayList<>();
    /**
     * The list handed to StudentListAdapter and the one re-sorted when the spinner changes; a
     * successful load fills it by copying students.
     */
    private ArrayList<RootItem> displayedStudents = new ArrayList<>();
    /**
     * Spinner entries, each pairing a display label with a key; the spinner listener matches on
     * the key, not the label, so labels can differ by locale.
     */
    private ArrayList<Pair<String, String>> sortOptions = new ArrayList<>();

    /**
     * Null until the spinner reports a selection; loadStudents falls back to name order while it
     * is null.
     */
    private SortOrder sortOrder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.studentlist_fragment, null);
        bindViews(fragmentView);

        return fragmentView;
    }

    /**
     * Wires the widgets, fills the spinner options, attaches the adapter and then starts the first
     * load with whatever is in the search field. The adapter is created before loadStudents runs
     * because loadStudents calls notifyDataSetChanged on it straight away.
     */
    private void bindViews(View view) {

        emptyLayout = view.findViewById(R.id.lecture_student_article_rl);
        recyclerView = view.findViewById(R.id.lecture_student_list_rv);
        searchField = view.findViewById(R.id.user_list_query_et);
        searchButton = view.findViewById(R.id.user_list_search_btn);
        methodSpinner = view.findViewById(R.id.lecture_student_method_spinner);

        // Clearing first keeps the options at exactly three if the view is created again for the
        // same fragment instance.
        sortOptions.clear();
        sortOptions.add(new Pair<>(getString(R.string.search_stud_method_1), "order_name"));
        sortOptions.add(new Pair<>(getString(R.string.search_stud_method_2), "order_high"));
        sortOptions.add(new Pair<>(getString(R.string.search_stud_method_3), "order_low"));

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each search replaces the whole list with the server's results for the typed
                // query.
                loadStudents(searchField.getText().toString());
            }
        });

        spinnerAdapter = new SortMethodAdapter(getContext(), android.R.layout.simple_spinner_item, sortOptions);
        methodSpinner.setAdapter(spinnerAdapter);
        methodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int index, long l) {

                // index is the spinner position, which lines up with sortOptions because the
                // adapter was built from that same list; for example, position 1 holds the key
                // order_high and selects ORDER_HIGH.
                Pair<String, String> pair = sortOptions.get(index);

                // Keys are compared ignoring case; a key that matches none of the three leaves
                // sortOrder unchanged.
                if (pair.second.equalsIgnoreCase("order_name"))
                    sortOrder = SortOrder.ORDER_NAME;
                else if (pair.second.equalsIgnoreCase("order_high"))
                    sortOrder = SortOrder.ORDER_HIGH;
                else if (pair.second.equalsIgnoreCase("order_low"))
                    sortOrder = SortOrder.ORDER_LOW;

                // Only the displayed list is re-sorted; students keeps the order it had when the
                // last response was parsed.
                sortStudents(displayedStudents, sortOrder);

                // Shows the empty layout instead of the list when nothing is displayed; the same
                // check runs after each successful load.
                if ((displayedStudents == null) || (displayedStudents.size() == 0)) {
                    emptyLayout.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        studentAdapter = new StudentListAdapter(displayedStudents, getContext());
        recyclerView.addItemDecoration(new AttendViewingItemDecoration(getContext()));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new ListItemAnimator());
        recyclerView.setAdapter(studentAdapter);
        // onGroupClick and onChildLongClick do nothing; only a child click on a StudentItem leads
        // anywhere.
        studentAdapter.setItemActionListener(new StudentListAdapter.ItemActionListener() {
            @Override
            public void onGroupClick(int groupPosition, int childPosition, RootItem rootItem) {
                if (rootItem instanceof StudentItem) {
                    return;
                }
            }

            @Override
            public void onChildClick(int groupPosition, RootItem item) {
                if (item instanceof StudentItem) {
                    Logger.log("학생 리스트로부터의 이동");
                    StudentItem studentItem = (StudentItem) item;
                    Intent intent = new Intent(getContext(), AttendanceViewingDetailActivity.class);
                    // The StudentItem itself goes into the intent under FOREIGN_STUDENT_ITEM,
                    // which requires the item class to be storable as an Intent extra.
                    intent.putExtra("FOREIGN_STUDENT_ITEM", studentItem);
                    startActivity(intent);
                }
            }

            @Override
            public void onChildLongClick(int groupPosition, RootItem item) {

            }
        });
        loadStudents(searchField.getText().toString());
    }

    /**
     * Starts a fresh load for query. The lists are emptied and the adapter is notified before the
     * request is queued, so the old rows disappear while the progress dialog from BaseFragment
     * shows. That dialog is closed in the response listener's finally block or at the top of the
     * error listener.
     */
    public void loadStudents(final String query) {

        showProgress(getString(R.string.dialog_tag), getString(R.string.progress_student_list));

        students.clear();
        displayedStudents.clear();
        studentAdapter.notifyDataSetChanged();

        // query is final so that getParams can read it when Volley builds the request body.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, ServerConfig.getInstance(getContext()).getBaseUrl() + "/api/app/common/userList.do", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A missing or non-numeric result is read as 0 by optInt and handled as a
                    // failure; a value other than 0 or 1 leaves the lists empty and the visibility
                    // of the views unchanged.
                    switch (jsonObject.optInt("result")) {
                        case 0: {

                            final String resultMsgCode = jsonObject.optString("result_msg_cd");
                            // A failure that carries a message code shows that message in a
                            // dialog; without a code, only a no_data toast appears.
                            if (!TextUtils.isEmpty(resultMsgCode)) {
                                String message = AppUtils.getMessage(resultMsgCode, getContext());

                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setTitle(getString(R.string.dialog_tag));
                                builder.setMessage(message);
                                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Only the token-invalid code triggers a logout when OK is
                                        // tapped; any other code just closes the dialog.
                                        if (resultMsgCode.equalsIgnoreCase("error.api.tokeninvalid")) {
                                            // Token is wrong
                                            logoutAndRestart();
                                        }
                                    }
                                });
                                if ( !getActivity().isFinishing() ) {
                                    builder.show();
                                }

                            } else {
                                Toast.makeText(getContext(), getString(R.string.no_data), Toast.LENGTH_LONG).show();
                            }

                            break;
                        }
                        case 1: {
                            // getJSONArray throws JSONException when value is missing or not an
                            // array, which leads to the network error dialog below.
                            JSONArray valArr = jsonObject.getJSONArray("value");
                            if (valArr != null) {
                                for (int index = 0; index < valArr.length(); index++) {
                                    StudentItem model = new StudentItem();
                                    // Each entry becomes a StudentItem of type 0; the opt getters
                                    // return defaults for absent fields instead of throwing, so a
                                    // missing field does not abort the parse.
                                    model.type = 0;
                                    model.accountNo = valArr.optJSONObject(index).optInt("account_no");
                                    model.accountId = valArr.optJSONObject(index).optString("account_id");
                                    model.accountName = valArr.optJSONObject(index).optString("account_nm");
                                    model.photoFileNo = valArr.optJSONObject(index).optString("photo_file_no");
                                    model.photoFileId = valArr.optJSONObject(index).optString("photo_file_id");
                                    model.deptName = valArr.optJSONObject(index).optString("dept_nm");
                                    // totalAccrueTime is the value both time-based sort orders
                                    // compare.
                                    model.totalAccrueTime = valArr.optJSONObject(index).optLong("total_accrue_time");
                                    model.attendTime = valArr.optJSONObject(index).optString("attend_time");
                                    model.attendNo = valArr.optJSONObject(index).optInt("attend_no");
                                    students.add(model);
                                }
                                // Sorting students before the copy means displayedStudents starts
                                // in the remembered order, or by name when no order has been
                                // chosen yet.
                                if ( sortOrder != null ) sortStudents(students, sortOrder);
                                else sortStudents(students, SortOrder.ORDER_NAME);
                                displayedStudents.addAll(students);
                            } else {
                                Toast.makeText(getContext(), getString(R.string.no_data), Toast.LENGTH_LONG).show();
                            }

                            // Moves the spinner back to the first option, name order; when this
                            // changes the selection, the spinner listener re-sorts
                            // displayedStudents by name.
                            methodSpinner.setSelection(0);

                            if ((displayedStudents == null) || (displayedStudents.size() == 0)) {
                                emptyLayout.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                            } else {
                                emptyLayout.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                            }

                            break;
                        }
                    }
                } catch (JSONException e) {

                    // A reply that cannot be parsed, or that lacks the value array, gets the same
                    // network error dialog as a failed request.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(getString(R.string.dialog_tag)).setMessage(getString(R.string.network_error))
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            });
                    if ( !getActivity().isFinishing() ) {
                        builder.show();
                    }

                } finally {
                    // Runs after every parse outcome, so the progress dialog does not stay open
                    // once a response arrives.
                    dismissProgress();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                dismissProgress();

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getString(R.string.dialog_tag)).setMessage(getString(R.string.network_error))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                if ( !getActivity().isFinishing() ) {
                    builder.show();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                // The session token from SessionManager is sent with the query on each request.
                params.put("token", SessionManager.getInstance(getContext()).getToken());
                params.put("query", query);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return super.getHeaders();
            }
        };
        // Adding the request to the inherited queue is what sends it; the retry policy is also
        // inherited from BaseFragment.
        stringRequest.setRetryPolicy(retryPolicy);
        requestQueue.add(stringRequest);
    }

    /**
     * Sorts in place and then notifies the adapter. A null or empty list returns early without
     * notifying; loadStudents notifies the adapter when it empties the lists.
     */
    private void sortStudents(ArrayList<RootItem> items, final SortOrder order) {

        if ((items == null) || (items.size() == 0)) return;

        // Collections.sort is stable, so items that compare equal, such as two students with the
        // same total time, keep their current relative order.
        Collections.sort(items, new Comparator<RootItem>() {
            public int compare(RootItem rootItem0, RootItem rootItem1) {
                // Only two StudentItem objects are ordered; any pair that involves another
                // RootItem type compares as 0.
                if ((rootItem0 instanceof StudentItem) && (rootItem1 instanceof StudentItem)) {

                    switch (order) {
                        case ORDER_NAME: {
                            // Name order uses String.compareTo, which compares UTF-16 code units,
                            // so it is case-sensitive and ignores locale; for example, "Zoe" sorts
                            // before "adam".
                            return ((StudentItem) rootItem0).accountName.compareTo(((StudentItem) rootItem1).accountName);
                        }
                        case ORDER_HIGH: {
                            // The arguments are swapped to sort descending. For totals 30 and 90,
                            // compare(30, 90) returns Long.compare(90, 30), which is positive, so
                            // 90 is placed first.
                            return Long.compare(((StudentItem) rootItem1).totalAccrueTime, ((StudentItem) rootItem0).totalAccrueTime);
                        }
                        case ORDER_LOW: {
                            // Ascending order: totals 30 and 90 come out as 30 then 90.
                            return Long.compare(((StudentItem) rootItem0).totalAccrueTime, ((StudentItem) rootItem1).totalAccrueTime);
                        }
                    }
                }

                return 0;
            }
        });
        // The adapter is notified here so every caller gets a refreshed list without having to
        // notify again.
        studentAdapter.notifyDataSetChanged();
    }
}
