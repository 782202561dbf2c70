package com.seltador.deep.meditation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.seltador.deep.meditation.activity.MainActivity;
import com.seltador.deep.meditation.activity.StartUpActivity;
import com.seltador.deep.meditation.data.AppState;
import com.seltador.deep.meditation.data.Prefs;
import com.seltador.deep.meditation.service.MediaPlayerService;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppTest {

    @Test
    public void launcherShowsGuideFirstThenEntersMainWithSavedTrack() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        StartUpActivity first = Robolectric.buildActivity(StartUpActivity.class, launcher).setup().get();
        ViewPager pager = first.findViewById(R.id.fv);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(3, pager.getAdapter().getCount());

        Prefs.put("splashGuide", true);
        Prefs.put("curAudioID", 5);
        StartUpActivity later = Robolectric.buildActivity(StartUpActivity.class, launcher).setup().get();
        waitFor(() -> shadowOf(later).peekNextStartedActivity() != null);
        Intent main = shadowOf(later).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        TextView title = activity.findViewById(R.id.ae);
        waitFor(() -> title.length() > 0);
        assertEquals("Night", title.getText().toString());
        assertEquals(AppState.audioGroups.get(MediaPlayerService.tabIndex)
                .get(MediaPlayerService.audioIndex).title, title.getText().toString());
    }
}
