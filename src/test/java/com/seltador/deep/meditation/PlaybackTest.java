/*
 * Drives playback under Robolectric: each test asks MediaPlayerService to play or stop an entry of
 * AppState.audioGroups, chosen by tab and index, and lets the service handle the request. It then
 * advances the main looper so the shadowed media player prepares and the timer counts down.
 * Results are read back from the shared item's playState and timeText, from the reported events,
 * from Prefs and from the analytics text the logging stubs leave in Logcat. The last two tests
 * read the same state off the rows of AudioActivity's list.
 */
package com.seltador.deep.meditation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.seltador.deep.meditation.activity.AudioActivity;
import com.seltador.deep.meditation.data.AppState;
import com.seltador.deep.meditation.data.Prefs;
import com.seltador.deep.meditation.service.MediaPlayerService;
import com.seltador.deep.meditation.service.MediaPlayerService.PlaybackEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

public class PlaybackTest extends AppTest {
    /**
     * Filled by the listener registered before each test, in the order the service reports events;
     * tests check the first or the latest entry.
     */
    private final List<PlaybackEvent> events = new ArrayList<>();

    @Before
    public void listen() {
        MediaPlayerService.addListener(events::add);
    }

    /**
     * Runs the service so the request is handled before returning. It hands back the same item
     * object the service updates, so its fields follow the state as the looper advances.
     */
    private AudioItem play(int tab, int index) {
        MediaPlayerService.requestPlay(Robolectric.setupActivity(Activity.class), tab, index);
        runService();
        return AppState.audioGroups.get(tab).get(index);
    }

