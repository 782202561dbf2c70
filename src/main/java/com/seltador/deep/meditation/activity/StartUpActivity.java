/*
 * Runs the launch screen. On the first launch it shows three full-screen guide images in a
 * ViewPager. Tapping a page moves to the next one; tapping the last page either opens the privacy
 * policy in a browser, when the release falls in the policy area, or records the guide as seen and
 * continues. Later launches, recognised by the stored "splashGuide" key, wait one second instead.
 * Both paths end in loadConfigAndEnter, which loads the audio config, starts fetching the saved
 * track's wallpaper and then replaces this screen with MainActivity.
 */
package com.seltador.deep.meditation.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.seltador.deep.meditation.R;
import com.seltador.deep.meditation.data.Analytics;
import com.seltador.deep.meditation.data.AppState;
import com.seltador.deep.meditation.data.ConfigLoader;
import com.seltador.deep.meditation.data.Logger;
import com.seltador.deep.meditation.data.Prefs;
import com.seltador.deep.meditation.service.MediaPlayerService;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

public class StartUpActivity extends BaseActivity {

    private ViewPager viewPager;

    /**
     * Set by the touch listener on each release over the last page: true when the release lands
     * inside the policy area. The click handler that follows reads it to choose between opening
     * the policy and entering the app.
     */
    private boolean policyAccepted = false;

    /**
     * One guide image per page, in order. The last entry is the page whose tap can open the policy
     * or enter the app.
     */
    private static int[] guideImages = {
            R.drawable.dd,
            R.drawable.de,

            R.drawable.df
    };
    /**
     * Built once by createGuidePages and indexed by pager position; the adapter attaches and
     * detaches these same views.
     */
    private ArrayList<ImageView> pageViews;
    /** The one-second wait on later launches; leaving the screen cancels it. */
    private Disposable waitTimer;


    private void createGuidePages() {
        pageViews = new ArrayList<>();
        for (int i = 0; i < guideImages.length; i++) {
            ImageView imageView = new ImageView(this);
            imageView.setImageResource(guideImages[i]);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            final int index = i;
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the last page checks policyAccepted. Earlier pages log a 1-based label
                    // (index 0 logs Guide1) and slide to the next page.
                    if (index == guideImages.length - 1) {
                        if (policyAccepted) {
                            Analytics.logViewClick("GuidePage", "privacy");
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse
                                    ("https://firebasestorage.googleapis" +
                                            ".com/v0/b/example-bucket.appspot.com/o/" +
                                            "Deepcalm.html?alt=media&token=YOUR_DOWNLOAD_TOKEN"
                                    )).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } else {
                            Analytics.logViewClick("GuidePage", "Guide" + (index + 1));

                            // Stored before entering, so onCreate skips the guide on later
                            // launches.
                            Prefs.put("splashGuide", true);

                            loadConfigAndEnter();
                        }
                    } else {
                        Analytics.logViewClick("GuidePage", "Guide" + (index + 1));
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                    }

                }
            });
            // For a tap, this listener sees ACTION_UP before v.onTouchEvent turns it into a click,
            // so policyAccepted is already updated when onClick runs.
            imageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (index == guideImages.length - 1) {
                            // area of the privacy policy link on the last guide image
                            RectF policyWidget = new RectF(v.getWidth()/3, 0.87f * v.getHeight(), 2*(v.getWidth()/3), 0.93f * v.getHeight());
                            policyAccepted = policyWidget.contains(event.getX(), event.getY());
                            Logger.logInfo(policyAccepted + " policy click ");
                        }
                    }
                    // Passing the event on to the view's own handling keeps normal click detection
                    // working.
                    return v.onTouchEvent(event);
                }
            });
            pageViews.add(imageView);
        }
    }


    @Override
    public void finish() {
        super.finish();
        // Applies the custom transition on every finish, including the one after MainActivity
        // starts.
        overridePendingTransition(R.anim.q, R.anim.r);
    }


    private void loadConfigAndEnter() {
        // True when the "isFirstPlay" key has never been stored.
        AppState.notFirstPlay = !Prefs.contains("isFirstPlay");
        // The callback arrives on the main thread, so the Glide call and the timer below start
        // there.
        ConfigLoader.loadConfig(new ConfigLoader.ConfigCallback() {
            @Override
            public void onConfigLoaded(boolean ok) {

                if (!ok) Analytics.logError("splash", "failLoadCfg");
                // An empty list is only logged; the app still goes on to MainActivity.
                if (AppState.audioGroups.size() == 0) {
                    Analytics.logError("splash", "al2:" + AppState.audioGroups.size());
                }
                // -1 means loadConfig found no saved audio id. The indices come from parseConfig,
                // which sets them only when the saved id is found. A get past the end of a list,
                // for example on empty groups, throws and is caught below.
                if (AppState.currentAudioId != -1) {
                    try {
                        // The load uses the application context and completes asynchronously, so
                        // AppState.background may be set after this activity has finished.
                        Glide.with(getApplicationContext())
                                .load(AppState
                                        .audioGroups
                                        .get(MediaPlayerService.tabIndex)
                                        .get(MediaPlayerService.audioIndex).wallpaper)
                                .asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                        AppState.background = resource;
                                    }

                                    @Override
                                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                        super.onLoadFailed(e, errorDrawable);
                                    }
                                });
                    } catch (Exception e) {
                        Analytics.logError("Glide", e.toString());
                    }
                }

                // Opens MainActivity 100 ms after the config result arrives, whether or not
                // loading succeeded or the wallpaper has arrived.
                Observable.timer(100L, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(Long aLong) {
                                startActivity(new Intent(StartUpActivity.this, MainActivity.class));
                                StartUpActivity.this.finish();
                            }
                        });
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a4);

        com.b.a.e.a(this).a();

        Analytics.logViewShow("StartUpPage", "");

        // The key is written when the guide is left from its last page; when it is present, the
        // guide is skipped.
        if (Prefs.contains("splashGuide")) {
            waitTimer = Observable.timer(1L, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) {
                            loadConfigAndEnter();
                        }
                    });
        }

        else {

            createGuidePages();

            viewPager = findViewById(R.id.fv);
            viewPager.setVisibility(View.VISIBLE);
            // Each page is its prebuilt ImageView, so the view itself serves as the page key and
            // isViewFromObject compares by identity.
            viewPager.setAdapter(new PagerAdapter() {
                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    container.addView(pageViews.get(position));
                    return pageViews.get(position);
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    // The view is removed but kept in pageViews, so instantiateItem can add it
                    // again when the user pages back.
                    container.removeView(pageViews.get(position));
                }

                @Override
                public boolean isViewFromObject(View arg0, Object arg1) {
                    return arg0 == arg1;
                }

                @Override
                public int getCount() {
                    return pageViews.size();
                }
            });
        }

    }


    @Override
    protected void onDestroy() {
        // The timer is null on the guide path, where none is started.
        if (waitTimer != null) waitTimer.dispose();
        super.onDestroy();
    }
}
