/*
 * Checks MainActivity with the bundled catalogue. It covers the player views as playback starts
 * and stops, the background running only while the activity is resumed, and the first-open day
 * buckets. It also covers the menu drawer with its mail, share and dialogs, both outcomes of the
 * rate dialog, the daily rate prompt with the back-press order, the timer dialog and setting the
 * wallpaper. open() saves a sound before each activity is built, and runService passes the play
 * intents on to the service.
 */
package com.seltador.deep.meditation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.RatingBar;
import android.widget.TextView;

import com.seltador.deep.meditation.activity.MainActivity;
import com.seltador.deep.meditation.data.AppState;
import com.seltador.deep.meditation.data.Prefs;
import com.seltador.deep.meditation.service.MediaPlayerService;
import com.seltador.deep.meditation.view.TransitionView;

import java.io.IOException;
import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The shadow class below takes the place of the device's wallpaper service for every test in this
 * class.
 */
@Config(shadows = MainScreenTest.Wallpaper.class)
public class MainScreenTest extends AppTest {
    private MainActivity activity;

    /** MainActivity with the second sound of the first tab saved, as the catalogue load leaves it. */
    private ActivityController<MainActivity> open() {
        // Id 2 at index 1 of the first tab, which gives the title Forest checked below.
        AppState.currentAudioId = 2;
        MediaPlayerService.audioIndex = 1;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return controller;
    }

