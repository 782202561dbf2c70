/*
 * Runs the home screen: a player bar for the selected audio, a side drawer with feedback, share,
 * rate, sleep-timer and wallpaper entries, and an animated background. Playback state lives in
 * static fields of MediaPlayerService and AppState. The activity reads the item at
 * audioGroups[tabIndex][audioIndex] to fill the bar, and it registers as a PlaybackListener in
 * onCreate and unregisters in onDestroy, so service events drive the bar's icons. onResume loads
 * the current item's wallpaper into AppState.background, which both the background view and the
 * wallpaper dialog use. Each dialog is rebuilt on every call and kept in a field so its own
 * buttons can dismiss it.
 */
package com.seltador.deep.meditation.activity;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.appsflyer.AppsFlyerLib;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.seltador.deep.meditation.AudioItem;
import com.seltador.deep.meditation.R;
import com.seltador.deep.meditation.data.AppState;
import com.seltador.deep.meditation.data.AppUtil;
import com.seltador.deep.meditation.data.Analytics;
import com.seltador.deep.meditation.data.Logger;
import com.seltador.deep.meditation.data.Prefs;
import com.seltador.deep.meditation.service.MediaPlayerService;
import com.seltador.deep.meditation.view.TransitionView;
import com.facebook.appevents.AppEventsLogger;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

/**
 * Gets playback callbacks through onPlaybackEvent, but only while registered with
 * MediaPlayerService.addListener.
 */
public class MainActivity extends BaseActivity implements MediaPlayerService.PlaybackListener {
    private TextView timeText;
    private View playIcon;
    private View playContainer;
    private ProgressBar progressBar;
    private TextView titleText;
    private LottieAnimationView playingAnimation;
    /**
     * Its animations are started in onResume and stopped in onPause, so they run only while the
     * screen is in the foreground.
     */
    private TransitionView transitionView;
    /**
     * Reassigned on every showRateDialog call. The dialog's buttons dismiss it through this field,
     * which show() sets before any click can arrive; timerDialog and wallpaperDialog work the same
     * way.
     */
    AlertDialog rateDialog;
    private DrawerLayout drawerLayout;
    AlertDialog timerDialog;
    AlertDialog wallpaperDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before any findViewById, since every lookup below searches this layout.
        setContentView(R.layout.a3);
        com.b.a.e.a(this).a();

        // Also assigns drawerLayout, which onBackPressed and the menu handlers rely on.
        setupViews();

        timeText = (TextView) findViewById(R.id.cm);
        playIcon = findViewById(R.id.cp);
        playContainer = findViewById(R.id.cl);
        titleText = (TextView) findViewById(R.id.ae);
        progressBar = (ProgressBar) findViewById(R.id.cn);
        // Stays hidden until an UPDATE_TIME event arrives while the item is not in the PLAYING
        // state.
        progressBar.setVisibility(View.INVISIBLE);

        playingAnimation = (LottieAnimationView) this.findViewById(R.id.cq);
        // The Lottie animation loads the images it references from the assets "images" folder.
        playingAnimation.setImageAssetsFolder("images");

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // The daily prompt needs two things: no rating has been submitted yet, and the
        // firstPurchase flag is set. Today's day-of-year is stored before the dialog is shown. So
        // if day 120 is stored and today is 120, a later onCreate that same day, such as after a
        // rotation, skips the dialog.
        if (!Prefs.getBoolean("settingRated") && Prefs.getBoolean("firstPurchase")) {
            int day = (int) Prefs.get("rateUsShowDay", 0);
            if (day != calendar.get(Calendar.DAY_OF_YEAR)) {
                Prefs.put("rateUsShowDay", calendar.get(Calendar.DAY_OF_YEAR));
                showRateDialog();
            }
        }
        Analytics.logViewShow("MainPage", "");

