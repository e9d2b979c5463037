/*
 * Logs a user in against the panel and, on success, moves to the connect screen. A click on the
 * login button disables it and starts a background task that calls ServerInterface.getData and
 * then ServerInterface.login. Back on the main thread the button is enabled again and the result
 * string decides the outcome: null means the server could not be reached, "1" or "2" saves the
 * login in the default preferences and opens the connect screen, and anything else is refused.
 * Started with the "exit" extra, the activity finishes at once without a layout.
 */
package com.valtavo.center;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.valtavo.center.webinterface.ServerInterface;

/**
 * The launcher: logs in against the panel and opens the connect screen.
 */
public class Act_Login extends AppCompatActivity {

    /**
     * The activity itself, kept so the background task can pass it as a Context and use it for
     * toasts.
     */
    private Act_Login mAct;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The connect screen asks for this when it is left while the tunnel is up.
        if (getIntent().getBooleanExtra("exit", false)) {
            finish();
            // The return skips the layout and the button's listener, which would otherwise be set
            // up on a finishing activity.
            return;
        }
        setContentView(R.layout.act_login);
        mAct = this;

        final EditText edt_username = findViewById(R.id.edt_username);
        final EditText edt_password = findViewById(R.id.edt_password);
        final Button btn_login = findViewById(R.id.btn_login);
        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled until onPostExecute runs, so a second click can't start a parallel
                // login.
                btn_login.setEnabled(false);
                // Only the username is trimmed; the password goes as typed.
                new login(edt_username.getText().toString().trim(), edt_password.getText().toString()).execute();
            }
        });
    }

    private class login extends AsyncTask<Void, Void, String> {
        private final String username;
        private final String password;

        login(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        protected String doInBackground(Void... voids) {
            ServerInterface.getData(mAct);
            return ServerInterface.login(mAct, username, password);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.e("login", "result: " + result);
            findViewById(R.id.btn_login).setEnabled(true);
            if (result == null) {
                Toast.makeText(mAct, R.string.server_unreachable, Toast.LENGTH_SHORT).show();
            } else if (result.equals("1") || result.equals("2")) {
                SharedPreferences.Editor mEditor = PreferenceManager.getDefaultSharedPreferences(mAct).edit();
                mEditor.putString("username", username);
                mEditor.putString("password", password);
                // commit writes synchronously, so the login is stored before the next screen
                // starts.
                mEditor.commit();
                startActivity(new Intent(mAct, Act_VPNCenter_Connect.class));
                finish();
            } else {
                Toast.makeText(mAct, R.string.account_not_valid, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