    @Test
    public void bundledSoundLoadsPlaysLoopsAndStopsWhenTimerEnds() {
        // One minute gives the label 00:01:00. The 62 seconds idled below run past that 60-second
        // timer, so playback must end on its own.
        AppState.defaultTimerMinutes = 1;
        AudioItem item = play(1, 2);
        assertEquals(AudioItem.PlayState.LOADING, item.playState);
        assertEquals(PlaybackEvent.UPDATE_TIME, events.get(0));
        // The item is still LOADING before this; 100 ms of main-looper time lets the shadow player
        // finish preparing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(AudioItem.PlayState.PLAYING, item.playState);
        assertEquals("00:01:00", item.timeText);
        assertEquals(6, Prefs.get("curAudioID", -1));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62));
        assertEquals(AudioItem.PlayState.STOP, item.playState);
        assertEquals(PlaybackEvent.STOP, events.get(events.size() - 1));
        String played = log("FirebaseAnalytics");
        // Each milestone is a key=value fragment of the lines the FirebaseAnalytics stub writes,
        // so it is matched as a substring of the collected log text.
        for (String milestone : new String[]{"=1sec", "=half", "=1min", "=done"}) {
            assertTrue(milestone, played.contains(milestone));
        }
    }

    @Test
    public void timerLabelRemotePathAndStopRequest() throws Exception {
        // 90 minutes shows as hours, minutes and seconds: 01:30:00.
        AppState.defaultTimerMinutes = 90;
        // Replaces the first entry with one whose path is a network address rather than a bundled
        // sound.
        AppState.audioGroups.get(0).set(0, new AudioItem(9, "Far", "f.png",
                "http://127.0.0.1:1/far.mp3", false, false, false, false, "f.png"));
        AudioItem item = play(0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("01:30:00", item.timeText);
        assertTrue(log("FirebaseAnalytics").contains("TimeCost"));

        MediaPlayerService.requestStop(Robolectric.setupActivity(Activity.class));
        runService();
        assertEquals(AudioItem.PlayState.STOP, item.playState);
        assertEquals(PlaybackEvent.STOP, events.get(events.size() - 1));
        // Idles past the 90-minute timer to show that a track stopped by request never logs =done.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(91));
        assertTrue(!log("FirebaseAnalytics").contains("=done"));
    }

    @Test
    public void newTrackWhilePreparingAndSourcesThatFailToOpen() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records every player the service creates, in creation order, and sets each to ASSERT, so
        // any call made in a state MediaPlayer does not allow fails the test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            players.add(shadow);
        });
        AudioItem first = play(0, 0);
        AudioItem second = play(0, 1);
        // Asking for a second track while the first is still preparing stops the first at once,
        // before any looper time passes.
        assertEquals(AudioItem.PlayState.STOP, first.playState);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(AudioItem.PlayState.PLAYING, second.playState);

        AudioItem missing = AppState.audioGroups.get(0).get(2);
        // A file that does not exist makes opening the source fail, so the item must end stopped
        // with nothing playing.
        missing.path = "none.wav";
        play(0, 2);
        assertTrue(!MediaPlayerService.isPlaying);
        assertEquals(AudioItem.PlayState.STOP, missing.playState);

        // A source that fails while preparing reports through the error listener; on a device,
        // isPlaying() then answers false.
        AudioItem failing = play(1, 0);
        // Switches to SILENT first, so the ASSERT setting does not turn the forced error into a
        // failure. In MediaPlayer, what 1 is the unknown-error code.
        players.get(0).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.SILENT);
        players.get(0).invokeErrorListener(1, 0);
        assertEquals(AudioItem.PlayState.STOP, failing.playState);
        assertEquals(PlaybackEvent.STOP, events.get(events.size() - 1));
    }

    private ListView firstTab(AudioActivity activity) {
        ViewPager pager = activity.findViewById(R.id.audio_pager);
        assertEquals("Sleep", pager.getAdapter().getPageTitle(1));
        return activity.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.cg);
    }

    /** The row as the list draws it now (frames are paused: the playing animation never settles). */
    private static View row(ListView list, int position) {
        // Measuring and laying out at the list's current size makes it rebind its children from
        // the adapter now, because no frame runs a layout pass while frames are paused.
        int exactly = View.MeasureSpec.EXACTLY;
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), exactly),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), exactly));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.getChildAt(position);
    }

    @Test
    public void soundsScreenShowsRowsAndPlaysTappedRow() {
        ListView list = firstTab(launch(AudioActivity.class));
        ShadowChoreographer.setPaused(true);
        View row = list.getChildAt(0);
        assertEquals("Rain", ((TextView) row.findViewById(R.id.a9)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.a6).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.a3).getVisibility());
        assertEquals(4, list.getCount());

        list.performItemClick(list.getChildAt(1), 1, 1);
        runService();
        // The loading view a4 shows once the service has handled the tap, before preparation ends.
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.a4).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        row = row(list, 1);
        assertEquals(AudioItem.PlayState.PLAYING, AppState.audioGroups.get(0).get(1).playState);
        assertEquals(View.VISIBLE, row.findViewById(R.id.a8).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.a7).getVisibility());

        list.performItemClick(list.getChildAt(1), 1, 1);
        runService();
        assertEquals(AudioItem.PlayState.STOP, AppState.audioGroups.get(0).get(1).playState);
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.a3).getVisibility());
    }

    @Test
    public void recycledRowsAndFooterIcon() throws Exception {
        // Sets the install time to now, because the footer's text and icon depend on it; the
        // second launch below reads them again after the time is moved back.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.firstInstallTime = System.currentTimeMillis();
        ListView list = firstTab(launch(AudioActivity.class));
        ViewGroup footer = (ViewGroup) list.getChildAt(3);
        assertEquals("1 ", ((TextView) footer.findViewById(R.id.ba)).getText().toString());
        assertEquals(R.drawable.da, shadowOf(((ImageView) footer.findViewById(R.id.b_)).getDrawable())
                .getCreatedFromResId());

        AppState.audioGroups.get(0).get(0).playState = AudioItem.PlayState.LOADING;
        // Passes the footer as the view to recycle, and the view that comes back must still be a
        // playable row showing the loading view.
        View row = list.getAdapter().getView(0, footer, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.a4).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.a3).getVisibility());
        // Rebinding the same view for a row that is not loading must hide a4 again, so no
        // visibility carries over from the previous position.
        assertEquals(View.GONE, list.getAdapter().getView(1, row, list).findViewById(R.id.a4).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.a6).getVisibility());

        // Moves the install time back three days: 3 × 24 × 3600 × 1000 = 259,200,000 ms, and the
        // long literal makes the product a long.
        info.firstInstallTime -= 3 * 24 * 3600 * 1000L;
        ListView later = firstTab(launch(AudioActivity.class));
        ImageView icon = later.getChildAt(3).findViewById(R.id.b_);
        assertEquals(R.drawable.dc, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
