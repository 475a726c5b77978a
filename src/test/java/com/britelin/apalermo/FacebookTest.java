package com.britelin.apalermo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class FacebookTest extends AppTestBase {

    private final List<AppsBuilderApplication.ABResult> results = new ArrayList<AppsBuilderApplication.ABResult>();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void newSessionStartsTheSdkLogin() {
        app.facebookLoginClicked(activity, "123", null, results::add);
        assertEquals("com.facebook.LoginActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutNetworkNoLoginStarts() {
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.facebookLoginClicked(activity, "123", null, results::add);
        assertEquals("Check your internet connection", ((TextView) activity.findViewById(R.id.mbMessage)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cachedTokenOpensRegistersTheProfileAndLogsOut() throws Exception {
        Bundle token = new Bundle();
        TokenCachingStrategy.putToken(token, "token-1");
        TokenCachingStrategy.putExpirationDate(token, new Date(System.currentTimeMillis() + 3600000));
        new SharedPreferencesTokenCachingStrategy(app).save(token);

        app.facebookLoginClicked(activity, "123", null, results::add);
        waitFor(() -> app.enabledUserProfile(app));
        assertEquals(Arrays.asList(AppsBuilderApplication.ABResult.SUCCESS), results);
        assertTrue(app.getFacebookAuthenticate());
        assertTrue(app.getUserProfile(app).contains("token-1"));

        app.onClickLogout(activity);
        assertTrue(Session.getActiveSession().isClosed());
        assertFalse(app.getFacebookAuthenticate());
        assertFalse(TokenCachingStrategy.hasTokenInformation(new SharedPreferencesTokenCachingStrategy(app).load()));
    }
}
