package com.britelin.apalermo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.database.Cursor;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BeaconsTest extends AppTestBase {

    private final List<AppsBuilderApplication.ABResult> results = new ArrayList<AppsBuilderApplication.ABResult>();

    private void sync(Activity activity, String beacons) throws Exception {
        AppsBuilderApplication.setJsonApp(app, new JSONObject("{\"beacons\":" + beacons + "}"));
        app.beacons(activity, results::add);
    }

    @Test
    public void beaconsAreAddedUpdatedAndDisabled() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        sync(activity, "[{\"id\":1,\"enabled\":true,\"uuid\":\"u1\",\"major\":1},{\"id\":2,\"enabled\":true,\"uuid\":\"u2\"}]");
        sync(activity, "[{\"id\":1,\"enabled\":true,\"uuid\":\"u1b\",\"major\":7}]");
        assertEquals(Arrays.asList(AppsBuilderApplication.ABResult.SUCCESS, AppsBuilderApplication.ABResult.SUCCESS), results);

        DBBeaconsAdapter db = new DBBeaconsAdapter(app).open();
        Cursor c = db.getAllBeacons();
        assertEquals(2, c.getCount());
        c.moveToNext();
        assertEquals("1 u1b 7 1", c.getInt(c.getColumnIndex("_id")) + " " + c.getString(c.getColumnIndex("uuid")) + " "
                + c.getInt(c.getColumnIndex("major")) + " " + c.getInt(c.getColumnIndex("enabled")));
        c.moveToNext();
        assertEquals("2 u2 0", c.getInt(c.getColumnIndex("_id")) + " " + c.getString(c.getColumnIndex("uuid")) + " "
                + c.getInt(c.getColumnIndex("enabled")));
        db.close();
    }

    @Test
    public void appJsonWithoutBeaconsSucceedsAtOnce() throws Exception {
        sync(Robolectric.buildActivity(Activity.class).setup().get(), "[]");
        assertEquals(Arrays.asList(AppsBuilderApplication.ABResult.SUCCESS), results);
    }
}
