/*
 * Holds process-wide state for the app and is the hub that start-up, content lookup and login all
 * pass through. At process start it registers with the Parse and Urban Airship push services,
 * using credentials saved in shared preferences on an earlier run; init then picks a push, demo or
 * release start for the launching activity. The parsed app JSON is cached in a static field and
 * mirrored in preferences, and category lookup, integrity checks, beacon sync and auth checks all
 * read that one object. Almost every other flag lives in the single preferences file
 * AB_SHARED_PREFERENCES. Facebook login runs through this object as the session callback:
 * facebookLoginClicked stores the activity and auth listener that call() later needs, so it must
 * run first.
 */
package com.britelin.apalermo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageRequest;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.britelin.apalermo.Other.MessageBar;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderApplication extends Application implements Session.StatusCallback {

    /**
     * The size given to the bitmap cache created in getImageLoader.
     */
    private static final int MEMORY_CACHE = 4 * 1024 * 1024;
    private static final String TAG = AppsBuilderApplication.class.getSimpleName();

    /**
     * Name of the one preferences file behind every persisted value here: server, json, parse,
     * urbanairship, auth and mailing-list flags, and the timestamp-keyed feeds written by
     * setNextFeed. Any new key must therefore avoid names that could clash with a millisecond
     * timestamp string.
     */
    public static final String AB_SHARED_PREFERENCES = "com.britelin.apalermo.AB_SHARED_PREFERENCES";
    public static final String AB_SERVICES = "com.britelin.apalermo.intent.action.services";
    public static final String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";
    public static final String AB_BEACONS_SERVICES = "com.britelin.apalermo.intent.action.beacons_services";
    public static final String AB_BROADCAST = "com.britelin.apalermo.intent.action.broadcast";

    /**
     * Codes for the two notification kinds; they must stay distinct.
     */
    public static final int AB_NOTIFICATION_AUDIO = 0;
    public static final int AB_NOTIFICATION_PUSH = 1;
    /**
     * Intent extra key; init treats any non-null value under it as a push launch and skips the
     * normal start-up steps.
     */
    public static final String AB_NOTIFICATION_PUSH_INTENT = "com.britelin.apalermo.PUSH_INTENT";

    /**
     * Cached numeric app id, where 0 means not yet set. getAppId fills it lazily from
     * R.string.app_id, and setAppId overwrites it on release starts.
     */
    private static int APP_ID = 0;

    /**
     * Base URL for server calls. In release mode getServer resets it from R.string.baseurl on
     * every call, so only demo mode ever keeps a different value.
     */
    private String server;

    /**
     * Shared location client. getGoogleServicesLocationClient calls
     * AppsBuilderExtra.setUserLocationRetrieve when this is null and then returns the field as it
     * stands.
     */
    public static LocationClient mLocationClient;

    /**
     * In-memory copy of the app JSON; setJsonApp also stores it under the "json" preference so
     * getJsonApp can rebuild it after a process restart.
     */
    private static JSONObject jsonApp;

    /**
     * The image loader, queue and cache are static and created lazily, once per process, then
     * shared by every activity.
     */
    private static ImageLoader mImageLoader;
    private static RequestQueue requestImgQueue;
    private static ImageLoader.ImageCache mImageCache;

    /**
     * Set only by init, so a push start in a new process leaves it at its default of false.
     */
    private static boolean demo;

    /**
     * Layout and orientation flags live only in memory; init resets them to false on each non-push
     * start, and they are lost when the process ends.
     */
    private boolean gpsEnabled;
    private boolean isLayoutTab;
    private boolean isLayoutFixedMenu;
    private boolean isLayoutTabSlide;
    private boolean noLandscape;

    /**
     * Holds the last feed read by getFeed; each call overwrites it, and a failed parse sets it to
     * null.
     */
    private JSONObject feeds;

    /**
     * Set to true once facebookLoginClicked starts opening a session.
     */
    public boolean facebookSessionStarted = false;

    /**
     * Single shared player, created on the first getMediaPlayer call.
     */
    private MediaPlayer player;

    /**
     * Menu item ids. The two values must stay distinct.
     */
    public static final int MENU_LOGOUT = 0xFFFFF1;
    public static final int MENU_PROFILE = 0xFFFFF2;

    private static WebView advWebView;

    /**
     * Stored by facebookLoginClicked so that facebookView, which runs later as the session
     * callback, can reach the activity and report the auth result.
     */
    private Activity activity;
    private AppsBuilderApplication.OnABAuthListener authCallback;

    public AppsBuilderApplication() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerToExternalPushService(getApplicationContext());
    }

    /**
     * Parse is set up with stored keys only when an "application_id" entry exists; otherwise it is
     * still initialized, with empty keys. Urban Airship takes off only when a non-empty
     * "gcm_sender" is stored.
     */
    public void registerToExternalPushService(Context context) {
        JSONObject mParseInfo = getParseInfo(context);
        if (mParseInfo.has("application_id")) {
            Log.i("XXX", "PARSE ENABLED");
            String application_id = mParseInfo.optString("application_id");
            String client_key = mParseInfo.optString("client_key");
            Parse.initialize(context, application_id, client_key);
            // ParseObject.add appends the stored id to an array field on the installation, and the
            // save runs in the background so onCreate does not wait on the network.
            ParseInstallation.getCurrentInstallation().add("appsbuilderid", getAppsBuilderId(getApplicationContext()));
            ParseInstallation.getCurrentInstallation().saveInBackground();

            // Reports the Parse installation id to Utilities under the "parse" service name.
            Utilities.setServiceEvent(context, "parse", ParseInstallation.getCurrentInstallation().getInstallationId());
        } else {
            Log.i("XXX", "switch off parse");
            Parse.initialize(context, "", "");
        }

        // getUrbanairshipInfo returns an empty object when nothing is stored, so has() is false
        // and the whole Urban Airship block is skipped.
        JSONObject mUrbanairshipInfo = getUrbanairshipInfo(this);
        if (mUrbanairshipInfo.has("gcm_sender")) {
            if (!TextUtils.isEmpty(mUrbanairshipInfo.optString("gcm_sender"))) {
                Log.i("XXX", "URBAN ENABLED");
                String gcm_sender = mUrbanairshipInfo.optString("gcm_sender");
                String app_key = mUrbanairshipInfo.optString("app_key");
                String app_secret = mUrbanairshipInfo.optString("app_secret");

                // Starts from the library's default options, then overrides the sender and the
                // development key and secret. inProduction is false so that the development
                // credentials are the ones used.
                AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(context);
                options.gcmSender = gcm_sender;
                options.developmentAppKey = app_key;
                options.developmentAppSecret = app_secret;
                options.inProduction = false;

                options.additionalGCMSenderIds = new String[2];
                options.additionalGCMSenderIds[0] = "YOUR_GCM_SENDER_ID_1";
                options.additionalGCMSenderIds[1] = "YOUR_GCM_SENDER_ID_2";

                // takeOff must come before UAirship.shared(); the push manager is null-checked
                // before notifications are turned on.
                UAirship.takeOff(this, options);
                PushManager pushManager = UAirship.shared().getPushManager();
                if (pushManager != null) {
                    pushManager.setUserNotificationsEnabled(true);
                }
            }
        }
    }

    /**
     * A push launch only reports ABMode.PUSH and skips everything else, so demo, GPS and server
     * keep whatever this process already held. Any other launch resets the layout flags, reads the
     * demo and GPS switches from string resources, resets the server, starts location retrieval,
     * registers the device and turns on the Bluetooth notification preference. It then reports
     * DEMO, or sets the app id and reports RELEASE.
     */
    public void init(Activity context, AppsBuilderMain.OnABModeListener onABModeListener) {
        if (context.getIntent().getStringExtra(AB_NOTIFICATION_PUSH_INTENT) != null) {
            onABModeListener.callback(ABMode.PUSH);
        } else {
            this.setAppLayoutTab(false);
            this.setAppLayoutFixedMenu(false);
            this.setAppLayoutTabSlide(false);
            this.setNoLandscape(false);
            // Only the exact string "1" turns demo mode on; any other value, the empty string
            // included, means release.
            if (getString(R.string.demo).equals("1")) {
                this.setAppDemo(true);
            } else {
                this.setAppDemo(false);
            }
            // Passing null makes setServer fall back to R.string.baseurl and persist it, so a
            // server saved during an earlier demo session is replaced on every non-push start.
            setServer(context, null);// get the current server
            if (getString(R.string.gps).equals("1")) {
                this.setGpsEnabled(true);
            } else {
                this.setGpsEnabled(false);
            }
            AppsBuilderExtra extra = new AppsBuilderExtra();
            extra.initUserLocationRetrieve(context, this);

            Utilities.registerDevice(context);
            // Writes true on every non-push start, so an earlier false from
            // enableBluetoothNotification does not outlast the next launch.
            this.enableBluetoothNotification(getApplicationContext(), true); //default is true
            if (isDemoApp()) {
                onABModeListener.callback(ABMode.DEMO);
            } else {
                // Integer.parseInt throws NumberFormatException if the app_id resource is not a
                // plain integer.
                setAppId(context, Integer.parseInt(getString(R.string.app_id)));
                onABModeListener.callback(ABMode.RELEASE);
            }
        }
    }

    /**
     * Returns true only when the app JSON has a "beacons" key holding a non-empty array; both
     * reads hit the static cached JSON.
     */
    public static boolean hasBeacons(Activity context) {
        boolean has = false;
        if (getJsonApp(context).has("beacons")) {
            JSONArray beacons = getJsonApp(context).optJSONArray("beacons");
            if (beacons.length() > 0) {
                has = true;
            }
        }
        return has;
    }

    /**
     * Fetches the MessageBar for the activity and runs init on it again each call, with the given
     * inactivity setting.
     */
    public MessageBar getAbMessageBar(Activity context, boolean inactivity) {
        MessageBar mMessageBar = MessageBar.getInstance(context);
        mMessageBar.init(context, inactivity);
        return mMessageBar;
    }

    public static LocationClient getGoogleServicesLocationClient(Context context) {
        if (mLocationClient == null) {
            AppsBuilderExtra extra = new AppsBuilderExtra();
            extra.setUserLocationRetrieve(context);
        }
        return mLocationClient;
    }

    private void setAppDemo(boolean value) {
        demo = value;
    }

    public static boolean isDemoApp() {
        return demo;
    }

    /**
     * The disk cache sits under the first caller's cache directory, in a folder named from
     * R.string.path_cache formatted with the app id, plus "/images". Later calls reuse that queue
     * and ignore their context. start() runs only once, when the queue is created.
     */
    public static RequestQueue getRequestImgQueue(Activity context) {
        if (requestImgQueue == null) {
            requestImgQueue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(),
                    String.format(context.getString(R.string.path_cache), context.getString(R.string.app_id)) + "/images")),
                    new BasicNetwork(new HurlStack()));
            requestImgQueue.start();
        }
        return requestImgQueue;
    }

    public static void addImageRequest(Activity context, ImageRequest imgRequest) {
        getRequestImgQueue(context).add(imgRequest);
    }

    public static ImageLoader getImageLoader(Activity context) {
        if (mImageLoader == null) {
            // The in-memory bitmap cache is built with MEMORY_CACHE, which is 4 × 1024 × 1024 =
            // 4,194,304.
            mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
            mImageLoader = new ImageLoader(getRequestImgQueue(context), mImageCache);
        }

        return mImageLoader;
    }

    public boolean noLandscape() {
        return noLandscape;
    }

    public void setNoLandscape(final boolean value) {
        this.noLandscape = value;
    }

    private void setGpsEnabled(final Boolean enabled) {
        this.gpsEnabled = enabled;
    }

    public boolean getGpsEnabled() {
        return this.gpsEnabled;
    }

    /**
     * Both flags default to false when read back by getButtonLogoutEnabled and
     * isButtonMenuLogoutHome; checkForAuth clears both when the app declares no auth.
     */
    public void setButtonLogout(final Context c, final boolean enabled, final boolean home) {
        SharedPreferences settings = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("auth_buttonMenuLogout", enabled).commit();
        editor.putBoolean("auth_buttonMenuLogoutHome", home).commit();
    }

    public boolean getButtonLogoutEnabled(Context c) {
        SharedPreferences settings = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getBoolean("auth_buttonMenuLogout", false);
    }

    public boolean isButtonMenuLogoutHome(Context c) {
        SharedPreferences settings = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getBoolean("auth_buttonMenuLogoutHome", false);
    }

    public void enableBluetoothNotification(final Context c, boolean enabled) {
        final SharedPreferences mSharedPreferences = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        mSharedPreferences.edit().putBoolean("enabled_bluetooth_notification", enabled).commit();
    }

    /**
     * Defaults to false when never written, though init writes true on each non-push start.
     */
    public boolean isEnabledBluetoothNotification(Context c) {
        SharedPreferences settings = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getBoolean("enabled_bluetooth_notification", false);
    }

    public boolean isAppLayoutTab() {
        return this.isLayoutTab;
    }

    public void setAppLayoutFixedMenu(Boolean isFixedMenu) {
        this.isLayoutFixedMenu = isFixedMenu;
    }

    public boolean isAppLayoutFixedMenu() {
        return this.isLayoutFixedMenu;
    }

    public void setAppLayoutTab(Boolean isLayoutTab) {
        this.isLayoutTab = isLayoutTab;
    }

    public boolean isAppLayoutTabSlide() {
        return this.isLayoutTabSlide;
    }

    public void setAppLayoutTabSlide(Boolean isLayoutTabSlide) {
        this.isLayoutTabSlide = isLayoutTabSlide;
    }


    /**
     * When all three arguments are null the key is removed, but execution continues and stores an
     * object anyway. Because org.json's put drops a key whose value is null, that object is "{}",
     * so registerToExternalPushService finds no gcm_sender and skips Urban Airship all the same.
     */
    public static void setUrbanairshipInfo(Context context, String gcm_sender, String app_key, String app_secret) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        JSONObject mSettings;

        if ((gcm_sender == null) && (app_key == null) && (app_secret == null)) {
            editor.remove("urbanairship").commit();
        }
        mSettings = new JSONObject();
        try {
            mSettings.put("gcm_sender", gcm_sender);
            mSettings.put("app_key", app_key);
            mSettings.put("app_secret", app_secret);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        editor.putString("urbanairship", mSettings.toString()).commit();
    }

    /**
     * Reads the stored JSON, or "{}" when the key is missing; if the stored text cannot be parsed,
     * the result stays null.
     */
    public JSONObject getUrbanairshipInfo(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        JSONObject mSettings = null;
        try {
            mSettings = new JSONObject(settings.getString("urbanairship", "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mSettings;
    }

    /**
     * Both null removes the entry. If only the application id is null, put leaves it out, so
     * {"client_key": …} is stored and push registration takes the branch that turns Parse off.
     */
    public static void setParseInfo(Context context, String applicationID, String clientKey) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (applicationID == null && clientKey == null) {
            editor.remove("parse").commit();
        } else {
            JSONObject mSettings = new JSONObject();
            try {
                mSettings.put("application_id", applicationID);
                mSettings.put("client_key", clientKey);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            editor.putString("parse", mSettings.toString()).commit();
        }
    }

    /**
     * Unlike getUrbanairshipInfo, this starts from an empty object, so a stored string that fails
     * to parse still yields {} and never null.
     */
    public JSONObject getParseInfo(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        JSONObject mSettings = new JSONObject();
        try {
            mSettings = new JSONObject(settings.getString("parse", "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mSettings;
    }

    /**
     * Stores the current epoch time in milliseconds under "auth_timeout"; getTimeoutAuthentication
     * returns -1 when it was never stored.
     */
    public void setTimeoutAuthentication(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("auth_timeout", new Date().getTime()).commit();
    }

    public long getTimeoutAuthentication(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getLong("auth_timeout", -1);
    }

    /**
     * Returns true on the first call only; the flag is cleared afterwards.
     */
    public boolean isFirstStart(Context c) {
        // The flag is persisted, so "first" means the first call since install or since app data
        // was cleared, not the first call in each process.
        SharedPreferences settings = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        Boolean firstStart = settings.getBoolean("first_start", true);
        if (firstStart) {
            settings.edit().putBoolean("first_start", false).commit();
        }
        return firstStart;
    }

    public static void setAppsBuilderId(Context c, String val) {
        SharedPreferences settings = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("appsbuilderid", val).commit();
    }

    /**
     * Returns "" when no id was ever set; registerToExternalPushService passes this value to the
     * Parse installation.
     */
    public static String getAppsBuilderId(Context c) {
        SharedPreferences settings = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getString("appsbuilderid", "");
    }

    /**
     * Overwrites the static id that getAppId would otherwise parse lazily from R.string.app_id.
     */
    public void setAppId(Activity context, int appId) {
        APP_ID = appId;
    }

    /**
     * Both null and "" fall back to R.string.baseurl. The chosen value is persisted under
     * "server", where a demo-mode getServer can find it after a process restart.
     */
    public void setServer(Activity context, String server) {
        if (server != null && !TextUtils.isEmpty(server)) {
            this.server = server;
        } else {
            this.server = context.getString(R.string.baseurl);
        }
        SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("server", this.server).commit();
    }

    /**
     * Release mode always answers with R.string.baseurl. Demo mode uses the field if set, else the
     * stored "server", else R.string.baseurl. For example, in a demo app in a fresh process with
     * nothing stored, the field is null, the preference is missing, and the result is the base
     * URL, which is then cached in the field.
     */
    public String getServer() {
        if (!isDemoApp()) {
            this.server = getString(R.string.baseurl);
        } else if (this.server == null) {
            SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
            this.server = settings.getString("server", getString(R.string.baseurl));
        }
        return this.server;
    }

    /**
     * Lazily parses R.string.app_id the first time the cached id is 0. If the resource itself is
     * "0", the value stays 0 and is parsed again on each call.
     */
    public static int getAppId(Context context) {
        if (APP_ID == 0) {
            APP_ID = Integer.parseInt(context.getString(R.string.app_id));
        }
        return APP_ID;
    }

    /**
     * Stores the feed under the current time in milliseconds and returns that string as a handle
     * for getFeed. Two calls in the same millisecond share one key, so the second overwrites the
     * first. Failures are printed, and the id is returned even when nothing was stored.
     */
    public String setNextFeed(Activity context, JSONObject feeds) {
        String dateID = String.valueOf(System.currentTimeMillis());
        try {
            context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString(dateID, feeds.toString()).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dateID;
    }

    /**
     * Reads the entry and then deletes it, so each id can be read only once. An unknown or already
     * used id gives "", which fails to parse and yields null.
     */
    public JSONObject getFeed(Activity context, String id) {
        String sFeeds = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString(id, "");
        context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove(id).commit();
        try {
            feeds = new JSONObject(sFeeds);
        } catch (JSONException e) {
            e.printStackTrace();
            feeds = null;
        }
        return feeds;
    }

    /**
     * A null argument is ignored, so the cached and stored JSON stay as they were.
     */
    public static void setJsonApp(Context context, JSONObject infos) {
        if (infos != null) {
            jsonApp = infos;
            SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("json", infos.toString()).commit();
        }
    }

    /**
     * Looks in memory first, then the "json" preference, then Utilities.getCacheJsonFile. If
     * parsing fails, jsonApp stays null and null is returned. A parsed result is written back to
     * preferences whenever getAppId is non-zero, so the next process can load it from there.
     */
    public static JSONObject getJsonApp(Context context) {
        if (jsonApp == null) {
            SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
            String sInfos = settings.getString("json", "");
            if (TextUtils.isEmpty(sInfos)) {
                sInfos = Utilities.getCacheJsonFile(context);
            }
            try {
                jsonApp = new JSONObject(sInfos);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (AppsBuilderApplication.getAppId(context) != 0) {
                AppsBuilderApplication.setJsonApp(context, jsonApp);
            }
        }
        return jsonApp;
    }

    public void setFacebookPreferences(boolean authentication) {
        SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        settings.edit().putBoolean("facebookAuth", authentication).commit();
    }

    public boolean getFacebookAuthenticate() {
        SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getBoolean("facebookAuth", false);
    }

    public void setMailingListRegistered(boolean activate) {
        SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // Set to true both on a successful sign-up and on a decline in mailingList, so either way
        // the popup is not offered again.
        settings.edit().putBoolean("mailing_list", activate).commit();
    }

    public boolean getMailingListRegistered() {
        SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getBoolean("mailing_list", false);
    }

    /**
     * Hands out one shared player per application object, created on first use.
     */
    public MediaPlayer getMediaPlayer() {
        if (player == null) {
            player = new MediaPlayer();
        }
        return player;
    }

    /**
     * Returns SUCCESS only for a non-null JSON that has a non-empty "categories" array; every
     * other case gives FAILED.
     */
    public ABResult checkForIntegrity(Activity context, JSONObject json) {
        ABResult result = ABResult.FAILED;

        // The app json must contain at least one category
        if (json != null) {
            if (json.has("categories")) {
                if (json.optJSONArray("categories").length() > 0) {
                    result = ABResult.SUCCESS;
                }
            }
        }
        return result;
    }

    /**
     * Hands the logout to Utilities, which reports through the given callback.
     */
    public void logout(Activity context, OnAsyncDownloadCompleteListener callback) {
        Utilities.logout(context, callback);
    }

    /**
     * Reads category.pageoption.auth. An auth object without "enable" counts as enabled:
     * {"auth":{}} runs the check, while {"auth":{"enable":false}} reports SUCCESS at once. The
     * immediate SUCCESS runs on the caller's thread; the real check is posted to the UI thread.
     */
    public void checkAuthApp(final Activity context, final View view, final JSONObject category, final AppsBuilderApplication.OnABAuthListener listener, final boolean goHome) {
        JSONObject auth = null;
        boolean enable = false;
        try {
            if (category != null) {
                if (category.has("pageoption")) {
                    if (category.optJSONObject("pageoption") != null) {
                        auth = category.optJSONObject("pageoption").optJSONObject("auth");
                    }
                }
            }
            if (auth != null) {
                enable = auth.optBoolean("enable", true);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        if (auth == null || !enable) {
            listener.onAuthListener(ABResult.SUCCESS);
        } else {
            prepareRunnableMainThread(context, new Runnable() {
                @Override
                public void run() {
                    Utilities.checkForAppAuth(context, view, listener, goHome);
                }
            });
        }
    }

    /**
     * runOnUiThread runs the task at once when already on the UI thread and posts it otherwise. A
     * null activity drops the task, so any callback inside it never fires.
     */
    public static void prepareRunnableMainThread(Activity context, Runnable run) {
        if (context != null) {
            context.runOnUiThread(run);
        }
    }

    /**
     * Clears both logout-button flags only when the app's pageoption exists and has no "auth" key;
     * with no pageoption at all the flags are left as they were.
     */
    public void checkForAuth(Activity context) {
        JSONObject jsonApp = AppsBuilderApplication.getJsonApp(context);
        try {
            JSONObject app = jsonApp.optJSONObject("pageoption");
            if (app != null) {
                if (!app.has("auth")) {
                    this.setButtonLogout(context, false, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Manages the mailing list popup
     */
    public void mailingList(final Activity activity, final AppsBuilderApplication.OnJobCompleteListener callback) {
        // The popup appears only when the config has enable set to true and the user has neither
        // registered nor declined; every other case, a null config included, reports SUCCESS at
        // once. The callback fires after the decline, or after OK on the thank-you bar; an invalid
        // email only shows a retry message.
        final JSONObject mMailingListEnabled = Utilities.getMailingListEnabled(activity);
        if (mMailingListEnabled != null) {
            if (mMailingListEnabled.optBoolean("enable", false) && !getMailingListRegistered()) {

                final String mailingListMessageThanks = mMailingListEnabled.optString("message_thx", "");
                final String mailingListMessage = mMailingListEnabled.optString("message", "");

                final Runnable yesClick = new Runnable() {
                    @Override
                    public void run() {
                        Utilities.hideSoftwareKeyboard(activity);
                        boolean cancel = false;
                        // The lookup goes through the activity, so it finds the field only once
                        // the inflated dialog view is part of the activity's view hierarchy.
                        EditText mEmail = (EditText) activity.findViewById(R.id.email);
                        final String email = mEmail.getText().toString();
                        final EmailValidator emailValidator = EmailValidator.getInstance();

                        // Empty input and any address that Apache Commons EmailValidator rejects
                        // are both treated the same, as invalid.
                        if ((TextUtils.isEmpty(email) || !emailValidator.isValid(email))) {
                            cancel = true;
                        }

                        MessageBar mMessageBar = getAbMessageBar(activity, false);
                        if (cancel) {
                            // The retry click does nothing and the job callback is not called, so
                            // the flow waits for another attempt or a decline.
                            mMessageBar.show("Please insert a valid email.", "RETRY", -1, new MessageBar.OnMessageClickListener() {
                                @Override
                                public void onMessageClick() {

                                }
                            });
                        } else {
                            // Marks the user as registered before the request is sent; the request
                            // has no listener, so its outcome does not affect the flow.
                            setMailingListRegistered(true);
                            activity.findViewById(R.id.login).setVisibility(View.GONE);

                            HashMap<String, String> parameters = new HashMap<String, String>();
                            String sUrl = getServer() + activity.getString(R.string.mailing_list_register);
                            parameters.put("email", email);
                            Utilities.getRemoteFile(activity, sUrl, parameters, null, false);
                            mMessageBar.show(mailingListMessageThanks, "OK", -1, new MessageBar.OnMessageClickListener() {
                                @Override
                                public void onMessageClick() {
                                    callback.callback(ABResult.SUCCESS);
                                }
                            });
                        }
                    }
                };

                final Runnable noClick = new Runnable() {
                    @Override
                    public void run() {
                        // A decline is also stored as registered, so the user is never asked
                        // again.
                        setMailingListRegistered(true);
                        callback.callback(ABResult.SUCCESS);
                    }
                };

                prepareRunnableMainThread(activity, new Runnable() {
                    @Override
                    public void run() {
                        // The dialog view is built and filled on the UI thread;
                        // prepareRunnableAuth wires the yes and no tasks to it.
                        View view = Utilities.inflateLoginView(activity);
                        Utilities.prepareDialogStyle(activity, view);
                        TextView message = (TextView) view.findViewById(R.id.message);
                        EditText email = (EditText) view.findViewById(R.id.email);
                        message.setText(mailingListMessage);
                        email.setHint("email@");
                        email.setText("");
                        email.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                        email.setVisibility(View.VISIBLE);
                        Utilities.prepareRunnableAuth(activity, view, yesClick, noClick, false);
                    }
                });
            } else {
                callback.callback(ABResult.SUCCESS);
            }
        } else {
            callback.callback(ABResult.SUCCESS);
        }
    }

    /**
     * Fetches a promo message for this app id from the server. An empty message reports SUCCESS at
     * once; otherwise the HTML is shown in a popup whose OK button hides it and reports SUCCESS.
     * Any exception, malformed JSON included, also reports SUCCESS, so start-up always continues.
     */
    public void promoPopup(final Activity activity, final AppsBuilderApplication.OnJobCompleteListener listener) {
        Utilities.hideSoftwareKeyboard(activity);
        AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        final String url = app.getServer() + String.format(activity.getString(R.string.get_promo_popup), getAppId(activity));
        Utilities.getRemoteFile(activity, url, null, new OnAsyncDownloadCompleteListener() {
            @Override
            public void onAsyncDownloadComplete(DownloadData response) {

                String content;
                try {
                    JSONObject jResponse = new JSONObject(response._result);
                    content = jResponse.optString("message");
                    if (TextUtils.isEmpty(content)) {
                        listener.callback(ABResult.SUCCESS);
                    } else {
                        final ViewGroup container = (ViewGroup) activity.findViewById(android.R.id.content);
                        final String finalContent = content;
                        // Posted through the content root so the inflation and WebView work run on
                        // the UI thread, whichever thread delivered the download.
                        container.post(new Runnable() {
                            @Override
                            public void run() {
                                AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
                                // inflate with a parent attaches the layout to the content root
                                // and returns that root, so findViewById then locates the popup
                                // container inside it; each call adds another copy.
                                final View mContainer = activity.getLayoutInflater().inflate(R.layout.promopopup, container).findViewById(R.id.promopopupContainer);
                                mContainer.setVisibility(View.VISIBLE);
                                WebView mWebView = (WebView) mContainer.findViewById(R.id.content);
                                TextView mButton = (TextView) mContainer.findViewById(R.id.mbButton);
                                mButton.setText("OK");
                                mButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mContainer.setVisibility(View.INVISIBLE);
                                        listener.callback(ABResult.SUCCESS);
                                    }
                                });
                                // Uses the server as the base URL so that relative links and
                                // images in the message resolve against it.
                                mWebView.loadDataWithBaseURL(app.getServer(), finalContent, "text/html", "utf-8", null);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.callback(ABResult.SUCCESS);
                }
            }
        }, false);

    }

    /**
     * Walks the index path through the nested "child" arrays and replaces the last node's "child"
     * with the given content. For example, [2, 0] sets categories[2].child[0].child. The change is
     * made to the cached JSON only and is not written to preferences. A null or empty path does
     * nothing, and a bad index is logged and leaves the tree untouched.
     */
    public void addContentToTree(Activity context, ArrayList<Integer> category, JSONArray content) {
        JSONObject json = getJsonApp(context);
        if (category != null && category.size() != 0) {
            try {
                JSONArray root = json.getJSONArray("categories");
                int i = 0;
                for(i = 0; i < category.size() - 1; i++) {
                    root = root.getJSONObject(category.get(i)).getJSONArray("child");
                }
                root.getJSONObject(category.get(i)).put("child", content);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the same index walk as addContentToTree but returns the node it reaches: [1, 3] gives
     * categories[1].child[3]. A null or empty path returns the whole app JSON, and any missing
     * level returns null.
     */
    public static JSONObject getABCategory(Activity context, ArrayList<Integer> category) {
        JSONObject cat = getJsonApp(context);
        if (category != null && category.size() != 0) {
            try {
                try {
                    JSONArray root = cat.getJSONArray("categories");
                    int i = 0;
                    for(i = 0; i < category.size() - 1; i++) {
                        root = root.getJSONObject(category.get(i)).getJSONArray("child");
                    }
                    cat = root.getJSONObject(category.get(i));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    cat = null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                cat = null;
            }
        }
        return cat;
    }

    /**
     * The local session starts out null, so on every call it is restored from the saved state if
     * possible, or else built with the given app id, and then made active. A session with a cached
     * token is opened straight away. A session that is new, closed or failed is opened only when
     * the network is up; otherwise a message bar is shown and no callback fires.
     */
    public void facebookLoginClicked(Activity context, String appId, Bundle savedInstanceState, OnABAuthListener callback) {
        this.activity = context;
        this.authCallback = callback;
        Session session = null;
        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(context, null, this, savedInstanceState);
            }
            if (session == null) {
                session = new Session.Builder(context).setApplicationId(appId).build();
            }
            Session.setActiveSession(session);
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(context).setCallback(this));
            }
        }
        if (session.getState().equals(SessionState.CREATED) || session.getState().equals(SessionState.CLOSED_LOGIN_FAILED) || session.getState().equals(SessionState.CLOSED)) {
            if (!Utilities.isNetworkAvailable(context)) {
                MessageBar mb = ((AppsBuilderApplication) context.getApplication()).getAbMessageBar(context, true);
                mb.show("Check your internet connection", "OK", -1, null);
            } else {
                // A closed session cannot reopen itself, so openActiveSession is used to create
                // and open a new active one; a session still in CREATED is opened for reading
                // directly.
                if (session.isOpened() || session.isClosed()) {
                    Session.openActiveSession(context, true, this);
                    facebookSessionStarted = true;
                } else {
                    facebookSessionStarted = true;
                    session.openForRead(new Session.OpenRequest(context).setCallback(this));
                }
            }
        }
    }

    @Override
    public void call(Session session, SessionState state, Exception exception) {
        facebookView(session);
    }

    /**
     * On an open session, the user is marked as Facebook-authenticated and a background thread
     * sends the access token to the facebook_register endpoint for this app id. SUCCESS is
     * reported at once, without waiting for the server. Other states do nothing. It relies on the
     * activity and authCallback fields set by facebookLoginClicked.
     */
    private void facebookView(final Session session) {
        if (session.isOpened()) {
            this.setFacebookPreferences(true);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
                    HashMap<String, String> parameters = new HashMap<String, String>();
                    String url = app.getServer() + String.format(getString(R.string.facebook_register), AppsBuilderApplication.getAppId(activity));
                    parameters.put("token", session.getAccessToken());

                    Utilities.getRemoteFile(getApplicationContext(), url, parameters, new OnAsyncDownloadCompleteListener() {
                        @Override
                        public void onAsyncDownloadComplete(DownloadData response) {
                            String sResponse = response._result;
                            try {
                                JSONObject jResponse = new JSONObject(sResponse);
                                // A response without "user_profile" throws on toString; the empty
                                // catch then leaves the stored profile unchanged.
                                app.setUserProfile(getApplicationContext(), jResponse.opt("user_profile").toString());
                            } catch (Exception e) {
                            }
                        }
                    }, false);

                }
            });
            thread.start();
            authCallback.onAuthListener(ABResult.SUCCESS);
        } else if (facebookSessionStarted) {
            if (session.isClosed()) {

            }
        }
    }

    /**
     * Closes the active session and clears its token, then clears the stored Facebook flag; a
     * session that is already closed is left alone.
     */
    public void onClickLogout(Activity context) {
        AppsBuilderApplication app = (AppsBuilderApplication) context.getApplication();
        Session session = Session.getActiveSession();
        if (!session.isClosed()) {
            session.closeAndClearTokenInformation();
            app.setFacebookPreferences(false);
        }
    }

    /**
     * Syncs the beacons in the app JSON into the local database. All rows are first disabled, then
     * each JSON beacon whose id already exists is updated, and each new one is inserted. Beacons
     * that are no longer listed stay in the database, disabled. After the Bluetooth check, SUCCESS
     * is reported whether or not Bluetooth is supported.
     */
    public void beacons(final Activity context, final OnJobCompleteListener callback) {
        if (!hasBeacons(context)) {
            callback.callback(ABResult.SUCCESS);
        } else {
            // hasBeacons has already shown that this array exists and is not empty, so the nested
            // checks below pass.
            JSONObject jsonApp = getJsonApp(getApplicationContext());
            JSONArray beacons = jsonApp.optJSONArray("beacons");
            if (beacons != null) {
                if (beacons.length() > 0) {
                    List<Integer> mBeaconsID = new ArrayList<Integer>();
                    DBBeaconsAdapter mDBBeaconsAdapter = new DBBeaconsAdapter(this);
                    mDBBeaconsAdapter.open();
                    mDBBeaconsAdapter.disableAllBeacons();
                    // The existing ids are collected before any writes, so a beacon inserted in
                    // this loop cannot affect later contains checks.
                    Cursor c = mDBBeaconsAdapter.getAllBeacons();
                    while (c.moveToNext()) {
                        mBeaconsID.add(c.getInt(c.getColumnIndex("_id")));
                    }
                    c.close();
                    for (int x = 0; x < beacons.length(); x++) {
                        JSONObject beacon = beacons.optJSONObject(x);
                        // optInt returns 0 for a missing id, so beacons without ids all map to id
                        // 0.
                        if (mBeaconsID.contains(beacon.optInt("id"))) {
                            mDBBeaconsAdapter.updateBeacon(beacon.optInt("id"), beacon.optBoolean("enabled"), beacon.optString("uuid"), beacon.optInt("major"), beacon.optInt("minor"),
                                    beacon.optDouble("longitude"), beacon.optDouble("latitude"), beacon.optString("message"), beacon.optString("redirect_url"),
                                    beacon.optString("distance"), beacon.optInt("timeout"));
                        } else {
                            mDBBeaconsAdapter.addBeacon(beacon.optInt("id"), beacon.optBoolean("enabled"), beacon.optString("uuid"), beacon.optInt("major"), beacon.optInt("minor"),
                                    beacon.optDouble("longitude"), beacon.optDouble("latitude"), beacon.optString("message"), beacon.optString("redirect_url"),
                                    beacon.optString("distance"), beacon.optInt("timeout"));
                        }
                    }
                    mDBBeaconsAdapter.close();

                    Utilities.verifyBluetooth(context, new OnSuccessListener() {
                        @Override
                        public void callback(boolean isSupported) {
                            callback.callback(ABResult.SUCCESS);
                        }
                    });
                }
            }
        }
    }

    public void setUserProfile(Context context, String value) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        settings.edit().putString("user_profile", value).commit();
    }

    public String getUserProfile(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getString("user_profile", "");
    }

    /**
     * True only when the stored profile text is longer than 3 characters. For example, "" (0
     * characters) and "{}" (2) both count as no profile.
     */
    public boolean enabledUserProfile(Context context) {
        String value = getUserProfile(context);
        if (value.length() > 3) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Called when a job ends
     */
    public interface OnJobCompleteListener {
        /**
         * Start-up jobs such as mailingList, promoPopup and beacons report through this; in the
         * code here they only ever pass SUCCESS.
         */
        public void callback(ABResult result);
    }

    public interface ABSwipeToRefreshListener {
        public void onRefresh();
    }

    public interface OnABAuthListener {
        public void onAuthListener(ABResult result);
    }

    public interface OnSuccessListener {
        /**
         * beacons receives the flag from Utilities.verifyBluetooth but does not read it.
         */
        public void callback(boolean isSupported);
    }

    /**
     * Download result holder; promoPopup and facebookView parse _result as JSON.
     */
    static final class DownloadData {
        public Bundle _args;
        public String _result;
    }

    public interface OnAsyncDownloadCompleteListener {
        public void onAsyncDownloadComplete(DownloadData result);
    }

    public interface OnAsyncJSONDownloadCompleteListener {
        public void onAsyncDownloadComplete(JSONObject result);
    }

    public interface OnAsyncDownloadQueueCompleteListener {
        public void onAsyncDownloadComplete(Utilities.FileRequestQueue result);
    }


    /**
     * The possible value the app can have when is starting
     */
    public enum ABMode {
        /**
         * PUSH is chosen only when the launch intent carries AB_NOTIFICATION_PUSH_INTENT;
         * otherwise init picks DEMO or RELEASE from the demo resource.
         */
        DEMO, RELEASE, PUSH
    }

    /**
     * The possible results when a job is end
     */
    public enum ABResult {
        SUCCESS, FAILED
    }

}
