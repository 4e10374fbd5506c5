package com.dalvevio.PicMessages;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalvevio.PicMessages.databasesetup.DatabaseManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.Parse;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

/**
 * Robolectric keeps static state between tests while each test gets a new application: the
 * singletons the application sets up are dropped after each test, so the next one starts fresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @After
    public void resetSingletons() throws Exception {
        // The queue of saveEventually calls is dropped first: its own teardown fails in a test.
        setStatic(Parse.class, "eventuallyQueue", null);
        Method destroy = Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
        setStatic(DatabaseManager.class, "instance", null);
        setStatic(MyReceiver.class, "syncing", false);
        ImageLoader.getInstance().destroy();
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Runs the main looper until the condition holds, for at most the given time.
     */
    static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