    private int shown(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private Intent chosen() {
        // Mail and share start a chooser, and the intent that was asked for travels in its
        // EXTRA_INTENT.
        return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void playerBarFollowsPlaybackAndBackgroundRunsWhileResumed() throws Exception {
        ActivityController<MainActivity> controller = open();
        TransitionView background = activity.findViewById(R.id.ck);
        assertTrue(background.running);
        TextView title = activity.findViewById(R.id.ae);
        waitFor(() -> title.length() > 0);
        assertEquals("Forest", title.getText().toString());
        assertEquals(View.VISIBLE, shown(R.id.cp));
        // Splitting on day0 gives one more part than there are matches, so this checks that
        // exactly one such event was logged.
        assertEquals(1, log("AppEventsLogger").split("day0").length - 1);

        // Frame callbacks are held back for the rest of this test.
        ShadowChoreographer.setPaused(true);
        activity.findViewById(R.id.cl).performClick();
        // The click only sends an intent, and runService delivers it. One view shows at once;
        // after the 100 ms preparation the countdown reads the 30 minute default as 00:30:00 and
        // the views swap.
        runService();
        assertEquals(View.VISIBLE, shown(R.id.cn));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("00:30:00", ((TextView) activity.findViewById(R.id.cm)).getText().toString());
        assertEquals(View.VISIBLE, shown(R.id.cq));
        assertEquals(View.INVISIBLE, shown(R.id.cn));
        // A second click stops playback, which shows the first view again and hides the countdown.
        activity.findViewById(R.id.cl).performClick();
        runService();
        assertEquals(View.VISIBLE, shown(R.id.cp));
        assertEquals(View.INVISIBLE, shown(R.id.cm));

        controller.pause();
        assertFalse(background.running);
        // With no saved sound, a new MainActivity keeps the view clicked above invisible.
        AppState.currentAudioId = -1;
        assertEquals(View.INVISIBLE, launch(MainActivity.class).findViewById(R.id.cl).getVisibility());
    }

    @Test
    public void daysSinceFirstOpenBuckets() throws Exception {
        open();
        // trackDaysSinceFirstOpen is private, so it is called by reflection.
        java.lang.reflect.Method track = MainActivity.class.getDeclaredMethod("trackDaysSinceFirstOpen");
        track.setAccessible(true);
        long day = 24 * 3600 * 1000L;
        String[] buckets = {"day1", "day2", "day5", "daylong"};
        // Ages and buckets: 1.5 days gives day1, 2.9 gives day2, 5.1 gives day5 and 30 gives
        // daylong, each logged with the whole number of days as days=.
        double[] ages = {1.5, 2.9, 5.1, 30};
        for (int i = 0; i < buckets.length; i++) {
            Prefs.put("firstOpenTime", System.currentTimeMillis() - (long) (ages[i] * day));
            track.invoke(activity);
            assertTrue(buckets[i], log("AppsFlyerLib").trim().endsWith(buckets[i] + " {days=" + (long) ages[i] + "}"));
        }
    }

    private DrawerLayout openMenu() throws Exception {
        // The click is expected to open the drawer from the start edge.
        activity.findViewById(R.id.co).performClick();
        DrawerLayout drawer = activity.findViewById(R.id.bj);
        settle(drawer, true);
        return drawer;
    }

    /** The drawer slides only as far as computeScroll takes it: no draw pass runs here. */
    private static void settle(DrawerLayout drawer, boolean open) throws Exception {
        waitFor(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(Gravity.START) == open;
        });
    }

    @Test
    public void menuDrawerMailShareAndDialogs() throws Exception {
        open();
        openMenu();
        // The drawer shows the default timer in minutes with the min suffix.
        assertEquals("30min", ((TextView) activity.findViewById(R.id.cx)).getText().toString());
        assertEquals("Ver 1.1.34", ((TextView) activity.findViewById(R.id.ft)).getText().toString());
        activity.findViewById(R.id.ct).performClick();
        Intent mail = chosen();
        assertEquals(Uri.parse("mailto:feedback@support.example"), mail.getData());
        assertEquals("App version 1.1.34\n", mail.getStringExtra(Intent.EXTRA_TEXT));
        activity.findViewById(R.id.cv).performClick();
        assertTrue(chosen().getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.bs) + "https://"));
        // Each of these three clicks must show a new dialog, so three are shown in all.
        for (int id : new int[]{R.id.cu, R.id.cw, R.id.fx}) {
            activity.findViewById(id).performClick();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        }
        assertEquals(3, ShadowDialog.getShownDialogs().size());
    }

    private Dialog rate(float stars) {
        activity.findViewById(R.id.cu).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button submit = dialog.findViewById(R.id.dn);
        // Submit stays disabled until a rating is set.
        assertFalse(submit.isEnabled());
        ((RatingBar) dialog.findViewById(R.id.dq)).setRating(stars);
        assertTrue(submit.isEnabled());
        submit.performClick();
        return dialog;
    }

    @Test
    public void fiveStarsOpenStoreElseFeedbackMail() throws Exception {
        open();
        // With activity checks on, an intent can start only if something resolves it; the browser
        // entry added below makes the web store page resolve.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=com.seltador.deep.meditation"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        Dialog dialog = rate(5);
        assertEquals(activity.getString(R.string.bg), ((TextView) dialog.findViewById(R.id.dh)).getText().toString());
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(Prefs.getBoolean("settingRated"));
        // The label joins the star count and a false flag.
        assertTrue(log("FirebaseAnalytics").contains("RateUs action=rate label=5-false"));

        shadowOf(app).checkActivities(false);
        // 4.5 stars is expected to give label 4 and a feedback mail whose text, past its first 19
        // characters, is four white stars and two newlines.
        rate(4.5f);
        assertEquals("\u2606\u2606\u2606\u2606\n\n", chosen().getStringExtra(Intent.EXTRA_TEXT).substring(19));
        assertTrue(log("FirebaseAnalytics").contains("label=4-false"));
    }

    @Test
    public void ratePromptOncePerDayAndBackPressOrder() throws Exception {
        // With firstPurchase saved, the rate prompt shows on open and the day of the year is
        // stored, so a second open on the same day shows no prompt.
        Prefs.put("firstPurchase", true);
        open();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), Prefs.get("rateUsShowDay", 0));
        ShadowDialog.reset();
        open();
        assertNull(ShadowDialog.getLatestDialog());

        // Back first closes the open drawer, then shows the exit rate dialog and saves rateUsExit;
        // only the third press finishes the activity.
        DrawerLayout drawer = openMenu();
        activity.onBackPressed();
        settle(drawer, false);
        assertNull(ShadowDialog.getLatestDialog());
        activity.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Prefs.getBoolean("rateUsExit"));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private NumberPicker timer() {
        activity.findViewById(R.id.cw).performClick();
        return ShadowDialog.getLatestDialog().findViewById(R.id.de);
    }

    @Test
    public void timerDialogPicksStoresAndCancels() {
        AppState.defaultTimerMinutes = 45;
        open();
        NumberPicker picker = timer();
        // 45 minutes is expected at picker index 8, and index 12 is expected to store 70; the last
        // shown value is 120.
        assertEquals(8, picker.getValue());
        assertEquals("120", picker.getDisplayedValues()[picker.getMaxValue()]);
        picker.setValue(12);
        ShadowDialog.getLatestDialog().findViewById(R.id.ar).performClick();
        assertEquals(70, AppState.defaultTimerMinutes);
        assertEquals(70, Prefs.get("audioTimer", 0));
        assertEquals("70min", ((TextView) activity.findViewById(R.id.cx)).getText().toString());

        timer().setValue(0);
        // Cancelling leaves the stored timer at 70.
        ShadowDialog.getLatestDialog().findViewById(R.id.aq).performClick();
        assertEquals(70, AppState.defaultTimerMinutes);
        // A timer value the picker does not list is expected to select index 0.
        AppState.defaultTimerMinutes = 7;
        assertEquals(0, timer().getValue());
    }

    /** The device's wallpaper service: Robolectric's own shadow of it does not load on SDK 35. */
    @Implements(WallpaperManager.class)
    public static class Wallpaper {
        /**
         * The last bitmap that was set, kept for the test to compare.
         */
        static Bitmap current;
        /**
         * When true, setBitmap throws, as a device that refuses the wallpaper would.
         */
        static boolean refuse;

        @Implementation
        protected int setBitmap(Bitmap bitmap, Rect crop, boolean backup, int which) throws IOException {
            if (refuse) throw new IOException("refused");
            current = bitmap;
            // The platform method returns a wallpaper id, with 0 meaning failure, so a non-zero
            // value reports success.
            return 1;
        }
    }

    private void setWallpaper() {
        activity.findViewById(R.id.fx).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ar).performClick();
    }

    @Test
    public void wallpaperDialogSetsLoadedOrBundledPicture() throws Exception {
        open();
        waitFor(() -> AppState.background != null);
        Wallpaper.refuse = false;
        // With no loaded background, the bundled picture, 320 pixels wide, is set and the success
        // toast is shown.
        AppState.background = null;
        setWallpaper();
        assertEquals(320, Wallpaper.current.getWidth());
        assertEquals(activity.getString(R.string.c0), ShadowToast.getTextOfLatestToast());
        // A loaded background is expected to be passed on as the very same bitmap.
        AppState.background = Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888);
        setWallpaper();
        assertEquals(AppState.background, Wallpaper.current);

        // A refused set is expected to show the failure toast.
        Wallpaper.refuse = true;
        setWallpaper();
        assertEquals(activity.getString(R.string.bz), ShadowToast.getTextOfLatestToast());
    }
}
