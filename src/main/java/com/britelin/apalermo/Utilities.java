/*
 * Static helpers shared by the activities: a network check, a background HTTP fetch, device
 * registration with the ids that push services recorded, logout, reading the cached app json, and
 * a login overlay. getRemoteFile is the one path to the back end. registerDevice, logout and
 * checkForAppAuth build its URL from getServer plus a string resource formatted with the app id,
 * and pass form params. Its listener runs off the UI thread, which is why the login flow hops back
 * with runOnUiThread before touching views. Service ids live in the shared preferences under the
 * "service_" prefix: setServiceEvent writes them and registerDevice reads them.
 */
package com.britelin.apalermo;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.britelin.apalermo.AppsBuilderApplication.DownloadData;
import com.britelin.apalermo.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.britelin.apalermo.Other.MessageBar;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class Utilities {

    private static final String TAG = Utilities.class.getSimpleName();
    /**
     * Marks the preference keys that hold push service ids; registerDevice strips it to get the
     * parameter name.
     */
    private static final String SERVICE_PREFIX = "service_";
    /**
     * The file name inside the per-app cache folder that getCacheJsonFile reads.
     */
    private static final String CACHE_JSON_FILE = "app.json";

    /**
     * Not used by anything yet; OnAsyncDownloadQueueCompleteListener names it.
     */
    public static final class FileRequestQueue {
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // False when there is no active network, since getActiveNetworkInfo then returns null, and
        // also when a network exists but is not connected.
        return info != null && info.isConnected();
    }

    /**
     * Fetches url on a background thread: GET without params, POST form-encoded with them. The
     * listener, when there is one, gets the body on that thread, or a null body when the request
     * failed.
     */
    public static void getRemoteFile(Context context, final String url, final HashMap<String, String> params,
                                     final OnAsyncDownloadCompleteListener listener, boolean cached) {
        // Each call starts its own thread; nothing queues or limits concurrent requests.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DownloadData data = new DownloadData();
                // _args gets a copy of every param so the listener can see what was sent; for a
                // request without params it stays empty.
                data._args = new Bundle();
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    if (params != null) {
                        StringBuilder form = new StringBuilder();
                        for (Map.Entry<String, String> entry : params.entrySet()) {
                            data._args.putString(entry.getKey(), entry.getValue());
                            form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                                    .append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                        }
                        // Setting doOutput and writing a body makes HttpURLConnection send a POST
                        // instead of a GET.
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        OutputStream out = connection.getOutputStream();
                        out.write(form.toString().getBytes("UTF-8"));
                        out.close();
                    }
                    // getResponseCode is what sends the request. For 400 and above the body is not
                    // read, so _result is not set.
                    if (connection.getResponseCode() < 400) {
                        data._result = read(connection.getInputStream());
                    }
                    connection.disconnect();
                } catch (IOException e) {
                    Log.e(TAG, "request failed: " + url, e);
                }
                // Reached after both a normal end and a caught IOException, so the listener hears
                // back in either case.
                if (listener != null) {
                    listener.onAsyncDownloadComplete(data);
                }
            }
        }).start();
    }

    private static String read(InputStream in) throws IOException {
        // \A matches only at the start of input, so the single token next returns is the whole
        // stream. An empty stream has no token and gives "".
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        String text = scanner.hasNext() ? scanner.next() : "";
        // The stream is closed here, so callers hand their stream over to this method.
        in.close();
        return text;
    }

    /**
     * Records the id a push service gave this device; registerDevice sends every recorded id.
     */
    public static void setServiceEvent(Context context, String service, String id) {
        SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // The key is the prefix plus the service name, so "parse" becomes "service_parse". A
        // second call for the same service overwrites the id, and commit writes synchronously.
        settings.edit().putString(SERVICE_PREFIX + service, id).commit();
    }

    public static void registerDevice(final Activity activity) {
        AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        SharedPreferences settings = activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        HashMap<String, String> params = new HashMap<String, String>();
        // Every key with the prefix becomes a param with the prefix removed, so service_parse=abc
        // is sent as parse=abc. Other preferences are skipped.
        for (Map.Entry<String, ?> entry : settings.getAll().entrySet()) {
            if (entry.getKey().startsWith(SERVICE_PREFIX)) {
                params.put(entry.getKey().substring(SERVICE_PREFIX.length()), String.valueOf(entry.getValue()));
            }
        }
        // These are put after the service ids, so they win over a service that happens to be named
        // appsbuilderid or platform.
        params.put("appsbuilderid", AppsBuilderApplication.getAppsBuilderId(activity));
        params.put("platform", "android");
        String url = app.getServer() + String.format(activity.getString(R.string.register_device), AppsBuilderApplication.getAppId(activity));
        getRemoteFile(activity, url, params, new OnAsyncDownloadCompleteListener() {
            @Override
            public void onAsyncDownloadComplete(DownloadData result) {
                try {
                    // This runs on the download thread. A failed request or an answer that is not
                    // a JSON object ends in the catch, and the stored id is left as it was.
                    JSONObject response = new JSONObject(result._result);
                    if (response.has("appsbuilderid")) {
                        // The stored id is replaced only when the answer carries appsbuilderid.
                        AppsBuilderApplication.setAppsBuilderId(activity, response.getString("appsbuilderid"));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "device not registered", e);
                }
            }
        }, false);
    }

    /**
     * The app json cached in the app's cache folder, or "" when there is none.
     */
    public static String getCacheJsonFile(Context context) {
        // The folder is the path_cache resource formatted with the app id, under the app's cache
        // dir; an empty file also reads as "".
        File folder = new File(context.getCacheDir(),
                String.format(context.getString(R.string.path_cache), AppsBuilderApplication.getAppId(context)));
        try {
            return read(new FileInputStream(new File(folder, CACHE_JSON_FILE)));
        } catch (IOException e) {
            // A missing file throws FileNotFoundException, which is an IOException, so it too
            // comes out as "".
            return "";
        }
    }

    /**
     * Ends the app login here, then tells the back end.
     */
    public static void logout(Activity activity, OnAsyncDownloadCompleteListener callback) {
        AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        // The local login state is cleared before the request goes out, so the user is logged out
        // here even when the back-end call fails.
        app.setButtonLogout(activity, false, false);
        app.setUserProfile(activity, "");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("appsbuilderid", AppsBuilderApplication.getAppsBuilderId(activity));
        String url = app.getServer() + String.format(activity.getString(R.string.logout), AppsBuilderApplication.getAppId(activity));
        // callback gets the raw answer on the download thread, and its body may be null.
        getRemoteFile(activity, url, params, callback, false);
    }

    public static void verifyBluetooth(Activity activity, AppsBuilderApplication.OnSuccessListener listener) {
        // Calls the listener synchronously: true only when the device has the Bluetooth LE feature
        // and a default adapter exists.
        listener.callback(activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && BluetoothAdapter.getDefaultAdapter() != null);
    }

    /**
     * The app json's "mailing_list" object, or null when it has none.
     */
    public static JSONObject getMailingListEnabled(Activity activity) {
        // optJSONObject also gives null when "mailing_list" is present but is not an object, for
        // example false.
        return AppsBuilderApplication.getJsonApp(activity).optJSONObject("mailing_list");
    }

    public static void hideSoftwareKeyboard(Activity activity) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The decor view's token covers the whole window, so the keyboard closes whichever field
        // had focus.
        manager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Adds the login view to the activity's content and returns it.
     */
    public static View inflateLoginView(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        View view = activity.getLayoutInflater().inflate(R.layout.login, content, false);
        // Added as the last child, so the login view is drawn over the content that was already
        // there.
        content.addView(view);
        return view;
    }

    /**
     * Dims what lies under the view and keeps touches from reaching it, as a dialog does.
     */
    public static void prepareDialogStyle(Activity activity, View view) {
        // 0x99000000 is black with alpha 0x99 of 0xFF, about 60 percent, so the content below
        // still shows through, dimmed.
        view.setBackgroundColor(0x99000000);
        // A clickable view consumes touches, so taps on the dimmed area do not reach the views
        // below.
        view.setClickable(true);
        view.bringToFront();
    }

    /**
     * Wires the login view's buttons: yes runs yes; no takes the view away and runs no. The
     * password field shows only when asked for.
     */
    public static void prepareRunnableAuth(Activity activity, final View view, final Runnable yes, final Runnable no, boolean password) {
        // Set on each call, so the same login layout serves flows with and without a password.
        view.findViewById(R.id.password).setVisibility(password ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login view is left in place, so yes must remove it itself on success; this
                // lets it stay up for another try.
                yes.run();
            }
        });
        view.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ViewGroup) view.getParent()).removeView(view);
                // The view is already removed when no runs.
                no.run();
            }
        });
    }

    /**
     * A standing login passes at once. Else the login view asks for email and password while the
     * protected view stays hidden, and the back end checks them.
     */
    public static void checkForAppAuth(final Activity activity, final View view, final AppsBuilderApplication.OnABAuthListener listener, final boolean goHome) {
        final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        // A visible logout button counts as a standing login: success is reported synchronously
        // and no views are touched.
        if (app.getButtonLogoutEnabled(activity)) {
            listener.onAuthListener(AppsBuilderApplication.ABResult.SUCCESS);
            return;
        }
        // INVISIBLE rather than GONE keeps the view's space in the layout, so the page does not
        // shift when it is shown again.
        view.setVisibility(View.INVISIBLE);
        final View login = inflateLoginView(activity);
        prepareDialogStyle(activity, login);
        final EditText email = (EditText) login.findViewById(R.id.email);
        final EditText password = (EditText) login.findViewById(R.id.password);
        // The password field is made visible by the prepareRunnableAuth call below, which passes
        // true.
        email.setVisibility(View.VISIBLE);
        ((TextView) login.findViewById(R.id.message)).setText("Please log in to see this page.");
        prepareRunnableAuth(activity, login, new Runnable() {
            @Override
            public void run() {
                hideSoftwareKeyboard(activity);
                // With inactivity true, the bar's messages hide by themselves after a few seconds.
                final MessageBar messageBar = app.getAbMessageBar(activity, true);
                // Empty fields stop here without a request, and the login view stays up.
                if (TextUtils.isEmpty(email.getText()) || TextUtils.isEmpty(password.getText())) {
                    messageBar.show("Please insert email and password.", "OK", -1, null);
                    return;
                }
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("email", email.getText().toString());
                params.put("password", password.getText().toString());
                String url = app.getServer() + String.format(activity.getString(R.string.login), AppsBuilderApplication.getAppId(activity));
                getRemoteFile(activity, url, params, new OnAsyncDownloadCompleteListener() {
                    @Override
                    public void onAsyncDownloadComplete(final DownloadData result) {
                        // The answer arrives on the download thread, but views and the message bar
                        // may only be touched on the UI thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                JSONObject profile = null;
                                // This default shows when the answer cannot be read or has no
                                // "error" field. For example, {"error":"Wrong password"} shows
                                // "Wrong password", while a null body shows "Login failed.".
                                String error = "Login failed.";
                                try {
                                    JSONObject response = new JSONObject(result._result);
                                    profile = response.optJSONObject("user_profile");
                                    error = response.optString("error", error);
                                } catch (Exception e) {
                                    Log.e(TAG, "login answer not read", e);
                                }
                                // Only a "user_profile" object marks success. Any other answer
                                // keeps the login view up for another try, and the listener is not
                                // called.
                                if (profile == null) {
                                    messageBar.show(error, "OK", -1, null);
                                } else {
                                    app.setUserProfile(activity, profile.toString());
                                    app.setTimeoutAuthentication(activity);
                                    // The logout button set here is what lets the next
                                    // checkForAppAuth pass at once.
                                    app.setButtonLogout(activity, true, goHome);
                                    ((ViewGroup) login.getParent()).removeView(login);
                                    view.setVisibility(View.VISIBLE);
                                    listener.onAuthListener(AppsBuilderApplication.ABResult.SUCCESS);
                                }
                            }
                        });
                    }
                }, false);
            }
        }, new Runnable() {
            @Override
            public void run() {
                // The protected view stays INVISIBLE; what happens next is up to the listener.
                listener.onAuthListener(AppsBuilderApplication.ABResult.FAILED);
            }
        }, true);
    }
}
