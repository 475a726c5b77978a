package com.britelin.apalermo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.britelin.apalermo.AppsBuilderApplication.DownloadData;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkTest extends AppTestBase {

    private final List<DownloadData> answers = new CopyOnWriteArrayList<DownloadData>();

    @Test
    public void appJsonComesFromTheCacheFileAndIsKeptInPreferences() throws Exception {
        File folder = new File(app.getCacheDir(), "apps/1234");
        folder.mkdirs();
        Files.write(new File(folder, "app.json").toPath(), "{\"categories\":[{\"title\":\"Home\"}]}".getBytes("UTF-8"));
        JSONObject json = AppsBuilderApplication.getJsonApp(app);
        assertEquals("Home", json.getJSONArray("categories").getJSONObject(0).getString("title"));
        assertEquals(json.toString(), app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0).getString("json", null));
        assertEquals(AppsBuilderApplication.ABResult.SUCCESS, app.checkForIntegrity(null, json));
        assertEquals(AppsBuilderApplication.ABResult.FAILED, app.checkForIntegrity(null, new JSONObject("{\"categories\":[]}")));
    }

    @Test
    public void remoteFileGetsPostsAndCallsBackWhenTheRequestFails() throws Exception {
        backend.promos.put("1234", "<p>Promo</p>");
        Utilities.getRemoteFile(app, "http://localhost:8089/promo/1234", null, answers::add, false);
        waitFor(() -> answers.size() == 1);
        assertEquals("{\"message\":\"<p>Promo</p>\"}", answers.get(0)._result);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("email", "ann+news@example.com");
        Utilities.getRemoteFile(app, "http://localhost:8089/mailing_list", params, answers::add, false);
        waitFor(() -> answers.size() == 2);
        assertEquals("ann+news@example.com", new JSONObject(answers.get(1)._result).getString("registered"));
        assertEquals("ann+news@example.com", answers.get(1)._args.getString("email"));

        Utilities.getRemoteFile(app, "http://localhost:1/", null, answers::add, false);
        waitFor(() -> answers.size() == 3);
        assertNull(answers.get(2)._result);
    }

    @Test
    public void logoutEndsTheLoginAndTellsTheBackEnd() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        app.setButtonLogout(app, true, true);
        app.setUserProfile(app, "{\"email\":\"ann@example.com\"}");
        AppsBuilderApplication.setAppsBuilderId(app, "device-9");
        app.logout(activity, answers::add);
        assertFalse(app.getButtonLogoutEnabled(app));
        assertFalse(app.enabledUserProfile(app));
        waitFor(() -> answers.size() == 1);
        assertTrue(answers.get(0)._result.contains("device-9"));
    }
}
