/*
 * Drives StartUpActivity. On a first start the three-page guide shows; once the guide flag is
 * saved, the activity moves on to MainActivity, which shows the saved sound's title. The guide
 * test turns pages with clicks, then taps the last page at two places: one opens the policy page
 * and the other enters the app.
 */
package com.seltador.deep.meditation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.seltador.deep.meditation.activity.MainActivity;
import com.seltador.deep.meditation.activity.StartUpActivity;
import com.seltador.deep.meditation.data.AppState;
import com.seltador.deep.meditation.data.Prefs;
import com.seltador.deep.meditation.service.MediaPlayerService;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppTest {

    @Test
    public void launcherShowsGuideFirstThenEntersMainWithSavedTrack() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Built from the launch intent, so the activity gets the same intent as on a device.
        StartUpActivity first = Robolectric.buildActivity(StartUpActivity.class, launcher).setup().get();
        ViewPager pager = first.findViewById(R.id.fv);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(3, pager.getAdapter().getCount());

        // With splashGuide saved the guide is skipped, and saved id 5 is expected to show as
        // Night.
        Prefs.put("splashGuide", true);
        Prefs.put("curAudioID", 5);
        StartUpActivity later = Robolectric.buildActivity(StartUpActivity.class, launcher).setup().get();
        waitFor(() -> shadowOf(later).peekNextStartedActivity() != null);
        Intent main = shadowOf(later).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Waits for the start-up to set AppState.background before MainActivity is built from the
        // intent it sent.
        waitFor(() -> AppState.background != null);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        TextView title = activity.findViewById(R.id.ae);
        waitFor(() -> title.length() > 0);
        assertEquals("Night", title.getText().toString());
        // The shown title must match the item that tabIndex and audioIndex point at.
        assertEquals(AppState.audioGroups.get(MediaPlayerService.tabIndex)
                .get(MediaPlayerService.audioIndex).title, title.getText().toString());
    }

    private static void tap(View page, float x, float y) {
        // A down and an up at the same point make a tap; idling the looper runs the click that the
        // tap posts.
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void guideTapsTurnPagesThenOpenPolicyOrEnterApp() throws Exception {
        StartUpActivity activity = launch(StartUpActivity.class);
        ViewPager pager = activity.findViewById(R.id.fv);
        List<View> pages = (List<View>) field(activity, "pageViews");
        // Clicks on the first two pages move the pager to the last page, index 2.
        pages.get(0).performClick();
        pages.get(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());

        View last = pages.get(2);
        // The last page is split into thirds across its width: a tap in the first third near the
        // bottom opens the policy page, and a tap at two thirds enters the app.
        int third = last.getWidth() / 3;
        tap(last, third, 0.87f * last.getHeight());
        Intent policy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("firebasestorage.googleapis.com", policy.getData().getHost());
        // Opening the policy page does not save the guide flag.
        assertFalse(Prefs.contains("splashGuide"));

        tap(last, 2 * third, 0.9f * last.getHeight());
        assertTrue(Prefs.contains("splashGuide"));
        waitFor(() -> activity.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Entering the app also sets the enter and exit animations.
        assertEquals(R.anim.q, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.r, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
    }
}
