/*
 * Reads email and password from the form and hands them to AuthenticationHelper.signIn on a
 * background task, since that call blocks on the network. While it runs, the button is disabled
 * and the error text hidden. A true result closes the screen. A false result, or an answer that
 * cannot be parsed, re-enables the button and shows the error.
 */
package com.pelnenix.bearing.client.account;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.CustomAsyncTask;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;

/**
 * The sign-in screen (nx://login): signs the user in to the hub with email and password, then
 * returns to the screen that opened it; a refused sign-in is told on the screen.
 */
public class SignInActivity extends AppCompatActivity {

    private static final String TAG = SignInActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.account_sign_in_title);
        setContentView(R.layout.account_sign_in_layout);
        findViewById(R.id.account_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn(((TextView) findViewById(R.id.account_email)).getText().toString(),
                        ((TextView) findViewById(R.id.account_password)).getText().toString());
            }
        });
    }

    /**
     * Signs in off the main thread; closes the screen once signed in.
     */
    void signIn(final String email, final String password) {
        // Disabled first, so a second tap cannot start a second sign-in while one is running.
        findViewById(R.id.account_sign_in).setEnabled(false);
        findViewById(R.id.account_sign_in_error).setVisibility(View.GONE);
        new CustomAsyncTask<Void, Void, Boolean>(this) {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    return AuthenticationHelper.signIn(email, password);
                } catch (JSONException e) {
                    CCLogger.error(TAG, "signIn", "Unexpected answer to the sign-in", e);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean signedIn) {
                // Runs on the main thread, so the views can be touched here.
                if (signedIn) {
                    finish();
                } else {
                    findViewById(R.id.account_sign_in).setEnabled(true);
                    findViewById(R.id.account_sign_in_error).setVisibility(View.VISIBLE);
                }
            }
        }.execute();
    }
}
