package com.britelin.apalermo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PopupTest extends AppTestBase {

    private final List<AppsBuilderApplication.ABResult> results = new CopyOnWriteArrayList<AppsBuilderApplication.ABResult>();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        backend.mailingList.clear();
    }

    private String barText() {
        return ((TextView) activity.findViewById(R.id.mbMessage)).getText().toString();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        activity.findViewById(R.id.yes).performClick();
    }

    @Test
    public void mailingListRegistersOnlyAValidEmail() throws Exception {
        AppsBuilderApplication.setJsonApp(app, new JSONObject("{\"mailing_list\":{\"enable\":true,\"message\":\"Join?\",\"message_thx\":\"Thanks!\"}}"));
        app.mailingList(activity, results::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Join?", ((TextView) activity.findViewById(R.id.message)).getText().toString());
        type(R.id.email, "not-an-email");
        assertEquals("Please insert a valid email.", barText());

        type(R.id.email, "ann@example.com");
        assertEquals("Thanks!", barText());
        assertTrue(results.isEmpty());
        activity.findViewById(R.id.mbButton).performClick();
        assertEquals(Arrays.asList(AppsBuilderApplication.ABResult.SUCCESS), results);
        waitFor(() -> !backend.mailingList.isEmpty());
        assertEquals(Arrays.asList("ann@example.com"), backend.mailingList);
        assertTrue(app.getMailingListRegistered());
    }

    @Test
    public void promoPopupShowsTheMessageOrPassesWhenEmpty() throws Exception {
        backend.promos.put("1234", "<b>Summer</b>");
        app.promoPopup(activity, results::add);
        waitFor(() -> activity.findViewById(R.id.promopopupContainer) != null);
        WebView content = (WebView) activity.findViewById(R.id.content);
        assertEquals("<b>Summer</b>", shadowOf(content).getLastLoadDataWithBaseURL().data);
        assertTrue(results.isEmpty());
        activity.findViewById(R.id.promopopupContainer).findViewById(R.id.mbButton).performClick();
        assertEquals(Arrays.asList(AppsBuilderApplication.ABResult.SUCCESS), results);

        backend.promos.clear();
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        app.promoPopup(other, results::add);
        waitFor(() -> results.size() == 2);
        assertNull(other.findViewById(R.id.promopopupContainer));
    }

    @Test
    public void pageLoginIsAskedOnlyWhenEnabledAndChecksCredentials() throws Exception {
        backend.users.put("ann@example.com", "secret");
        View page = new View(activity);
        app.checkAuthApp(activity, page, new JSONObject("{\"pageoption\":{\"auth\":{\"enable\":false}}}"), results::add, false);
        assertEquals(Arrays.asList(AppsBuilderApplication.ABResult.SUCCESS), results);
        assertNull(activity.findViewById(R.id.login));

        results.clear();
        JSONObject protectedPage = new JSONObject("{\"pageoption\":{\"auth\":{}}}");
        app.checkAuthApp(activity, page, protectedPage, results::add, true);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.no).performClick();
        assertEquals(Arrays.asList(AppsBuilderApplication.ABResult.FAILED), results);
        assertNull(activity.findViewById(R.id.login));

        results.clear();
        app.checkAuthApp(activity, page, protectedPage, results::add, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, page.getVisibility());
        type(R.id.email, "ann@example.com");
        assertEquals("Please insert email and password.", barText());
        type(R.id.password, "wrong");
        waitFor(() -> barText().equals("Wrong email or password."));
        type(R.id.password, "secret");
        waitFor(() -> !results.isEmpty());
        assertEquals(Arrays.asList(AppsBuilderApplication.ABResult.SUCCESS), results);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertNull(activity.findViewById(R.id.login));
        assertTrue(app.getButtonLogoutEnabled(app) && app.isButtonMenuLogoutHome(app) && app.enabledUserProfile(app));
        assertEquals(2, backend.requests.size());
    }

    @Test
    public void checkForAuthTurnsTheLogoutButtonOffOnlyWithoutAuth() throws Exception {
        app.setButtonLogout(app, true, false);
        AppsBuilderApplication.setJsonApp(app, new JSONObject("{\"pageoption\":{\"auth\":{}}}"));
        app.checkForAuth(activity);
        assertTrue(app.getButtonLogoutEnabled(app));
        AppsBuilderApplication.setJsonApp(app, new JSONObject("{\"pageoption\":{}}"));
        app.checkForAuth(activity);
        assertFalse(app.getButtonLogoutEnabled(app));
    }
}
