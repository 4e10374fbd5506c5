/*
 * Robolectric tests for the main screen's extras: the settings and about screens reached from the
 * toolbar menu, the rate and update prompts, ad placement and premium suppression, analytics hits
 * and the crash handler. Each test seeds state through the helpers at the bottom, then starts
 * HomeActivity with the inherited startHome. Default preferences come from prefs, rate state from
 * rate, and favourite rows from addFavourite. Tests then drive the app through toolbar actions and
 * dialog buttons and read results from started intents, dialogs, logs and view trees. Rate prompt
 * state lives in its own "rate_dialog" file, apart from the default preferences.
 */
package com.dalvevio.PicMessages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvevio.PicMessages.Fragments.AboutUsFragment;
import com.dalvevio.PicMessages.PagerAdapter.PostListNews;
import com.dalvevio.PicMessages.databasesetup.DatabaseManager;
import com.dalvevio.PicMessages.databasesetup.Ads.AdController;
import com.dalvevio.PicMessages.databasesetup.Ads.AdmobViews;
import com.dalvevio.PicMessages.dialogs.AppRate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

public class ExtrasTest extends AppTestBase {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, so now - 3 * DAY back-dates a
     * timestamp by three days.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void settingsFromMenu() throws Exception {
        HomeActivity home = startHome().get();
        menu(home, R.id.action_settings);
        // The menu action only records the intent on the shadow, so the settings screen is built
        // here from that same intent.
        Intent started = shadowOf(home).getNextStartedActivity();
        NewSetingActivity settings = Robolectric.buildActivity(NewSetingActivity.class, started).setup().get();
        // The preference fragment sits in android.R.id.content, so it is looked up by that
        // container id.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("ringtone", fragment.findPreference("ringtone").getKey());
        // Turning notifications off (the first row) is what MyReceiver reads; their sound follows.
        fragment.getPreferenceScreen().onItemClick(null, null, 0, 0);
        // The default of true means this passes only if the click really stored false.
        assertFalse(prefs().getBoolean("pref_key_nofication", true));
        // The sound row depends on the notification switch, so it turns disabled along with it.
        assertFalse(fragment.findPreference("pref_key_nofication_ring").isEnabled());
        // The up arrow is handled, and it goes up to the main screen (Robolectric's activity
        // manager takes the navigation itself no further).
        assertTrue(shadowOf(settings).clickMenuItem(android.R.id.home));
        assertEquals(HomeActivity.class.getName(), settings.getSupportParentActivityIntent().getComponent().getClassName());

        // Without an action bar the fragment screen fails and the older screen takes over.
        ActivityController<NewSetingActivity> plain = Robolectric.buildActivity(NewSetingActivity.class);
        // The theme is set on the not-yet-created activity so it is already in place when setup
        // runs onCreate.
        plain.get().setTheme(R.style.AppTheme);
        plain.setup();
        // The fallback is seen as the next started activity, and the settings screen finishes
        // itself afterwards.
        assertEquals(SettingsActivites.class.getName(), shadowOf(plain.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(plain.get().isFinishing());
    }

    @Test
    public void aboutFromMenuHasTappableLinks() throws Exception {
        HomeActivity home = startHome().get();
        menu(home, R.id.action_about);
        // Fragment commits are posted, so pending transactions are run before the content frame is
        // inspected.
        home.getSupportFragmentManager().executePendingTransactions();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AboutUsFragment);
        TextView text = (TextView) home.findViewById(R.id.osama);
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
        URLSpan[] links = ((android.text.Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        // Clicking the first URLSpan fires a view intent for the link target, which the shadow
        // records.
        links[0].onClick(text);
        assertEquals("http://www.app.example", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void ratePromptAfterFiveLaunchesAndThreeDays() throws Exception {
        // Four recorded launches plus the launch made by startHome gives five, and the install
        // date is exactly three days old, so both thresholds are met.
        rate().edit().putInt("launch_times", 4).putLong("install_date", System.currentTimeMillis() - 3 * DAY).commit();
        HomeActivity home = startHome().get();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Rating opens the store page for the app's package.
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("https://play.google.com/store/apps/details?id=com.dalvevio.PicMessages",
                shadowOf(home).getNextStartedActivity().getDataString());
        // Once the user has rated, the prompt stays away even though the counts still qualify.
        assertFalse(AppRate.showRateDialogIfMeetsConditions(home));
    }

    @Test
    public void ratePromptRules() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        long now = System.currentTimeMillis();
        rate().edit().putInt("launch_times", 4).putLong("install_date", now - 10 * DAY).commit();
        // Four launches are too few even with ten days installed.
        assertFalse(AppRate.showRateDialogIfMeetsConditions(activity));
        rate().edit().putInt("launch_times", 50).putLong("install_date", now - 2 * DAY).commit();
        // Fifty launches are not enough at two days; the next line shows that three days suffices,
        // so both conditions must hold.
        assertFalse(AppRate.showRateDialogIfMeetsConditions(activity));
        rate().edit().putLong("install_date", now - 3 * DAY).commit();
        assertTrue(AppRate.showRateDialogIfMeetsConditions(activity));

        // "Later" waits a day; "no" stops it.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL));
        assertFalse(AppRate.showRateDialogIfMeetsConditions(activity));
        // Moving remind_later one day back acts as if the waiting day had passed.
        rate().edit().putLong("remind_later", System.currentTimeMillis() - DAY).commit();
        assertTrue(AppRate.showRateDialogIfMeetsConditions(activity));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(AppRate.showRateDialogIfMeetsConditions(activity));
        // Neither "Later" nor "no" opens anything, unlike the positive button.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void updatePromptOpensStoreLink() throws Exception {
        // The update prompt is driven only by these preferences: the advertised version, the store
        // link it opens and whether it may be dismissed.
        prefs().edit().putInt("newVerstion", 2).putString("play_store", "market://details?id=picmessages")
                .putBoolean("updateAppDailogCancelable", false).commit();
        HomeActivity home = startHome().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        // A prompt that may not be dismissed also hides its negative button.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("market://details?id=picmessages", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void updatePromptOnlyForNewerVersionAndCancelableWhenTold() throws Exception {
        // Version 1 counts as not newer, so no dialog appears on this start.
        prefs().edit().putInt("newVerstion", 1).commit();
        startHome();
        assertNull(ShadowDialog.getLatestDialog());

        // Each startHome builds a fresh activity that reads the preferences again.
        prefs().edit().putInt("newVerstion", 2).putBoolean("updateAppDailogCancelable", true).commit();
        startHome();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).isCancelable());
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void adsOnMainScreenListsViewerAndInterstitial() throws Exception {
        // Interstitials are off unless this preference is true.
        prefs().edit().putBoolean("LoadInterstitialsAdd", true).commit();
        ActivityController<HomeActivity> controller = startHome();
        HomeActivity home = controller.get();
        ViewGroup banner = (ViewGroup) home.findViewById(R.id.adViewSmall);
        // Ads load asynchronously, so waitFor polls until the banner holds exactly one ad view.
        assertTrue(waitFor(() -> ads(banner) == 1, 5000));

        // The favourites list needs a row so its adapter is built; the ad shows up as one extra
        // view inside it.
        addFavourite();
        menu(home, R.id.action_favourites);
        assertTrue(waitFor(() -> home.findViewById(R.id.SmsMseges) != null && ads(home.findViewById(R.id.SmsMseges)) == 1, 10000));
        home.onBackPressed();
        // Going back from favourites is the point where the interstitial is shown.
        assertTrue(interstitialShown());
        controller.pause().stop().destroy();
        // Destroying the activity removes the ad view from the banner.
        assertEquals(0, ads(banner));

        // The viewer's ad page, for each network: a readable note whose link opens, and the ad in
        // the slot (Google's rectangle, or Facebook's that fills the page's width).
        PostListNews ad = new PostListNews(Parcel.obtain());
        // A single ad item makes the viewer's only page the ad page.
        ad.setAdListe("ad1");
        DatabaseManager.getInstance().setRssNewsLists(new ArrayList<>(Collections.singletonList(ad)));
        for (boolean google : new boolean[]{true, false}) {
            // The ad helper is shared through DatabaseManager, so it is torn down before each pass
            // and pickNetwork then fixes its network choice.
            DatabaseManager.getInstance().getAdmobesviews().ondestroy();
            pickNetwork(google);
            FullscreeanImage viewer = Robolectric.buildActivity(FullscreeanImage.class).setup().get();
            assertTrue(waitFor(() -> viewer.findViewById(R.id.AdViewFragments1) != null && ads(viewer.findViewById(R.id.AdViewFragments1)) == 1, 5000));
            ViewGroup slot = (ViewGroup) viewer.findViewById(R.id.AdViewFragments1);
            // Google's rectangle is 300 dp wide, e.g. at density 2.0 that is 600 px. Facebook's ad
            // matches the decor view's width instead.
            int width = google ? Math.round(300 * viewer.getResources().getDisplayMetrics().density) : viewer.getWindow().getDecorView().getWidth();
            assertTrue(waitFor(() -> slot.getChildAt(0).getWidth() == width, 2000));
            TextView note = (TextView) viewer.findViewById(R.id.adds);
            // The note under the ad is drawn in white.
            assertEquals(Color.WHITE, note.getCurrentTextColor());
            ((android.text.Spanned) note.getText()).getSpans(0, note.length(), URLSpan.class)[0].onClick(note);
            assertEquals("http://www.app.example", shadowOf(viewer).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void premiumUserSeesNoAdsAndInterstitialOnlyWhenAsked() throws Exception {
        // No interstitial unless the "LoadInterstitialsAdd" preference asks for it.
        HomeActivity home = startHome().get();
        menu(home, R.id.action_favourites);
        // Transactions run now so the favourites fragment exists before back is pressed.
        home.getSupportFragmentManager().executePendingTransactions();
        home.onBackPressed();
        assertFalse(interstitialShown());

        // setPremium on the shared ad helper switches ads off for every later screen.
        DatabaseManager.getInstance().getAdmobesviews().setPremium();
        prefs().edit().putBoolean("LoadInterstitialsAdd", true).commit();
        addFavourite();
        HomeActivity premium = startHome().get();
        menu(premium, R.id.action_favourites);
        assertTrue(waitFor(() -> premium.findViewById(R.id.SmsMseges) != null
                && ((RecyclerView) premium.findViewById(R.id.SmsMseges)).getChildCount() == 1, 10000));
        premium.onBackPressed();
        // A condition that never holds just lets 500 ms pass, giving a late ad or interstitial
        // time to appear.
        waitFor(() -> false, 500);
        assertEquals(0, ads(premium.getWindow().getDecorView()));
        assertFalse(interstitialShown());
    }

    @Test
    public void analyticsHits() throws Exception {
        ActivityController<HomeActivity> controller = startHome();
        HomeActivity home = controller.get();
        // The start of HomeActivity logs a screenview under its own class name.
        assertTrue(AccountTest.analyticsLog().contains("screen=HomeActivity params={&t=screenview}"));
        // Back from Settings, the main screen's hits carry its own name again.
        menu(home, R.id.action_settings);
        // Home is paused and stopped and settings runs its own cycle before home restarts. That
        // way settings sets its screen name last, and the resume must set HomeActivity back.
        controller.pause().stop();
        Robolectric.buildActivity(NewSetingActivity.class, shadowOf(home).getNextStartedActivity()).setup().pause().stop();
        controller.restart().resume();
        RecyclerView categories = (RecyclerView) home.findViewById(R.id.SmsCat);
        assertTrue(waitFor(() -> categories.getChildCount() > 0, 5000));
        categories.getChildAt(0).performClick();
        // Only hits whose event category is MainFragment are kept, i.e. the category tap.
        List<String> taps = Arrays.stream(AccountTest.analyticsLog().split("\n"))
                .filter(hit -> hit.contains("&ec=MainFragment")).collect(Collectors.toList());
        assertEquals(1, taps.size());
        // The trailing space matches the exact screen name rather than a longer one that starts
        // with it; the hit text doubles as the failure message.
        assertTrue(taps.get(0), taps.get(0).contains("screen=HomeActivity "));
    }

    @Test
    @Config(application = RecordingApp.class)
    public void uncaughtExceptionIsReportedBeforeDefaultHandler() {
        IllegalStateException crash = new IllegalStateException("boom");
        // RecordingApp's onCreate already ran, so the current default handler is the app's handler
        // wrapping the recording one.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertSame(crash, RecordingApp.received);
        // The log captured by the recording handler already holds the exception hit, proving the
        // report is sent before delegation.
        assertTrue(RecordingApp.reportedBefore.contains("&t=exception"));
        assertTrue(RecordingApp.reportedBefore.contains("getLocalizedMessage()=boom"));
        assertTrue(RecordingApp.reportedBefore.contains("getStackTrace()=java.lang.IllegalStateException: boom"));
        // Restores the handler that existed before the app started, so later tests in the same
        // runner keep it.
        Thread.setDefaultUncaughtExceptionHandler(RecordingApp.previous);
    }

    /** Installs a default handler that records what analytics had logged when it ran. */
    public static class RecordingApp extends TestAnalyticsSampleApp {
        /**
         * Static because Robolectric creates the application, and the test reads these values
         * without holding that instance.
         */
        static Thread.UncaughtExceptionHandler previous;
        static Throwable received;
        static String reportedBefore;

        @Override
        public void onCreate() {
            // Saved so the test can restore it afterwards.
            previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
                received = e;
                reportedBefore = AccountTest.analyticsLog();
            });
            // super.onCreate runs after the recording handler is set, so the app's own handler
            // finds it as the default to delegate to.
            super.onCreate();
        }
    }

    /**
     * performIdentifierAction runs the item as if it were chosen, without opening the overflow
     * menu; flags 0 adds no options.
     */
    private static void menu(HomeActivity home, int id) {
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    /** Dialog buttons answer through a posted message. */
    private static void click(View button) {
        button.performClick();
        // Idling the main looper delivers the posted button message, so the dialog's handler has
        // run when click returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static SharedPreferences rate() {
        // Mode 0 is MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("rate_dialog", 0);
    }

    private static void addFavourite() {
        ContentValues row = new ContentValues();
        // MESSAGES has a UNIQUE objectId, so nanoTime keeps repeated calls from colliding.
        row.put("objectId", "fav" + System.nanoTime());
        row.put("MSG_CAT", "Qm4LbX1aLv");
        row.put("FAV", 1);
        row.put("deleted", 0);
        row.put("IS_NEW", 0);
        DatabaseManager.getInstance().openDatabase().insert("MESSAGES", null, row);
        // Every openDatabase here is paired with closeDatabase so the shared holder's count stays
        // balanced.
        DatabaseManager.getInstance().closeDatabase();
    }

    private static boolean interstitialShown() {
        // The show is detected from Robolectric's captured log lines under the "InterstitialAd"
        // tag.
        return ShadowLog.getLogsForTag("InterstitialAd").stream().anyMatch(item -> item.msg.startsWith("Interstitial shown"));
    }

    /** Makes the ad helper's coin fall on one network: Google (its native ad) or Facebook. */
    private static void pickNetwork(boolean google) throws Exception {
        // Reaches the private controller inside the shared ad helper and swaps its random source.
        // nextBoolean then always returns the given flag, so true always picks Google.
        Field controller = AdmobViews.class.getDeclaredField("adController");
        controller.setAccessible(true);
        Field random = AdController.class.getDeclaredField("random");
        random.setAccessible(true);
        random.set(controller.get(DatabaseManager.getInstance().getAdmobesviews()), new Random() {
            @Override
            public boolean nextBoolean() {
                return google;
            }
        });
    }

    /** The stand-in ad views (Google or Facebook) under a view. */
    private static int ads(View view) {
        String name = view.getClass().getName();
        // Ad views are recognised by their class's package, and the count recurses through every
        // child; a banner holding one ad view counts 1, an empty one 0.
        int count = name.startsWith("com.google.android.gms.ads.") || name.startsWith("com.facebook.ads.") ? 1 : 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            count += ads(((ViewGroup) view).getChildAt(i));
        }
        return count;
    }
}
