/*
 * Robolectric tests of the state AppsBuilderApplication keeps: which push services register from
 * the stored settings, the server and app id in use, the shared image loader, the location client,
 * feed handover, the category tree and the message bar. Each test gets a fresh activity and the
 * app's shared preferences, while AppTestBase clears statics and the back end's records around it.
 */
package com.britelin.apalermo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.britelin.apalermo.Other.MessageBar;
import com.google.android.gms.location.LocationClient;
import com.parse.ParseInstallation;
import com.urbanairship.UAirship;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

public class AppStateTest extends AppTestBase {

    private Activity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // setup drives the activity through create, start and resume, so its content view exists
        // for the message bar.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        prefs = app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0);
    }

    @Test
    public void pushServicesFollowTheStoredSettings() throws Exception {
        // Starting point: after the statics are cleared, no Parse id is stored and there is no
        // Urban Airship instance.
        assertFalse(prefs.contains("service_parse"));
        assertNull(UAirship.shared());

        resetParse();
        AppsBuilderApplication.setParseInfo(app, "parse-app", "parse-key");
        // An empty sender, even with a key and secret, must leave Urban Airship off while Parse
        // registers.
        AppsBuilderApplication.setUrbanairshipInfo(app, "", "key", "secret");
        app.registerToExternalPushService(app);
        // Registration stores Parse's installation id under service_parse, which registerDevice
        // later sends as parse.
        assertEquals(ParseInstallation.getCurrentInstallation().getInstallationId(), prefs.getString("service_parse", null));
        assertNull(UAirship.shared());

        // Parse is reset so its first initialization does not carry into the second round.
        resetParse();
        AppsBuilderApplication.setUrbanairshipInfo(app, "sender", "key", "secret");
        app.registerToExternalPushService(app);
        // With a sender set, UAirship starts with that sender, takes the key as its development
        // app key, and has user notifications on.
        assertEquals("sender", UAirship.shared().getAirshipConfigOptions().gcmSender);
        assertEquals("key", UAirship.shared().getAirshipConfigOptions().developmentAppKey);
        assertTrue(UAirship.shared().getPushManager().getUserNotificationsEnabled());
    }

    @Test
    public void releaseAppUsesBaseurlAndItsAppId() {
        app.setServer(activity, "http://localhost:9/");
        assertEquals("http://localhost:9/", prefs.getString("server", null));
        // The value passed to setServer is stored under "server", yet getServer still answers with
        // port 8089 and the app id stays 1234.
        assertEquals("http://localhost:8089/", app.getServer());
        assertEquals(1234, AppsBuilderApplication.getAppId(activity));
    }

    @Test
    public void imagesGoThroughOneDiskCachedQueue() throws Exception {
        ImageLoader loader = AppsBuilderApplication.getImageLoader(activity);
        // Repeated calls return the same loader.
        assertSame(loader, AppsBuilderApplication.getImageLoader(activity));
        final AtomicReference<VolleyError> error = new AtomicReference<VolleyError>();
        // The back end has no such image, so the error listener gets its 404.
        AppsBuilderApplication.addImageRequest(activity, new ImageRequest("http://localhost:8089/none.png", null, 0, 0,
                Bitmap.Config.ARGB_8888, error::set));
        // Volley works on its own threads and delivers on the main looper, so waitFor keeps idling
        // that looper.
        waitFor(() -> error.get() != null);
        assertEquals(404, error.get().networkResponse.statusCode);
        // The disk cache sits under cacheDir/apps/1234/images, where 1234 is the app id.
        assertTrue(new File(app.getCacheDir(), "apps/1234/images").isDirectory());
    }

    @Test
    public void locationClientReportsTheLastKnownLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(38.11);
        here.setTime(1000);
        // The simulated fix only becomes readable because the permission was granted just before.
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(here);
        LocationClient client = AppsBuilderApplication.getGoogleServicesLocationClient(app);
        // The client is connected as soon as it is returned, with no callback to wait for, and it
        // reports the simulated latitude exactly (delta 0).
        assertTrue(client.isConnected());
        assertEquals(38.11, client.getLastLocation().getLatitude(), 0);
    }

    @Test
    public void feedIsHandedOverOnceAndFirstStartIsSeenOnce() throws Exception {
        // setNextFeed returns the key. getFeed returns the feed once and removes its preference,
        // so the handover is one-shot.
        String id = app.setNextFeed(activity, new JSONObject("{\"title\":\"News\"}"));
        assertEquals("News", app.getFeed(activity, id).getString("title"));
        assertFalse(prefs.contains(id));
        // The first call reports a first start and the second does not.
        assertTrue(app.isFirstStart(app));
        assertFalse(app.isFirstStart(app));
    }

    @Test
    public void categoryTreeIsReadAndGrafted() throws Exception {
        AppsBuilderApplication.setJsonApp(app, new JSONObject("{\"categories\":[{\"title\":\"A\",\"child\":[{\"title\":\"A1\"}]}]}"));
        // Path indexes walk "categories" and then "child": path(0, 0) is categories[0].child[0],
        // "A1".
        assertEquals("A1", AppsBuilderApplication.getABCategory(activity, path(0, 0)).getString("title"));
        // The array is grafted in as children of the node at path(0, 0), so path(0, 0, 0) reaches
        // "A1a".
        app.addContentToTree(activity, path(0, 0), new JSONArray("[{\"title\":\"A1a\"}]"));
        assertEquals("A1a", AppsBuilderApplication.getABCategory(activity, path(0, 0, 0)).getString("title"));
        // An index past the end, 5 here, gives null.
        assertNull(AppsBuilderApplication.getABCategory(activity, path(0, 5)));
        // A path deeper than the tree also gives null rather than throwing.
        assertNull(AppsBuilderApplication.getABCategory(activity, path(0, 0, 0, 0)));
    }

    @Test
    public void messageBarCallsItsListenerAndHidesByItself() {
        // With false, the bar stays until it is tapped.
        MessageBar bar = app.getAbMessageBar(activity, false);
        final boolean[] clicked = {false};
        bar.show("Saved", "UNDO", -1, () -> clicked[0] = true);
        View container = activity.findViewById(R.id.mbContainer);
        assertEquals("Saved", ((TextView) activity.findViewById(R.id.mbMessage)).getText().toString());
        // The tap runs the listener and hides the bar.
        activity.findViewById(R.id.mbButton).performClick();
        assertTrue(clicked[0]);
        assertEquals(View.GONE, container.getVisibility());

        // The same activity gets the same bar, now switched to hide by itself.
        assertSame(bar, app.getAbMessageBar(activity, true));
        bar.show("Later", "OK", -1, null);
        assertEquals(View.VISIBLE, container.getVisibility());
        // Five seconds is past the 4-second hide delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, container.getVisibility());
    }

    /**
     * Turns the varargs into the mutable ArrayList that getABCategory and addContentToTree take.
     */
    private static ArrayList<Integer> path(Integer... indexes) {
        return new ArrayList<Integer>(Arrays.asList(indexes));
    }
}
