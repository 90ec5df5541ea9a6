/*
 * Starts the app. If SessionManager holds a token, it goes straight to MainActivity without
 * inflating the login layout; otherwise it shows the id and password form. The login button posts
 * the encrypted credentials, the device address and the locale to login.do through a queue that
 * this activity owns. A reply with result 1 stores its token and opens the main screen. Any other
 * result shows a toast with the text for its result_msg_cd, and a body that cannot be parsed or an
 * HTTP failure shows the network error dialog. onDestroy cancels and stops the queue so no answer
 * is delivered after the screen is gone.
 */
package com.libeka.attendance.ucheckplusprof_gyotong_native.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.libeka.attendance.ucheckplusprof_gyotong_native.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AgreementPrefs;
import unnamed.AppUtils;
import unnamed.CryptoUtils;
import unnamed.Logger;
import unnamed.ServerConfig;
import unnamed.SessionManager;

/**
 * The app's start. A saved token opens the main screen at once; else the professor logs in with
 * id and password, and the token that login.do answers is saved.
 */
public class IntroActivity extends Activity {

    private EditText idField;
    private EditText passwordField;
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty or absent token counts as logged out, so both a fresh install and a cleared
        // session show the form.
        if ( !TextUtils.isEmpty(SessionManager.getInstance(this).getToken()) ) {
            openMain();
            return;
        }
        setContentView(R.layout.intro_activity);
        // The queue exists only on the login path; it stays null when a saved token skips the
        // form.
        requestQueue = Volley.newRequestQueue(this);
        idField = findViewById(R.id.intro_id_et);
        passwordField = findViewById(R.id.intro_pw_et);
        findViewById(R.id.intro_login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // requestQueue is null when onCreate returned early for a saved token.
        if ( requestQueue != null ) {
            // The predicate matches every request, so a login still in flight is cancelled and its
            // listeners do not run on a destroyed activity.
            requestQueue.cancelAll(request -> true);
            requestQueue.stop();
        }
        super.onDestroy();
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        // finish takes the intro off the back stack, so Back from the main screen does not return
        // to the login form.
        finish();
    }

    private void login() {
        // The base URL is read from ServerConfig on every click, so a changed server setting
        // applies to the next login.
        String url = ServerConfig.getInstance(this).getBaseUrl() + "/api/app/common/login.do";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // optInt gives 0 for a missing or non-numeric result, so only an explicit 1
                    // counts as success.
                    if ( jsonObject.optInt("result") == 1 ) {
                        // getString throws JSONException when token is absent, so that reply goes
                        // to the network error path instead of storing anything.
                        SessionManager.getInstance(IntroActivity.this).setToken(jsonObject.getString("token"));
                        openMain();
                    } else {
                        // getMessage maps the code to a string resource, for example
                        // error.api.idpwinvalid to R.string.error_api_idpwinvalid; a code with no
                        // matching resource gives R.string.unknown_error.
                        Toast.makeText(IntroActivity.this, AppUtils.getMessage(jsonObject.optString("result_msg_cd"),
                                IntroActivity.this), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // A body that is not JSON, or a success without a token, is reported the same
                    // way as a failed connection.
                    showNetworkError();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showNetworkError();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                String encId = "";
                String encPwd = "";
                try {
                    // Each value is trimmed, URL-encoded, then encrypted; for example ' prof01 '
                    // becomes prof01, and 'p&ss word' becomes p%26ss+word before encryption.
                    encId = CryptoUtils.encrypt(AppUtils.encode(idField.getText().toString().trim()));
                    encPwd = CryptoUtils.encrypt(AppUtils.encode(passwordField.getText().toString().trim()));
                } catch (Exception e) {
                    Logger.log("enc exception : " + e.getMessage() );
                }
                params.put("id", encId);
                params.put("pwd", encPwd);
                params.put("maddr", AgreementPrefs.getInstance(IntroActivity.this).getMacAddress());
                // Only the language code is sent, such as en.
                params.put("locale", AppUtils.getLocale(IntroActivity.this));
                return params;
            }
        };
        // A 10000 ms timeout with zero retries, so a slow server gives one network error rather
        // than a repeated login POST.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    private void showNetworkError() {
        // The answer can arrive after the user has left, so no dialog is built once the activity
        // is finishing.
        if ( !isFinishing() ) {
            new AlertDialog.Builder(this).setTitle(getString(R.string.failed))
                    .setMessage(getString(R.string.network_error)).setPositiveButton(getString(R.string.ok), null).show();
        }
    }
}
