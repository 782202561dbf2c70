package com.seltador.deep.meditation.service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.IBinder;

import com.seltador.deep.meditation.AudioItem;
import com.seltador.deep.meditation.data.Analytics;
import com.seltador.deep.meditation.data.AppState;
import com.seltador.deep.meditation.data.Prefs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Service that plays the selected audio in a loop until a countdown timer runs out.
 * Commands are sent to the service via Intents carrying an "action" extra.
 */
public class MediaPlayerService extends Service {

    /**
     * Static indices into AppState.audioGroups for the item being played, read by the timer and
     * prepare callbacks.
     */
    public static int tabIndex;
    public static int audioIndex;
    public static boolean isPlaying = false;

    public enum PlaybackEvent {UPDATE_TIME, STOP}
    public interface PlaybackListener {
        void onPlaybackEvent(PlaybackEvent event);
    }

    /**
     * Static, so listeners outlive any one service instance. They stay registered until
     * removeListener is called.
     */
    private static final List<PlaybackListener> listeners = new ArrayList<>();

    private MediaPlayer mediaPlayer;
    private CountDownTimer countDownTimer;

    /**
     * Stop if currently playing and update state.
     */
    private void stopPlayback() {
        // Does nothing unless isPlaying. startPlayback sets isPlaying before preparing finishes,
        // so a stop during LOADING also resets the player. stop() is invalid while preparing;
        // reset() is valid in any state.
        if (isPlaying) {
            if (mediaPlayer == null) return;

            isPlaying = false;
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            // reset returns the player to idle, so the next startPlayback can set a new data
            // source on it.
            mediaPlayer.reset();
            AppState.audioGroups.get(tabIndex).get(audioIndex).playState = AudioItem.PlayState.STOP;

            notifyListeners(PlaybackEvent.STOP);
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
        }
    }

    /**
     * Prepare the selected audio (bundled asset or remote path) asynchronously and set up the
     * countdown timer; playback and timer start once the player is prepared.
     */
    private void startPlayback(int tabIndex, int audioIndex) {
        // The indices are stored first so that the prepare callback and the timer read the same
        // item.
        MediaPlayerService.tabIndex = tabIndex;
        MediaPlayerService.audioIndex = audioIndex;
        final AudioItem curAudio = AppState.audioGroups.get(MediaPlayerService.tabIndex).get(MediaPlayerService.audioIndex);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            if (curAudio.isLocal) {
                // Bundled files are under the assets audio/ folder. The descriptor's offset and
                // length select that file inside the package.
                AssetFileDescriptor afd = getAssets().openFd("audio/" + curAudio.path);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                mediaPlayer.setDataSource(curAudio.path);
            }
            // Preparation is asynchronous. Playback and the timer start only in onPrepared.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // Nothing to prepare: the item stays STOP and isPlaying stays false.
            return;
        }

        long startTime = System.currentTimeMillis();
        final boolean isLocal = curAudio.isLocal;
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // analytics
                long duration = System.currentTimeMillis() - startTime;
                // Whole seconds, truncated, so 2900 ms logs as 2.
                long durationSeconds = duration / 1000;
                String timeCost = String.format(Locale.getDefault(), "%d", durationSeconds);
                // Only remote audio logs its loading time.
                if(!isLocal)
                    Analytics.logTimeCost(timeCost, AppState.audioGroups.get(MediaPlayerService.tabIndex).get(MediaPlayerService.audioIndex).title);