        // Bind the player bar after a short delay, on the main thread
        Observable
                .timer(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers
                        .mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long ignored) throws Exception {
                        // The bar acts as a play/stop toggle for whatever item the service's
                        // current tab and audio indices point to.
                        playContainer
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AudioItem audio = AppState.audioGroups.get(MediaPlayerService.tabIndex).get(MediaPlayerService.audioIndex);
                                        int lastTab = MediaPlayerService.tabIndex;
                                        int lastIndex = MediaPlayerService.audioIndex;
                                        if (MediaPlayerService.isPlaying) {
                                            MediaPlayerService.requestStop(MainActivity.this);
                                            if (MediaPlayerService.tabIndex == lastTab && MediaPlayerService.audioIndex == lastIndex)
                                                return;
                                        } else {
                                            MediaPlayerService.requestPlay(MainActivity.this, MediaPlayerService.tabIndex, MediaPlayerService.audioIndex);
                                        }
                                    }
                                });
                        // Sets the bar's initial state from the item's playState. It assumes
                        // audioGroups holds an entry at tabIndex/audioIndex, or get() throws.
                        // timeText is only made visible here; its text is filled in by
                        // onPlaybackEvent.
                        AudioItem audio = AppState.audioGroups.get(MediaPlayerService.tabIndex).get(MediaPlayerService.audioIndex);
                        titleText.setText(audio.title);
                        if (audio.playState == AudioItem.PlayState.PLAYING) {
                            playingAnimation.setVisibility(View.VISIBLE);
                            playingAnimation.playAnimation();
                            playIcon.setVisibility(View.INVISIBLE);
                            timeText.setVisibility(View.VISIBLE);
                        } else {
                            playingAnimation.setVisibility(View.INVISIBLE);
                            playingAnimation.cancelAnimation();
                            playIcon.setVisibility(View.VISIBLE);
                            timeText.setVisibility(View.INVISIBLE);
                        }
                        // Runs once per onCreate, after the delay, so the day-bucket event is sent
                        // each time the screen is created.
                        trackDaysSinceFirstOpen();
                    }
                });

        MediaPlayerService.addListener(this);
    }

    /**
     * Static so it can be called with any Context. The chooser lets the user pick the app, and the
     * shared text is a string resource followed by a tracking link.
     */
    public static void shareApp(Context context) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Share");
        String shareText = context.getString(R.string.bs) + "https://app.appsflyer.com/com.seltador.deep.meditation?pid=SHARE&utm_source=SHARE";
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        context.startActivity(Intent.createChooser(sendIntent, "share"));
    }

    /**
     * ACTION_SENDTO with a mailto URI limits the chooser to email apps. The body is a formatted
     * version string resource followed by s, which the rate dialog fills with stars.
     */
    private void sendFeedbackEmail(String s) {
        Uri uri = Uri.parse("mailto:feedback@support.example");
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, "");
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.b4, "1.1.34") + s);
        startActivity(Intent.createChooser(intent, "Please select your mail client"));
    }

    /**
     * Wires the drawer and its entries. The handlers read drawerLayout only when clicked, so
     * assigning it partway down this method is fine.
     */
    private void setupViews() {
        transitionView = (TransitionView) findViewById(R.id.ck);

        findViewById(R.id.ap)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.logViewClick("MainBtn", "");
                        startActivity(new Intent(MainActivity.this, AudioActivity.class));
                    }
                });

        findViewById(R.id.co)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Refreshes the drawer's timer label from AppState.defaultTimerMinutes
                        // each time the menu opens, so a value changed elsewhere shows up.
                        Analytics.logViewClick("MainMenu", "");
                        ((TextView) findViewById(R.id.cx)).setText(AppState.defaultTimerMinutes + "min");
                        drawerLayout.openDrawer(Gravity.START);
                    }
                });

        drawerLayout = (DrawerLayout) findViewById(R.id.bj);

        findViewById(R.id.ct)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.logViewClick("MenuFeedback", "");
                        drawerLayout.closeDrawer(Gravity.START);
                        sendFeedbackEmail("");
                    }
                });

        findViewById(R.id.cv)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.logViewClick("MenuShare", "");
                        drawerLayout.closeDrawer(Gravity.START);
                        shareApp(MainActivity.this);
                    }
                });

        findViewById(R.id.cu)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.logViewClick("MenuRate", "");
                        drawerLayout.closeDrawer(Gravity.START);
                        showRateDialog();
                    }
                });

        findViewById(R.id.cw)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.logViewClick("MenuTimer", "");
                        // Unlike feedback, share and rate, this entry leaves the drawer open. The
                        // timer dialog's confirm handler updates the drawer label in place.
                        showTimerDialog();
                    }
                });

        ((TextView) findViewById(R.id.ft)).setText("Ver 1.1.34");

        findViewById(R.id.fx)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.logViewClick("WallPaper", "");
                        showWallpaperDialog();
                    }
                });
    }

    /**
     * Builds a new rating dialog on each call. It is reached from the daily check in onCreate, the
     * drawer's rate entry and the first back press.
     */
    private void showRateDialog() {
        View view = getLayoutInflater().inflate(R.layout.b6, null);
        view.findViewById(R.id.c0)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rateDialog.dismiss();
                    }
                });
        final TextView nameText = (TextView) view.findViewById(R.id.dh);
        final Button submitBtn = (Button) view.findViewById(R.id.dn);
        final RatingBar bar = (RatingBar) view.findViewById(R.id.dq);

        bar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                // Submit becomes usable at the first rating change. A full five stars switches
                // both texts to the store-review wording; anything lower uses the feedback
                // wording.
                submitBtn.setEnabled(true);
                if (v == 5.0) {
                    nameText.setText(R.string.bg);
                    submitBtn.setText(R.string.be);
                } else {
                    nameText.setText(R.string.bh);
                    submitBtn.setText(R.string.bf);
                }
            }
        });
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast truncates, so a rating of 3.5 becomes 3 and follows the feedback path.
                int c = (int) bar.getRating();
                if (c == 5) {
                    Uri uri = Uri.parse("market://details?id=com.seltador.deep.meditation");
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        // NEW_DOCUMENT with MULTIPLE_TASK opens the store page as its own task.
                        // NO_HISTORY keeps it off the back stack, so returning lands back in this
                        // app.
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        // Falls back to the web listing when no app handles the market: scheme.
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=com.seltador.deep.meditation")));
                    }
                } else {
                    String s = "";
                    // Adds one star character per rating point. For c = 3, the email body starts
                    // with three stars and two line breaks, then the version text.
                    for (int i = 0; i < c; i++)
                        s += "\u2606";
                    s += "\n\n";
                    sendFeedbackEmail(s);
                }
                // Any submit, store or email, marks the app as rated, which stops both the daily
                // prompt and the back-press prompt. Closing through the c0 button does not set
                // this.
                Prefs.put("settingRated", true);
                Analytics.logRateUs("rate", c + "-" + AppState.isOrganic);
                rateDialog.dismiss();
            }
        });
        rateDialog = new AlertDialog.Builder(this).setView(view).show();
        // A default ColorDrawable is transparent, so only the inflated layout's own background
        // shows around the content.
        rateDialog.getWindow().setBackgroundDrawable(new ColorDrawable());
        Analytics.logViewShow("RateDialog", "");
    }

    private void showTimerDialog() {
        View view = getLayoutInflater().inflate(R.layout.ak, null);
        // The picker shows these strings, while its value is just an index from 0 to 17 into this
        // array.
        final String[] values = new String[]{
                "5", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55", "60", "70", "80", "90", "100", "110", "120"};
        final NumberPicker picker = (NumberPicker) view.findViewById(R.id.de);
        picker.setDisplayedValues(values);
        picker.setMinValue(0);
        picker.setMaxValue(values.length - 1);
        // Finds the index whose text equals the current default. If the default isn't in the list,
        // say 7, defIndex stays 0 and the picker opens on "5".
        int defIndex = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(String.valueOf(AppState.defaultTimerMinutes))) {
                defIndex = i;
                break;
            }
        }
        picker.setValue(defIndex);
        // Blocks focus on the picker's inner text field, so values can only be scrolled, not
        // typed.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Gives the picker's divider lines a fully transparent color so they are hidden.
        AppUtil.setPickerDividerColor(picker, "#00ffffff");
        view.findViewById(R.id.aq)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        timerDialog.dismiss();
                    }
                });
        view.findViewById(R.id.ar)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        timerDialog.dismiss();
                        // Maps the picked index back to minutes: index 12 gives "70", so 70 is
                        // stored under "audioTimer", logged, and shown as "70min" in the drawer.
                        AppState.defaultTimerMinutes = Integer.parseInt(values[picker.getValue()]);
                        Prefs.put("audioTimer", AppState.defaultTimerMinutes);
                        Analytics.logTimerSet(AppState.defaultTimerMinutes + "");
                        Logger.logInfo("set timer " + AppState.defaultTimerMinutes);
                        ((TextView) findViewById(R.id.cx)).setText(AppState.defaultTimerMinutes + "min");
                    }
                });
        timerDialog = new AlertDialog.Builder(this)
                .setView(view)
                .show();
        timerDialog.getWindow().setBackgroundDrawable(new ColorDrawable());
        Analytics.logViewShow("TimerDialog", "");
    }

    private void showWallpaperDialog() {
        View view = getLayoutInflater().inflate(R.layout.al, null);
        view.findViewById(R.id.aq)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        wallpaperDialog.dismiss();
                    }
                });
        view.findViewById(R.id.ar)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the wallpaper loaded in onResume when there is one, and otherwise
                        // decodes the bundled drawable.
                        Bitmap bitmap = AppState.background != null ? AppState.background :
                                BitmapFactory.decodeResource(getResources(), R.drawable.di);
                        WallpaperManager manager = WallpaperManager.getInstance(MainActivity.this);
                        try {
                            // Sets the device's system wallpaper. An IOException is caught and
                            // turned into the failure toast, so the dialog still closes.
                            manager.setBitmap(bitmap);
                            Toast.makeText(getApplicationContext(), R.string.c0,
                                    Toast.LENGTH_LONG)
                                    .show();
                        } catch (IOException e) {
                            ThrowableExtension.printStackTrace(e);
                            Toast.makeText(getApplicationContext(), R.string.bz,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                        // Logged whether setting the wallpaper worked or not.
                        Analytics.logViewClick("WallpaperDialog", "set");
                        wallpaperDialog.dismiss();
                    }
                });
        // The preview is loaded only when an audio is selected; otherwise the layout's own image
        // stays.
        if (AppState.currentAudioId != -1) {
            ImageView preview = (ImageView) view.findViewById(R.id.c0);
            AudioItem audio = AppState.audioGroups.get(MediaPlayerService.tabIndex).get(MediaPlayerService.audioIndex);
            // Local items load their image from the app's assets img folder by name. Otherwise
            // imageName is used as a remote address, cached on disk by Glide.
            if (audio.isLocal) {
                String path = "file:///android_asset/img/" + audio.imageName;
                Glide.with(this)
                        .load(path)
                        .placeholder(R.drawable.dx)
                        .into(preview);
            } else {
                Glide
                        .with(this)
                        .load(audio.imageName)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.dx)
                        .into(preview);
            }
        }
        wallpaperDialog = new AlertDialog.Builder(this)
                .setView(view)
                .show();
        wallpaperDialog.getWindow().setBackgroundDrawable(new ColorDrawable());
        Analytics.logViewShow("WallpaperDialog", "");
    }

    @Override
    public void onBackPressed() {
        // A back press first closes an open drawer and goes no further.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
            return;
        }
        // The exit prompt appears at most once ever, because rateUsExit is saved before the dialog
        // shows. It is also skipped once a rating has been submitted; later presses leave the
        // screen normally.
        if (!Prefs.getBoolean("rateUsExit") && !Prefs.getBoolean("settingRated")) {
            Prefs.put("rateUsExit", true);
            showRateDialog();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Sends the same bucket event to the AppsFlyer tracker and the Facebook app-events logger,
     * based on time since the first recorded open.
     */
    private void trackDaysSinceFirstOpen() {
        // The first call stores the current time as the first open, so a fresh install always
        // reports day0 with days = 0.
        long firstOpenTime = (long) Prefs.get("firstOpenTime", 0L);
        if (firstOpenTime == 0) {
            firstOpenTime = System.currentTimeMillis();
            Prefs.put("firstOpenTime", firstOpenTime);
        }
        long currentTime = System.currentTimeMillis();
        Map<String, Object> eventValues = new HashMap<>();
        // Integer division gives whole elapsed days: 2.5 days (216,000,000 ms) gives days = 2.
        long days = (currentTime - firstOpenTime) / (1000L * 60 * 60 * 24);
        eventValues.put("days", days);
        Bundle params = new Bundle();
        params.putLong("days", days);
        // Thresholds are strict and checked from largest down. For example, 216,000,000 ms is
        // above 2 days (172,800,000) but not above 3 (259,200,000), so "day2" is sent. Exactly 24
        // hours still counts as day0, and anything past 6 days is "daylong".
        if (currentTime - firstOpenTime > 60 * 60 * 24 * 1000 * 6) {
            AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "daylong", eventValues);
            AppEventsLogger.newLogger(getApplicationContext()).logEvent("daylong", params);
        } else if (currentTime - firstOpenTime > 60 * 60 * 24 * 1000 * 5) {
            AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "day5", eventValues);
            AppEventsLogger.newLogger(getApplicationContext()).logEvent("day5", params);
        } else if (currentTime - firstOpenTime > 60 * 60 * 24 * 1000 * 4) {
            AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "day4", eventValues);
            AppEventsLogger.newLogger(getApplicationContext()).logEvent("day4", params);
        } else if (currentTime - firstOpenTime > 60 * 60 * 24 * 1000 * 3) {
            AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "day3", eventValues);
            AppEventsLogger.newLogger(getApplicationContext()).logEvent("day3", params);
        } else if (currentTime - firstOpenTime > 60 * 60 * 24 * 1000 * 2) {
            AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "day2", eventValues);
            AppEventsLogger.newLogger(getApplicationContext()).logEvent("day2", params);
        } else if (currentTime - firstOpenTime > 60 * 60 * 24 * 1000) {
            AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "day1", eventValues);
            AppEventsLogger.newLogger(getApplicationContext()).logEvent("day1", params);
        } else {
            AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "day0", eventValues);
            AppEventsLogger.newLogger(getApplicationContext()).logEvent("day0", params);
        }
    }

    @Override
    public void onPlaybackEvent(MediaPlayerService.PlaybackEvent event) {
        // Every event refreshes the title from the item at the service's current indices, since
        // the selected item may have changed.
        AudioItem audio = AppState.audioGroups.get(MediaPlayerService.tabIndex).get(MediaPlayerService.audioIndex);
        titleText.setText(audio.title);
        // Time updates while PLAYING show the elapsed-time text and the animation. In any other
        // state they show only the progress bar.
        if (event == MediaPlayerService.PlaybackEvent.UPDATE_TIME) {
            if (audio.playState == AudioItem.PlayState.PLAYING) {
                progressBar.setVisibility(View.INVISIBLE);
                playIcon.setVisibility(View.INVISIBLE);
                timeText.setText(audio.timeText);
                timeText.setVisibility(View.VISIBLE);
                playingAnimation.setVisibility(View.VISIBLE);
                playingAnimation.playAnimation();
            } else {
                progressBar.setVisibility(View.VISIBLE);
                playIcon.setVisibility(View.INVISIBLE);
                timeText.setVisibility(View.INVISIBLE);
                playingAnimation.setVisibility(View.INVISIBLE);
                playingAnimation.cancelAnimation();
            }
        } else if (event == MediaPlayerService.PlaybackEvent.STOP) {
            timeText.setVisibility(View.INVISIBLE);
            playIcon.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            playingAnimation.setVisibility(View.INVISIBLE);
            playingAnimation.cancelAnimation();
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes the addListener call from onCreate, so the service no longer calls this activity
        // after it is destroyed.
        MediaPlayerService.removeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        transitionView.stopAnimations();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Start of the wallpaper load, used to measure how long the load took.
        final long start = System.currentTimeMillis();
        // The player bar shows only while an audio is selected; -1 means none.
        playContainer.setVisibility(AppState.currentAudioId != -1 ? View.VISIBLE : View.INVISIBLE);
        // Shows the cached wallpaper right away, before the fresh load below finishes.
        if (AppState.background != null) {
            transitionView.setBitmap(AppState.background);
        }
        // The size check keeps get() from throwing when no audio groups have been loaded yet.
        if (AppState.currentAudioId != -1 && AppState.audioGroups.size() > 0) {
            String url = AppState.audioGroups.get(MediaPlayerService.tabIndex)
                    .get(MediaPlayerService.audioIndex).wallpaper;
            Glide.with(this)
                    .load(url)
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(
                            new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                    // Elapsed time from the start of onResume until Glide
                                    // delivered the bitmap, reported for analytics.
                                    long cost = System.currentTimeMillis() - start;
                                    Analytics.logWallpaperCost(cost);
                                    // Stored in shared state so the next onResume and the
                                    // wallpaper dialog can reuse it without waiting for a load.
                                    AppState.background = bitmap;
                                    transitionView.setBitmap(AppState.background);
                                    // The view may already be animating the old bitmap; restarting
                                    // makes it pick up the new one.
                                    if (transitionView.running) {
                                        transitionView.stopAnimations();
                                        transitionView.startAnimations();
                                    }
                                }

                                @Override
                                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                    super.onLoadFailed(e, errorDrawable);
                                }
                            }
                    );
        }
        // Runs right after the load is requested, before Glide calls back, so the animation starts
        // with the cached or layout background.
        transitionView.startAnimations();
    }
}
