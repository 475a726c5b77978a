package com.britelin.apalermo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Not part of the test run: starts the launcher activity as the host does and prints the text
 * the screen shows. -Djson=FILE gives the app json to start with.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchRunner {

    @Test
    public void launch() throws Exception {
        String json = System.getProperty("json");
        if (json != null) {
            AppsBuilderApplication.setJsonApp(RuntimeEnvironment.getApplication(), new JSONObject(new String(Files.readAllBytes(Paths.get(json)), "UTF-8")));
        }
        AppsBuilderMain activity = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("screen of " + activity.getClass().getSimpleName() + " (" + activity.getApplication().getClass().getSimpleName() + "):");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
