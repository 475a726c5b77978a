package com.britelin.apalermo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppTestBase {

    private AppsBuilderMain launch(Intent intent) {
        return Robolectric.buildActivity(AppsBuilderMain.class, intent).setup().get();
    }

    @Test
    public void releaseLaunchRegistersDeviceAndRunsStartUpChain() throws Exception {
        app.setButtonLogout(app, true, true);
        app.enableBluetoothNotification(app, false);
        AppsBuilderApplication.setJsonApp(app, new JSONObject("{\"categories\":[{\"title\":\"Home\"}],\"pageoption\":{}}"));
        launch(new Intent());

        assertEquals(1234, AppsBuilderApplication.getAppId(app));
        assertTrue(AppsBuilderApplication.mLocationClient.isConnected());
        waitFor(() -> backend.requests.stream().anyMatch(r -> r.startsWith("/promo/1234")));
        waitFor(() -> AppsBuilderApplication.getAppsBuilderId(app).startsWith("device-"));
        assertTrue(!app.getButtonLogoutEnabled(app) && app.isEnabledBluetoothNotification(app) && app.getGpsEnabled());
    }

    @Test
    public void pushLaunchShowsTheNotification() {
        AppsBuilderMain activity = launch(new Intent().putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "Hello"));
        assertEquals("Hello", ((TextView) activity.findViewById(R.id.mbMessage)).getText().toString());
        assertTrue(backend.requests.isEmpty());
    }

    @Test
    public void launchWithoutAppJsonSaysContentNotLoaded() {
        AppsBuilderMain activity = launch(new Intent());
        assertEquals("The app's content could not be loaded.", ((TextView) activity.findViewById(R.id.mbMessage)).getText().toString());
    }
}
