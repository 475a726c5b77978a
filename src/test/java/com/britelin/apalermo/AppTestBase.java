/*
 * One BackendStub serves every test class in the JVM. Each test gets the application with the
 * stub's records emptied. After each test, the mutable static fields of AppsBuilderApplication,
 * Session and UAirship are nulled and Parse is reset through reflection, so the next test builds
 * those singletons afresh. waitFor lets tests drive the main looper while background threads
 * finish.
 */
package com.britelin.apalermo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.Session;
import com.parse.Parse;
import com.urbanairship.UAirship;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;

import backend.BackendStub;

/**
 * Each test gets the Application that Robolectric creates from the manifest, and the back-end
 * stand-in on the port that baseurl names. Static state is cleared between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Static and created once, so test classes share one server instead of each binding port 8089
     * again.
     */
    static BackendStub backend;

    AppsBuilderApplication app;

    @BeforeClass
    public static void startBackend() throws Exception {
        if (backend == null) {
            backend = new BackendStub(8089);
        }
    }

    @org.junit.Before
    public void setUpApp() {
        app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
        // Requests and promos recorded in an earlier test would otherwise be seen by the next one.
        backend.requests.clear();
        backend.promos.clear();
    }

    @After
    public void clearStatics() throws Exception {
        resetParse();
        for (Class<?> type : new Class<?>[]{AppsBuilderApplication.class, Session.class, UAirship.class}) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Final fields cannot be set this way, and primitive fields cannot take null (set
                // throws IllegalArgumentException), so both are skipped.
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // APP_ID is an int, which the loop skips as a primitive, so it is reset to 0 here on its
        // own.
        Field appId = AppsBuilderApplication.class.getDeclaredField("APP_ID");
        appId.setAccessible(true);
        appId.set(null, 0);
    }

    static void resetParse() throws Exception {
        // Parse's static state is reached through its private eventuallyQueue field and private
        // destroy method, hence the reflection.
        Field queue = Parse.class.getDeclaredField("eventuallyQueue");
        queue.setAccessible(true);
        queue.set(null, null);
        Method destroy = Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                // Throwing AssertionError fails the calling test.
                throw new AssertionError("condition not met in time");
            }
            // idle runs the callbacks posted to the main looper, and the short sleep lets
            // background threads make progress between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
