/*
 * Lets the user pick a VPN server from a list fetched from a web service, start a tunnel through a
 * permission activity, and switch between a disconnected and a connected layout as the service
 * reports its state. The server list is cached in a static JSON array, so later instances rebuild
 * the spinner without a fetch until onDestroy clears the cache while the tunnel is down. onResume
 * creates a VPNConnector whose onUpdate calls updateUI, and onPause unbinds it, so state reaches
 * the screen only while it is in front. Connection state 5 is handled as connected and 6 as
 * disconnected throughout. An HTML message from Application.message may also be shown once in a
 * dialog, and a file remembers which message that was.
 */
package com.valtavo.center;

import android.animation.Animator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.rey.material.app.Dialog;
import com.rey.material.widget.ProgressView;
import com.valtavo.center.adapter.Adapter_Countries;
import com.valtavo.center.api.GrantPermissionsActivity;
import com.valtavo.center.core.OpenVpnService;
import com.valtavo.center.core.ProfileManager;
import com.valtavo.center.core.VPNConnector;
import com.valtavo.center.models.Country;
import com.valtavo.center.views.Spinner;
import com.valtavo.center.webinterface.ServerInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Act_VPNCenter_Connect extends AppCompatActivity {

    /**
     * Points at this activity so anonymous listeners and the AsyncTask can use it as a Context.
     */
    private Act_VPNCenter_Connect mAct;
    /**
     * Built from services in array order, so a spinner position indexes the same server here.
     */
    private ArrayList<Country> countries;
    /**
     * Address of the selected server; empty until a selection is made, and used with whitespace
     * removed as the profile name.
     */
    private String IP = "";
    /**
     * 0 after goToDisconnectedState and 1 after goToConnectedStatus; the default 0 lets the first
     * state-5 update animate into the connected layout.
     */
    int status;

    private VPNConnector mConn;
    private String mUUID;
    private VpnProfile vpnProfile = null;
    /**
     * True when a click on the connect button may start a new attempt.
     */
    private boolean action = true;

    private boolean connected = false;
    private SharedPreferences prefs;
    private SharedPreferences.Editor mEditor;

    /**
     * Last state seen by updateUI; starting at 6 makes a back press before any update open login
     * without the exit flag.
     */
    private int prev_state = 6;

    /**
     * Static, so while "don't show" is unchecked the message dialog appears at most once per
     * process.
     */
    public static boolean message_showed = false;
    public static boolean paused = true;

    /**
     * Static cache shared by every instance of this screen; null means the next onCreate must
     * fetch.
     */
    private static JSONArray services;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.act__vpncenter__connect);

        mAct = this;

        prefs = PreferenceManager.getDefaultSharedPreferences(mAct);
        mEditor = prefs.edit();

        // With no cache the list is fetched asynchronously and the spinner is built in
        // onPostExecute; otherwise it is rebuilt here synchronously.
        if (services == null) {
            new getServices().execute();
        } else {
            countries = new ArrayList<>();
            for (int i = 0; i < services.length(); i++) {
                try {
                    JSONObject service = services.getJSONObject(i);
                    Country country = new Country();
                    country.setName(service.getString("servername"));
                    country.setFlagName(service.getString("country") + ".png");
                    country.setIp(service.getString("ip"));
                    country.setServer_id(service.getInt("server_id"));
                    country.setService_id(service.getInt("service_id"));
                    countries.add(country);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            final Spinner spnr_countries = findViewById(R.id.spnr_country);
            spnr_countries.setAdapter(new Adapter_Countries(mAct, countries));
            spnr_countries.setOnItemSelectedEvenIfUnchangedListener(new com.rey.material.widget.Spinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(com.rey.material.widget.Spinner adapterView, View view, int position, long l) {
                    IP = countries.get(position).getIp();
                    Log.e("spnr", IP);
                    // Ids are stored as text, e.g. server_id 7 is written as "7".
                    mEditor.putString("serverName", countries.get(position).getName());
                    mEditor.putString("server_id", "" + countries.get(position).getServer_id());
                    mEditor.putString("service_id", "" + countries.get(position).getService_id());
                    mEditor.commit();
                }
            });
            // On an empty list nothing is selected and IP stays empty.
            if (countries.size() > 0)
                spnr_countries.setSelection(0);
        }
        Bundle bundle = getIntent().getExtras();
        connected = false;
        if (bundle != null) {
            // Only the exact extra "connected" counts; a missing extra reads as "".
            connected = bundle.getString("state", "").equals("connected");
        }
        if (connected)
            goToConnectedStatus(false);

        TextView txt_remaining_dc = findViewById(R.id.txt_remaining_dc);
        String x = prefs.getString("remaining", "");
        // "WELCOME" in any case is shown alone, centered, with the label hidden; any other value
        // gets a suffix, e.g. "12" becomes "12 DAYS" and a missing value " DAYS".
        if (x.equalsIgnoreCase("WELCOME")) {
            txt_remaining_dc.setText(x);
            txt_remaining_dc.setGravity(Gravity.CENTER);
            TextView remaining_tv = findViewById(R.id.remaining_tv);
            remaining_tv.setVisibility(View.GONE);
        } else {
            txt_remaining_dc.setText(x + " DAYS");
        }

        final ProgressView progressView = findViewById(R.id.progress);
        progressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("progress connect", "clicked");
                // Guards against starting a second attempt while one is pending; the flag is reset
                // only by the timeout, the disconnect button or a drop of the connected tunnel.
                if (action) {
                    action = false;
                    progressView.applyStyle(R.style.MyCircularProgressIndeterminate);
                    String name = IP;
                    Log.e("ip", IP);
                    name = name.replaceAll("\\s", "");
                    vpnProfile = ProfileManager.create(name);
                    startVPN(vpnProfile);
                    Log.e("vpn", "start");
                    Handler handler = new Handler();
                    // After 15 s the flag is reset unless the state is 5, and the attempt is
                    // abandoned unless the state is 5 or 6.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("handler", "start");
                            // Any exception here, such as no bound service, is logged and ends the
                            // check with the flag left as it was.
                            try {
                                if (mConn.service.getConnectionState() != 5) {
                                    Log.e("handler", "inside first if");
                                    action = true;
                                    // State 6 means no attempt is still pending, so only a live
                                    // attempt is stopped and the layout reset.
                                    if (mConn.service.getConnectionState() != 6) {
                                        Log.e("handler", "inside else");
                                        goToDisconnectedState(false);
                                        Toast.makeText(mAct, R.string.connection_timout, Toast.LENGTH_SHORT).show();
                                        mConn.service.stopVPN();
                                    }
                                    Log.e("handler", "end of first if");
                                }
                                Log.e("handler", "end of try");
                            } catch (Exception e) {
                                Log.e("handler", "error " + e.getMessage());
                            }
                        }
                    }, 15 * 1000);
                }
            }
        });

        final ProgressView progressConnected = findViewById(R.id.progressConnected);
        progressConnected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("progress disconnect", "clicked");
                // The flag is reset at once, so the connect button accepts a new click as soon as
                // it is shown again.
                action = true;
                progressConnected.applyStyle(R.style.MyCircularProgressIndeterminate);
                Handler handler = new Handler();
                // After one second the tunnel is stopped unless the state is already 6; the layout
                // itself changes only when updateUI later sees state 6.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (mConn.service.getConnectionState() != 6)
                            mConn.service.stopVPN();
                    }
                }, 1 * 1000);
            }
        });

        // mConn is assigned only in onResume, which runs after onCreate, so on a new instance this
        // check finds it null and treats the tunnel as down.
        boolean vpnConnected = true;
        if (mConn == null) {
            vpnConnected = false;
        } else if (mConn.service == null) {
            vpnConnected = false;
        } else if (mConn.service.getConnectionState() != 5) {
            vpnConnected = false;
        }

        String message = Application.message;
        if (!vpnConnected) {
            // Skipped when the message is null, empty or the text "null" in any case.
            if (message != null && !message.isEmpty() && !message.equalsIgnoreCase("null")) {
                final Dialog dialog = new Dialog(mAct);
                View dView = getLayoutInflater().inflate(R.layout.dialog_messag, null);
                WebView webView = dView.findViewById(R.id.webView);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);
                webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
                // The message is shown as HTML with JavaScript enabled.
                webView.loadData(message, "text/html; charset=UTF-8", null);
                final AppCompatCheckBox chk_dont_show = dView.findViewById(R.id.chk_dont_show);
                chk_dont_show.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        mEditor.putBoolean("dont_show_message", b);
                        mEditor.commit();
                    }
                });
                TextView txt_chk = dView.findViewById(R.id.txt_dont_show);
                txt_chk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        chk_dont_show.setChecked(!chk_dont_show.isChecked());
                    }
                });
                Button btn_close = dView.findViewById(R.id.btn_close);
                btn_close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.setContentView(dView);
                // the file "m" keeps the Base64 form of the last message shown
                String base = Base64.encodeToString(message.getBytes(), Base64.NO_WRAP).trim();
                boolean donShowPref = prefs.getBoolean("dont_show_message", false);
                // With "don't show" unchecked the dialog shows once per process; with it checked,
                // an identical stored message is suppressed, while a different one shows and
                // clears the choice again.
                if (!donShowPref || base.equals(readFileAsString())) {
                    if (!donShowPref) {
                        if (!message_showed) {
                            message_showed = true;
                            mEditor.putBoolean("dont_show_message", false);
                            mEditor.commit();
                            dialog.show();
                            // Written after showing, so a later comparison with the same message
                            // text matches.
                            writeToFile(base);
                            Log.e("show", "2");
                        }
                    }
                } else {
                    Log.e("base", "[" + base + "]");
                    Log.e("file", "[" + readFileAsString() + "]");
                    mEditor.putBoolean("dont_show_message", false);
                    mEditor.commit();
                    dialog.show();
                    writeToFile(base);
                    Log.e("show", "1");
                }
            }
        }

        // The status bar color is set only on API 21 and later, where Window exposes it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.secondary_dark));
        }

    }

    /**
     * Reads the stored Base64 of the last shown message, which onCreate writes unwrapped; a
     * missing file yields "".
     */
    private String readFileAsString() {
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader in = new BufferedReader(new FileReader(new File(getFilesDir(), "m")));
            String line;
            while ((line = in.readLine()) != null) sb.append(line);
            in.close();
        } catch (FileNotFoundException e) {
            Log.e("fiel error 1", " " + e.getMessage());
        } catch (IOException e) {
            Log.e("fiel error 2", " " + e.getMessage());
        }
        // On a read error, whatever was read before the failure is returned.
        return sb.toString();
    }

    /**
     * Overwrites the file "m" in app storage; a failure is only logged, so the next comparison can
     * miss and show the message again.
     */
    private void writeToFile(String data) {
        try {
            FileWriter out = new FileWriter(new File(getFilesDir(), "m"));
            out.write(data);
            out.close();
            Log.e("file", "done");
        } catch (IOException e) {
            Log.e("file", "error " + e.getMessage());
        }
    }

    /**
     * Copies the stored username and password into the profile's preferences, then opens the
     * permission activity with the profile's UUID under a package-prefixed key; its result returns
     * as request 124, which onActivityResult forwards through setResult and otherwise ignores.
     */
    private void startVPN(VpnProfile profile) {
        Intent prepare = new Intent(mAct, GrantPermissionsActivity.class);
        String pkg = getPackageName();

        String username = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        // commit writes synchronously, so the values are stored before the intent is sent.
        profile.mPrefs.edit().putString("javad_username", username).putString("javad_pass", password).commit();

        prepare.putExtra(pkg + ".UUID", profile
                .getUUID().toString());

        prepare.setAction(Intent.ACTION_MAIN);
        startActivityForResult(prepare, 124);
    }

    /**
     * Finishes the activity when no UUID is held; otherwise asks VpnService.prepare for the system
     * consent screen, whose answer returns as request 0.
     */
    private void grantPermission() {
        if (mUUID == null) {
            finish();
            return;
        }
        try {
            Intent i = VpnService.prepare(this);
            if (i != null) {
                startActivityForResult(i, 0);
                return;
            }
        } catch (Exception ex) {
            // Any failure from prepare returns without starting the service.
            return;
        }
        // A null intent means consent is already granted, so the request-0 success path runs
        // directly.
        onActivityResult(0, RESULT_OK, null);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Each result, including request 124, is passed on to the caller.
        setResult(result);
        if (request == 0) {
            if (result == RESULT_OK) {
                Log.e("res", "ok");
                // Starts OpenVpnService for the profile whose UUID is in mUUID.
                Intent intent = new Intent(getBaseContext(), OpenVpnService.class);
                intent.putExtra("com.valtavo.center.UUID", mUUID);
                startService(intent);
                setResult(RESULT_OK);
            } else {
                Log.e("res", "not ok");
            }
        }
    }

    /**
     * Called by the connector's onUpdate; fills the connected layout while the state is 5 and
     * returns to the disconnected layout when 6 follows a connected display.
     */
    private void updateUI(OpenVpnService mService) {
        int state = mService.getConnectionState();
        if (state == 5) {
            // Switching only from status 0 keeps repeated state-5 updates from replaying the
            // animation.
            if (status == 0)
                goToConnectedStatus(true);
            TextView txt_connection_status = findViewById(R.id.txt_connection_Status);
            TextView txt_remaining_time = findViewById(R.id.txt_remaining_Time);
            TextView txt_expiration_date = findViewById(R.id.txt_expiration_date);
            TextView txt_server = findViewById(R.id.txt_server);
            TextView txt_connection_time = findViewById(R.id.txt_connection_time);
            TextView txt_sent = findViewById(R.id.txt_sent);
            TextView txt_received = findViewById(R.id.txt_Received);
            txt_connection_status.setText(mService.getConnectionStateName());
            // Each counter shows the change since the previous sample, then the running total.
            txt_sent.setText(OpenVpnService.humanReadableByteCount(mConn.deltaStats.txBytes, true) + " / " + OpenVpnService.humanReadableByteCount(mConn.newStats.txBytes, false));
            txt_received.setText(OpenVpnService.humanReadableByteCount(mConn.deltaStats.rxBytes, true) + " / " + OpenVpnService.humanReadableByteCount(mConn.newStats.rxBytes, false));
            // Same remaining-days formatting as in onCreate, applied only when a value is stored.
            if (!prefs.getString("remaining", "").isEmpty())
                if (!prefs.getString("remaining", "").equalsIgnoreCase("WELCOME"))
                    txt_remaining_time.setText(prefs.getString("remaining", "") + " DAYS");
                else txt_remaining_time.setText(prefs.getString("remaining", ""));
            if (!prefs.getString("expire", "").isEmpty())
                txt_expiration_date.setText(prefs.getString("expire", ""));
            if (mService.profile != null)
                txt_server.setText(prefs.getString("serverName", ""));
            txt_connection_time.setText(OpenVpnService.formatElapsedTime(mService.startTime.getTime()));
        } else if (state == 6) {
            // Only a connected display is torn down, and the connect button is re-enabled.
            if (status == 1) {
                action = true;
                goToDisconnectedState(true);
            }
        }
        // Kept for onBackPressed, which chooses its exit path by this state.
        prev_state = state;
    }

    /**
     * Sets status 0, shows the spinner and connect button, and swaps the connected layout for the
     * disconnected one.
     */
    private void goToDisconnectedState(boolean animate) {
        Log.e("goToDisconnectedState", "1");
        status = 0;
        Spinner spnr_countries = findViewById(R.id.spnr_country);
        spnr_countries.setVisibility(View.VISIBLE);
        ProgressView progressView = findViewById(R.id.progress);
        ProgressView progressConnected = findViewById(R.id.progressConnected);
        progressView.setVisibility(View.VISIBLE);
        progressConnected.setVisibility(View.GONE);
        progressView.applyStyle(R.style.MyCircularProgress);
        ((ImageView) findViewById(R.id.img_connection)).setImageResource(R.drawable.white_circle);
        ((TextView) findViewById(R.id.txt_connection)).setText("Connect");
        // 300 ms per slide when animated, so a full swap takes about 600 ms; 0 swaps at once.
        int time = animate ? 300 : 0;
        final LinearLayout layout_dic = findViewById(R.id.layout_disconnected);
        final LinearLayout layout_con = findViewById(R.id.layout_connected);
        // A zero-length slide-out parks the disconnected layout off-screen before it is made
        // visible, so it can slide in.
        YoYo.with(Techniques.SlideOutDown).duration(0).playOn(layout_dic);
        layout_dic.setVisibility(View.VISIBLE);
        // The connected layout slides out first; only when that ends is it hidden and the
        // disconnected layout slid in.
        YoYo.with(Techniques.SlideOutDown).duration(time).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                layout_con.setVisibility(View.GONE);
                YoYo.with(Techniques.SlideInUp).duration(time).playOn(layout_dic);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).playOn(layout_con);
    }

    /**
     * Mirror of goToDisconnectedState: sets status 1, hides the spinner, shows the disconnect
     * button, and swaps the disconnected layout for the connected one.
     */
    private void goToConnectedStatus(boolean animate) {
        Log.e("goToConnectedStatus", "1");
        status = 1;
        Spinner spnr_countries = findViewById(R.id.spnr_country);
        spnr_countries.setVisibility(View.GONE);
        ProgressView progressView = findViewById(R.id.progress);
        ProgressView progressConnected = findViewById(R.id.progressConnected);
        progressView.setVisibility(View.GONE);
        progressConnected.setVisibility(View.VISIBLE);
        progressConnected.applyStyle(R.style.MyCircularProgress);
        ((ImageView) findViewById(R.id.img_connection)).setImageResource(R.drawable.black_circle);
        ((TextView) findViewById(R.id.txt_connection)).setText("Disconnect");
        final LinearLayout layout_dic = findViewById(R.id.layout_disconnected);
        final LinearLayout layout_con = findViewById(R.id.layout_connected);
        int time = animate ? 300 : 0;
        // Parks the connected layout off-screen before it becomes visible, so the slide-in starts
        // from below.
        YoYo.with(Techniques.SlideOutDown).duration(0).playOn(layout_con);
        layout_con.setVisibility(View.VISIBLE);
        YoYo.with(Techniques.SlideOutDown).duration(time).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                layout_dic.setVisibility(View.GONE);
                YoYo.with(Techniques.SlideInUp).duration(time).playOn(layout_con);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).playOn(layout_dic);
    }

    @Override
    public void onBackPressed() {
        Log.e("onBackPressed", "connected:" + connected);
        // For any state besides 5 and 6 the process is ended.
        if (prev_state != 5 && prev_state != 6) {
            System.exit(0);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        } else {
            // 5 or 6 reaches this point; with 6 it opens login without the exit flag.
            if (prev_state != 5 && prev_state != 4) {
                Intent intent = new Intent(mAct, Act_Login.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                finish();
            } else {
                // With the tunnel up (5), login opens with the exit flag and the tunnel stays up.
                mEditor.putBoolean("paused", true);
                mEditor.commit();
                Log.e("onBackPressed", "paused:" + true);
                Intent intent = new Intent(mAct, Act_Login.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("exit", true);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        // The flag is stored both in the static field and in preferences.
        mEditor.putBoolean("paused", true);
        mEditor.commit();
        Log.e("onPause", "paused: true");
        // Unbinding here pairs with the fresh connector created in each onResume.
        if (mConn != null)
            mConn.unbind();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mEditor.putBoolean("paused", false);
        mEditor.commit();
        paused = false;
        Log.e("onResume", "paused: false");
        // A new connector is built on every resume, and its updates go straight to updateUI.
        mConn = new VPNConnector(mAct, true) {
            @Override
            public void onUpdate(OpenVpnService mService) {
                updateUI(mService);
            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        boolean vpnConnected = true;
        if (mConn == null) {
            vpnConnected = false;
        } else if (mConn.service == null) {
            vpnConnected = false;
        } else if (mConn.service.getConnectionState() != 5) {
            vpnConnected = false;
        }
        // The cache is kept only while the tunnel is at state 5, so otherwise the next screen
        // fetches a new list.
        if (!vpnConnected)
            services = null;
    }

    /**
     * Shows a wait dialog that can't be dismissed by touch, fetches the list on a background
     * thread into the static cache, then builds the spinner on the UI thread.
     */
    private class getServices extends AsyncTask<Void, Void, Void> {
        private Dialog waitDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            waitDialog = new Dialog(mAct);
            View view = getLayoutInflater().inflate(R.layout.dialog_please_wait, null);
            waitDialog.setContentView(view);
            waitDialog.setCancelable(false);
            waitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Back cancels the fetch and closes the screen; a cancelled AsyncTask skips
                    // onPostExecute.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        getServices.this.cancel(true);
                        Act_VPNCenter_Connect.this.finish();
                        return true;
                    }
                    return false;
                }
            });
            waitDialog.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            waitDialog.dismiss();
            countries = new ArrayList<>();
            // A null or empty result shows a toast and leaves the spinner with an empty list.
            if (services != null && services.length() != 0) {
                for (int i = 0; i < services.length(); i++) {
                    try {
                        JSONObject service = services.getJSONObject(i);
                        Country country = new Country();
                        country.setName(service.getString("servername"));
                        country.setFlagName(service.getString("country") + ".png");
                        country.setIp(service.getString("ip"));
                        country.setServer_id(service.getInt("server_id"));
                        country.setService_id(service.getInt("service_id"));
                        countries.add(country);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Toast.makeText(mAct, R.string.no_services_now_try_later, Toast.LENGTH_SHORT).show();
            }
            final Spinner spnr_countries = findViewById(R.id.spnr_country);
            spnr_countries.setAdapter(new Adapter_Countries(mAct, countries));
            spnr_countries.setOnItemSelectedEvenIfUnchangedListener(new com.rey.material.widget.Spinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(com.rey.material.widget.Spinner adapterView, View view, int position, long l) {
                    IP = countries.get(position).getIp();
                    Log.e("spnr", IP);
                    mEditor.putString("serverName", countries.get(position).getName());
                    mEditor.putString("server_id", "" + countries.get(position).getServer_id());
                    mEditor.putString("service_id", "" + countries.get(position).getService_id());
                    mEditor.commit();
                }
            });
            if (countries.size() > 0)
                spnr_countries.setSelection(0);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The static cache is written on the worker thread and read in onPostExecute on the UI
            // thread.
            Act_VPNCenter_Connect.services = ServerInterface.getServices(mAct);
            return null;
        }
    }
}
