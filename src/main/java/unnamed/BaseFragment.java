package unnamed;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.libeka.attendance.ucheckplusprof_gyotong_native.Activity.IntroActivity;

/**
 * Base of the app's fragments: the request queue and retry policy that their requests share, one
 * progress dialog, and the logout that follows an invalid token.
 */
public class BaseFragment extends Fragment {

    protected RequestQueue requestQueue;
    // No retries, so a POST such as the phone change request is never sent twice.
    protected DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestQueue = Volley.newRequestQueue(getActivity());
    }

    /** Each fragment has its own queue, so its dispatcher threads end with it and no answer comes after. */
    @Override
    public void onDestroy() {
        requestQueue.cancelAll(request -> true);
        requestQueue.stop();
        super.onDestroy();
    }

    protected void showProgress(String title, String message) {
        progressDialog = ProgressDialog.show(getActivity(), title, message);
    }

    protected void dismissProgress() {
        if ( progressDialog != null && progressDialog.isShowing() ) progressDialog.dismiss();
    }

    /** Forgets the token and starts over at the intro screen, with no screen left to go back to. */
    protected void logoutAndRestart() {
        SessionManager.getInstance(getContext()).clear();
        Intent intent = new Intent(getContext(), IntroActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        getActivity().finish();
    }
}