                mediaPlayer.start();
                // countDownTimer is assigned later in this method. It must exist before this
                // callback runs.
                countDownTimer.start();
                AppState.audioGroups.get(MediaPlayerService.tabIndex).get(MediaPlayerService.audioIndex).playState = AudioItem.PlayState.PLAYING;
                AppState.currentAudioId = AppState.audioGroups.get(MediaPlayerService.tabIndex).get(MediaPlayerService.audioIndex).id;
                Prefs.put("curAudioID",AppState.currentAudioId);
            }
        });
        // A source that fails to open while preparing, or fails later, ends as a stop does.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                stopPlayback();
                return true;
            }
        });
        // Loops the track, so only the timer ends playback.
        mediaPlayer.setLooping(true);

        isPlaying = true;
        AppState.audioGroups.get(MediaPlayerService.tabIndex).get(MediaPlayerService.audioIndex).playState = AudioItem.PlayState.LOADING;

        final String title = curAudio.title;
        // Example: 20 minutes gives 1,200,500 ms. The first tick then shows 00:20:00 instead of
        // 00:19:59.
        final long timerMillis = AppState.defaultTimerMinutes * 60 * 1000L + 500L; // timer length plus a half-second margin
        countDownTimer = new CountDownTimer(timerMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The hours wrap at 24 because of the 86400000 modulus. Example: 1,200,500 ms
                // gives 0 h, 20 min, 0 s.
                long hours = millisUntilFinished % 86400000 / 3600000;
                long minutes = millisUntilFinished % 3600000 / 60000;
                long seconds = millisUntilFinished % 60000 / 1000;

                String timeText = String.format(Locale.getDefault(),"%02d:%02d:%02d", hours, minutes, seconds);

                // Elapsed whole seconds since the timer started. The milestones below compare
                // against this value.
                long playTime = (timerMillis - millisUntilFinished) / 1000;
                if(playTime == 1){
                    Analytics.logPlayTime("1sec",title);
                }else if(playTime == 60){
                    Analytics.logPlayTime("1min",title);
                }else if(playTime == 60*3){
                    Analytics.logPlayTime("3min",title);
                }else if(playTime == 60*5){
                    Analytics.logPlayTime("5min",title);
                }else if(playTime * 2 * 1000 == timerMillis - 500L){
                    Analytics.logPlayTime("half",title);
                }

                AppState.audioGroups.get(MediaPlayerService.tabIndex).get(MediaPlayerService.audioIndex).timeText = timeText;
                MediaPlayerService.this.notifyListeners(PlaybackEvent.UPDATE_TIME);
            }

            @Override
            public void onFinish() {
                Analytics.logPlayTime("done",title);
                // Resets the player, marks the item STOP and notifies listeners of STOP.
                MediaPlayerService.this.stopPlayback();
            }
        };
        // Lets listeners show the LOADING state before preparation completes.
        notifyListeners(PlaybackEvent.UPDATE_TIME);
    }

    /**
     * Make a stop request to the service.
     * @param activity Activity to access service from
     */
    public static void requestStop(Activity activity) {
        Intent intent = new Intent(activity, MediaPlayerService.class);
        intent.putExtra("action","stop");
        activity.startService(intent);
    }

    /**
     * Make a play request to the service.
     * @param activity Activity to access service from
     * @param tabIndex index of the audio group
     * @param audioIndex index of the audio within the group
     */
    public static void requestPlay(Activity activity, int tabIndex,int audioIndex) {
        Intent intent = new Intent(activity, MediaPlayerService.class);
        intent.putExtra("action", "play");
        intent.putExtra("tabIndex", tabIndex);
        intent.putExtra("audioIndex", audioIndex);
        activity.startService(intent);
    }

    private void notifyListeners(PlaybackEvent event) {
        for (PlaybackListener listener : listeners) {
            listener.onPlaybackEvent(event);
        }
    }

    public static void addListener(PlaybackListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public static void removeListener(PlaybackListener listener) {
        listeners.remove(listener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // One player per service instance, reused for every track until onDestroy releases it.
        mediaPlayer = new MediaPlayer();
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer.isPlaying()) mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("play".equals(intent.getStringExtra("action"))) {
                // stop if already playing
                stopPlayback();

                // Missing extras fall back to index 0.
                startPlayback(
                        intent.getIntExtra("tabIndex", 0),
                        intent.getIntExtra("audioIndex", 0));
            }
            else if ("stop".equals(intent.getStringExtra("action"))) {
                stopPlayback();
            }
        }
        // The system may recreate the service with a null intent. The null check above handles
        // that.
        return START_STICKY;
    }

}
