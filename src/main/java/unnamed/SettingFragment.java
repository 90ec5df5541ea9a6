/*
 * Lets the user toggle an agreement checkbox, wipe all local data and restart at IntroActivity,
 * open PushSettingActivity, or ask the server to reset the phone bound to a student account. The
 * phone reset runs as a chain. The button listener checks the agreement flag in AgreementPrefs and
 * that both text fields are non-empty. confirmPhoneChange then asks for confirmation, shows a
 * non-cancelable progress dialog and calls requestPhoneInit, which posts the encrypted credentials
 * with Volley. The phoneInitDialog field is the state shared by these steps, and both the success
 * and error listeners end by calling dismissPhoneInitDialog.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.libeka.attendance.ucheckplusprof_gyotong_native.Activity.IntroActivity;
import com.libeka.attendance.ucheckplusprof_gyotong_native.Activity.PushSettingActivity;
import com.libeka.attendance.ucheckplusprof_gyotong_native.R;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the settings screen; the retryPolicy and requestQueue used by requestPhoneInit are
 * inherited from BaseFragment.
 */
public class SettingFragment extends BaseFragment {

    private EditText studentIdField;
    private EditText passwordField;
    private Button changePhoneButton;
    private Button clearAllButton;
    private Button pushSettingButton;
    private ImageView agreementImage;
    /**
     * Set when the user confirms the phone change and read by dismissPhoneInitDialog; it stays
     * null until the first confirmation, which is why the dismiss helper checks for null.
     */
    private ProgressDialog phoneInitDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without a parent, and bindViews runs before returning so every
        // listener is attached by the time the fragment is shown.
        View fragmentView = inflater.inflate(R.layout.setting_fragment, null);
        bindViews(fragmentView);
        return fragmentView;
    }

    /**
     * Looks up every widget and installs all click listeners; each listener reads AgreementPrefs
     * or the text fields at click time, not at bind time, so later edits and toggles are seen.
     */
    private void bindViews(View view) {
        studentIdField = view.findViewById(R.id.setting_student_id_field_et);
        passwordField = view.findViewById(R.id.setting_student_pw_field_et);
        changePhoneButton = view.findViewById(R.id.setting_change_phonenumber_btn);
        clearAllButton = view.findViewById(R.id.setting_clear_all_btn);
        pushSettingButton = view.findViewById(R.id.setting_push_setting_btn);
        agreementImage = view.findViewById(R.id.setting_agreement_iv);

        // Agreement starts out as given
        AgreementPrefs.getInstance(getContext()).setAgreed(true);

        // Flips the stored agreement flag and swaps the checkbox image to match. For example, a
        // tap while agreed shows the unchecked image and stores false, so the next phone change
        // request is refused with agree_warning.
        agreementImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if ( AgreementPrefs.getInstance(getContext()).isAgreed() ) {
                    agreementImage.setImageResource(android.R.drawable.checkbox_off_background);
                    AgreementPrefs.getInstance(getContext()).setAgreed(false);
                } else {
                    agreementImage.setImageResource(android.R.drawable.checkbox_on_background);
                    AgreementPrefs.getInstance(getContext()).setAgreed(true);
                }
            }
        });

        // Wiping data is confirmed first; the negative button has a null listener, so Close only
        // dismisses the dialog and nothing is cleared.
        clearAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getString(R.string.dialog_tag));
                builder.setMessage(getString(R.string.check_all_data_lost));
                builder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // Local data is cleared before navigating, so IntroActivity starts from an
                        // empty state.
                        AppUtils.clearAllData(getContext());

                        Intent intent = new Intent(getContext(), IntroActivity.class);
                        // NEW_TASK together with CLEAR_TASK removes every existing activity from
                        // the task, leaving IntroActivity as its only activity so Back cannot
                        // return to this screen.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        getActivity().finish();
                    }
                });
                builder.setNegativeButton(getString(R.string.close), null);
                builder.show();
            }
        });

        pushSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getContext(), PushSettingActivity.class);
                startActivity(intent);
            }
        });

        // Checks run in a fixed order and stop at the first failure, so only one toast shows. With
        // agreement given and an empty ID field, id_warning appears even if the password is also
        // empty. Only when all three checks pass does confirmPhoneChange run.
        changePhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if ( !AgreementPrefs.getInstance(getContext()).isAgreed() ) {

                    Toast.makeText(getContext(),
                            getString(R.string.agree_warning),
                            Toast.LENGTH_LONG).show();

                } else if ( TextUtils.isEmpty(studentIdField.getText().toString()) ) {

                    Toast.makeText(getContext(),
                            getString(R.string.id_warning),
                            Toast.LENGTH_LONG).show();

                } else if ( TextUtils.isEmpty(passwordField.getText().toString()) ) {

                    Toast.makeText(getContext(),
                            getString(R.string.pw_warning),
                            Toast.LENGTH_LONG).show();

                } else {
                    confirmPhoneChange();
                }
            }
        });
    }

    /**
     * Shows a non-cancelable yes/no dialog, so Back or a tap outside cannot dismiss it; only the
     * confirm button starts the request.
     */
    private void confirmPhoneChange() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.dialog_tag));
        builder.setMessage(getString(R.string.change_phonenumber_confirm));
        builder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // The progress dialog cannot be cancelled by the user. It is closed only through
                // dismissPhoneInitDialog, in either the finally block or the error listener.
                phoneInitDialog = ProgressDialog.show(getContext(), getString(R.string.authentication),
                        getString(R.string.phone_init) + "\n"+ getString(R.string.waiting));
                phoneInitDialog.setCancelable(false);

                // The endpoint path is appended to the base URL held by ServerConfig; the request
                // itself is built in requestPhoneInit.
                String url = ServerConfig.getInstance(getContext()).getBaseUrl() + "/api/app/common/phoneInit.do";
                requestPhoneInit(url);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel_btn), null);
        // Showing a dialog on a finishing activity fails because its window is going away, so the
        // dialog is skipped in that case; the same check guards every dialog in this file.
        if ( !getActivity().isFinishing() ) {
            builder.show();
        }
    }

    /**
     * Posts the phone reset request. Volley calls getParams when it builds the request body, so
     * the text fields are read at that moment rather than when this method runs.
     */
    private void requestPhoneInit(String url) {

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // optInt returns 0 when result is missing or not a number, so such a reply
                    // takes the case 0 branch; a value other than 0 or 1 shows nothing and only
                    // closes the progress dialog.
                    switch (jsonObject.optInt("result")) {
                        case 0: {
                            String resultMsgCode = jsonObject.optString("result_msg_cd");
                            // The server's message code is turned into display text by
                            // AppUtils.getMessage.
                            String msg = AppUtils.getMessage(resultMsgCode, getContext());
                            Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                            break;
                        }
                        // Success means the request was accepted; the dialog tells the user the
                        // change was sent and has no follow-up action.
                        case 1: {

                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(getString(R.string.dialog_tag));
                            builder.setMessage(getString(R.string.change_phonenumber_sent));
                            builder.setPositiveButton(getString(R.string.confirm_btn), null);
                            builder.setCancelable(false);
                            if ( !getActivity().isFinishing() ) {
                                builder.show();
                            }
                            break;
                        }
                    }

                } catch (JSONException exception) {

                    // A body that is not valid JSON is reported the same way as a network failure.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(getString(R.string.failed)).setMessage(getString(R.string.network_error))
                            .setPositiveButton(getString(R.string.ok), null);
                    if ( !getActivity().isFinishing() ) {
                        builder.show();
                    }

                } finally {
                    // Runs on every parse outcome, including the JSON error path, so the progress
                    // dialog does not stay open after a response arrives.
                    dismissPhoneInitDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // The error path has no finally block, so the progress dialog is closed explicitly
                // before the failure dialog appears.
                dismissPhoneInitDialog();

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getString(R.string.failed)).setMessage(getString(R.string.network_error))
                        .setPositiveButton(getString(R.string.ok), null);
                if ( !getActivity().isFinishing() ) {
                    builder.show();
                }
            }
        }) {
            // Builds the form body from four values: the MAC address from AgreementPrefs, the
            // trimmed ID and password passed through AppUtils.encode and then CryptoUtils.encrypt,
            // and the app locale.
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();

                String macAddr = AgreementPrefs.getInstance( getContext() ).getMacAddress();
                String id = AppUtils.encode(studentIdField.getText().toString().trim());
                String pwd = AppUtils.encode(passwordField.getText().toString().trim());
                String encId = "";
                String encPwd = "";

                // If encryption throws, the exception is only logged, encId and encPwd keep their
                // initial values, and the request is still sent.
                try {
                    encId = CryptoUtils.encrypt(id);
                    encPwd = CryptoUtils.encrypt(pwd);
                } catch (UnsupportedEncodingException e) {
                    Logger.log("enc exception : " + e.getMessage() );
                } catch (NoSuchAlgorithmException e) {
                    Logger.log("enc exception : " + e.getMessage() );
                } catch (NoSuchPaddingException e) {
                    Logger.log("enc exception : " + e.getMessage() );
                } catch (InvalidKeyException e) {
                    Logger.log("enc exception : " + e.getMessage() );
                } catch (InvalidAlgorithmParameterException e) {
                    Logger.log("enc exception : " + e.getMessage() );
                } catch (IllegalBlockSizeException e) {
                    Logger.log("enc exception : " + e.getMessage() );
                } catch (BadPaddingException e) {
                    Logger.log("enc exception : " + e.getMessage() );
                }

                params.put("id", encId);
                params.put("pwd", encPwd);
                params.put("maddr", macAddr);
                params.put("locale", AppUtils.getLocale(getContext()));

                // Only the parameter names are logged, never the credentials
                Logger.log("폰변경 신청 파람 : " + params.keySet().toString());

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return super.getHeaders();
            }
        };
        // The retry policy and queue are inherited from BaseFragment; adding the request to the
        // queue is what sends it.
        stringRequest.setRetryPolicy(retryPolicy);
        requestQueue.add(stringRequest);
    }

    /**
     * Can be called more than once or before any dialog was created, because the null and
     * isShowing checks turn those calls into no-ops.
     */
    private void dismissPhoneInitDialog() {
        if ( phoneInitDialog != null && phoneInitDialog.isShowing() ) phoneInitDialog.dismiss();
    }
}
