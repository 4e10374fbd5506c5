package com.dalvevio.PicMessages;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvevio.PicMessages.Fragments.MainFragment;
import com.dalvevio.PicMessages.databasesetup.DatabaseManager;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.Parse;
import com.parse.ParseFacebookUtils;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.concurrent.Callable;

/**
 * Robolectric keeps static state between tests while each test gets a new application: the
 * singletons the application sets up are dropped after each test, so the next one starts fresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @After
    public void resetSingletons() throws Exception {
        // Parse is torn down first, before the singletons that were built on it.
        destroyParse();
        setStatic(DatabaseManager.class, "instance", null);
        // A sync flag left true would make the next test's receiver act as if a sync were still
        // running.
        setStatic(MyReceiver.class, "syncing", false);
        // The loader keeps its configuration, which is tied to the old application, until it is
        // destroyed.
        ImageLoader.getInstance().destroy();
        // Facebook and its Parse login keep the first application and any login left open.
        setStatic(FacebookSdk.class, "sdkInitialized", false);
        setStatic(LoginManager.class, "instance", null);
        setStatic(ParseFacebookUtils.class, "isInitialized", false);
        setStatic(ParseFacebookUtils.class, "controller", null);
        // A snackbar an earlier test left showing would hold back the next one until it is gone.
        setStatic(Class.forName("android.support.design.widget.SnackbarManager"), "sSnackbarManager", null);
    }

    static void destroyParse() throws Exception {
        // The queue of saveEventually calls is dropped first: its own teardown fails in a test.
        setStatic(Parse.class, "eventuallyQueue", null);
        // destroy is not public, so it is called through reflection.
        Method destroy = Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A null receiver sets the static field.
        field.set(null, value);
    }

    /**
     * Starts the main screen as the launcher does and waits until its categories are shown.
     */
    static ActivityController<HomeActivity> startHome() throws Exception {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        final HomeActivity activity = controller.get();
        // Home counts as started once the MainFragment is in content_frame.
        if (!waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MainFragment, 10000)) {
            throw new AssertionError("the main screen did not start");
        }
        return controller;
    }

    /**
     * Runs the main looper until the condition holds, for at most the given time.
     */
    static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
        // The deadline is wall-clock time, because Parse and the image loader work on real
        // background threads.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Runs the main-thread tasks posted so far, including the callbacks of that background
            // work.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            // Gives the background threads time to progress between checks.
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * A PNG of random pixels, side by side pixels large (needs GraphicsMode NATIVE for real bytes).
     */
    static byte[] picture(int side) {
        Random random = new Random();
        Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < side; x++) {
            for (int y = 0; y < side; y++) {
                // Alpha is forced opaque, and random colours keep the PNG from compressing to
                // almost nothing.
                bitmap.setPixel(x, y, 0xFF000000 | random.nextInt(0xFFFFFF));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Waits until the activity's window shows the text, e.g. in a snackbar.
     */
    static void assertShows(Activity activity, int text) throws Exception {
        // The expected text is the failure message, so a failure names what was missing.
        assertTrue(activity.getString(text), waitFor(() -> showsText(activity.getWindow().getDecorView(), activity.getString(text)), 3000));
    }

    /**
     * Depth-first over the whole view tree, matching the full text exactly.
     */
    private static boolean showsText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (showsText(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
