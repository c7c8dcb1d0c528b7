/*
 * Sign-in and refresh both run LoginTask, which calls Sc.getQuateVoToken off the main thread. An
 * answer with a non-empty token is stored in Luser, and the activity finishes with RESULT_OK. Any
 * other answer shows the error text and keeps the form open. Sign-out clears Luser only after the
 * user confirms, and cancelling finishes without changing anything.
 */
package at.quatevo.android.ui.tv;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

import at.quatevo.android.R;
import at.quatevo.android.utils.Luser;
import at.quatevo.android.utils.Sc;
import at.quatevo.android.utils.ScConst;

/**
 * Signs in with email and password. Started with the extra "logout" it signs out after asking,
 * with "refresh" it fetches the user again with the stored token. Callers recreate on the result.
 */
public class LoginActivity extends AppCompatActivity {
    private EditText etEmail;
    private EditText etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);
        findViewById(R.id.btnSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });

        // "logout" wins when both extras are set. The form is still laid out behind the dialog.
        if (getIntent().getBooleanExtra("logout", false)) {
            logout();
        } else if (getIntent().getBooleanExtra("refresh", false)) {
            // With one parameter LoginTask refreshes from the stored token. The sign-in button
            // stays disabled until the answer arrives.
            new LoginTask().execute(Luser.token);
        }
    }

    private void logout() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.sign_out).setMessage(R.string.are_you_sure)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The static token and the stored user are both cleared before RESULT_OK,
                        // so a caller that recreates sees the signed-out state.
                        Luser.token = null;
                        Luser.setUser(null, null, LoginActivity.this);
                        setResult(RESULT_OK);
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Finishes with the default RESULT_CANCELED and leaves the user signed in.
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    private void attemptLogin() {
        findViewById(R.id.tvError).setVisibility(View.GONE);
        // The email is trimmed, while the password is taken exactly as typed.
        String email = etEmail.getText().toString().trim();
        String password = etPassword.getText().toString();
        // An empty field stops here with an error on the first empty one, and no request is made.
        if (email.length() == 0) {
            etEmail.setError(getString(R.string.login_error_required));
            etEmail.requestFocus();
        } else if (password.length() == 0) {
            etPassword.setError(getString(R.string.login_error_required));
            etPassword.requestFocus();
        } else {
            new LoginTask().execute(email, password);
        }
    }

    /**
     * One parameter is a stored access token, two are email and password. The answer is the user
     * with its token, key and secret, or an object with "error".
     */
    private class LoginTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected void onPreExecute() {
            // The spinner shows and the button is disabled, so another tap can't start a second
            // task while one runs.
            findViewById(R.id.pbLogin).setVisibility(View.VISIBLE);
            findViewById(R.id.btnSignIn).setEnabled(false);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            // Any count other than one is read as email and password.
            if (params.length == 1) {
                return Sc.getQuateVoToken(LoginActivity.this, params[0]);
            }
            return Sc.getQuateVoToken(LoginActivity.this, params[0], params[1]);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            findViewById(R.id.pbLogin).setVisibility(View.GONE);
            findViewById(R.id.btnSignIn).setEnabled(true);
            // optString gives an empty string for a missing token, so a null result and an error
            // object both show the error text.
            if (result != null && result.optString(ScConst.token).length() > 0) {
                // Luser.setUser keeps the token, the user and the prefs.
                Luser.token = result.optString(ScConst.token);
                Luser.setUser(Luser.token, result, LoginActivity.this);
                setResult(RESULT_OK);
                finish();
            } else {
                findViewById(R.id.tvError).setVisibility(View.VISIBLE);
            }
        }
    }
}
