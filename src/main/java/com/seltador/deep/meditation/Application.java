/*
 * Sets up process-wide state when the app process starts. onCreate keeps the application context
 * in a static field, starts crash reporting, preferences, attribution and analytics, then copies
 * stored preferences into static AppState fields. The install referrer is looked up only until a
 * result has been stored under "isOrganic"; after that, startup reads the stored flag and does not
 * connect. The order matters: the context and Prefs must be ready before the helpers that read
 * them run.
 */
package com.seltador.deep.meditation;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.support.multidex.MultiDexApplication;

import com.appsflyer.AppsFlyerLib;
import com.baidu.crabsdk.CrabSDK;
import com.seltador.deep.meditation.activity.StartUpActivity;
import com.seltador.deep.meditation.audio2.RequestHelper;
import com.seltador.deep.meditation.data.Analytics;
import com.seltador.deep.meditation.data.AppState;
import com.seltador.deep.meditation.data.ConfigLoader;
import com.seltador.deep.meditation.data.Logger;
import com.seltador.deep.meditation.data.Prefs;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.FacebookSdk;
import com.fanjun.keeplive.a.c;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

import java.util.List;

public class Application extends MultiDexApplication {
    /**
     * Null until onCreate assigns it, so getContext() returns null if called before then.
     */
    private static Context appContext; //用于替代Application 对象
    private Analytics eventTracker;
    private InstallReferrerClient referrerClient;

    public static Context getContext() {
        return appContext;
    }

    /**
     * Finds this process's name by matching its own pid against the running-process list. Returns
     * null if the list is null or no entry matches.
     */
    private String getProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
        if (runningProcesses == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
            if (processInfo.pid == pid) {
                return processInfo.processName;
            }
        }
        return null;
    }

    /**
     * Registers a keep-alive service with the ENERGY mode constant. Its configuration uses an app
     * string resource, an empty string and the launcher icon. The callbacks passed here do
     * nothing.
     */
    private void initKeepAlive() {
        com.fanjun.keeplive.a.a_2 keepLiveService = new com.fanjun.keeplive.a.a_2(appContext.getString(R.string.ac), "",
                R.drawable.ic_launcher, new com.fanjun.keeplive.a.b_2() {
            @Override
            public void a(Context context, Intent intent) {
            }
        });
        com.fanjun.keeplive.a_2.a(this, com.fanjun.keeplive.a_2.a_3.ENERGY, keepLiveService, new c() {
            @Override
            public void a() {
            }

            @Override
            public void b() {
            }
        });
    }

    private void initReferrer() {
        // When the flag is already stored, only a stored true changes AppState.isOrganic. A stored
        // false leaves the field at its current value.
        if (Prefs.contains("isOrganic")) {
            if ((Boolean) Prefs.get("isOrganic", false)) {
                AppState.isOrganic = true;
            }
        } else {
            // Captured before connecting so the setup callback can log how many milliseconds the
            // connection took.
            long startTime = System.currentTimeMillis();
            referrerClient = InstallReferrerClient.newBuilder(this).build();

            referrerClient.startConnection(new InstallReferrerStateListener() {

                @Override
                public void onInstallReferrerServiceDisconnected() {
                }

                @Override
                public void onInstallReferrerSetupFinished(int setupResult) {
                    long time = System.currentTimeMillis();

                    long reportTime = time - startTime;
                    // reportText is the only input to the stored flag. It becomes "Organic" only
                    // on the utm_medium=organic branch, and because that branch tests indexOf > 0,
                    // a referrer that begins with that token stays "Non-organic".
                    String reportText = "Non-organic", localTrackReferrer;
                    // Other codes log nothing but still store the flag below.
                    switch (setupResult) {
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            localTrackReferrer = "SERVICE_UNAVAILABLE";

                            Analytics.logTimed(localTrackReferrer, reportTime);
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            localTrackReferrer = "FEATURE_NOT_SUPPORTED";
                            Analytics.logTimed(localTrackReferrer, reportTime);
                            break;

                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            try {
                                // Can throw RemoteException, which the catch below logs as
                                // "nullReferrer2".
                                String referrer = referrerClient.getInstallReferrer().getInstallReferrer();
                                if (referrer != null && referrer.length() > 0) {
                                    // Any referrer that starts with "campaigntype=" is logged
                                    // under one fixed label instead of its full text.
                                    if (referrer.startsWith("campaigntype=")) {
                                        referrer = "adwords";
                                    } else if (referrer.indexOf("af_siteid=") > 0) {
                                        // Takes the five characters after "af_siteid=" (10 long)
                                        // and after "af_sub_siteid=" (14 long). For example
                                        // "x&af_siteid=12345&af_sub_siteid=67890" gives
                                        // "12345_67890". A referrer too short for either
                                        // part is logged as a failed read.
                                        referrer = referrer.substring(referrer.indexOf("af_siteid=") + 10, referrer.indexOf("af_siteid=") + 15) +
                                                "_" + referrer.substring(referrer.indexOf("af_sub_siteid=") + 14, 19 + referrer.indexOf("af_sub_siteid="));
                                    } else if (referrer.indexOf("utm_medium=organic") > 0) {
                                        referrer = "organic";
                                        reportText = "Organic";
                                    }
                                } else {
                                    // A null or empty referrer is logged under a fixed name rather
                                    // than skipped.
                                    referrer = "nullReferrer";
                                }
                                Analytics.logTimed(referrer, reportTime);
                            } catch (RemoteException | IndexOutOfBoundsException remoteException) {
                                Analytics.logTimed("nullReferrer2", reportTime);
                                ThrowableExtension.printStackTrace(remoteException);
                            }
                            // Runs after the read whether it succeeded or threw, because both
                            // outcomes of the try fall through to it.
                            referrerClient.endConnection();
                    }


                    // Stored for every setup result, including the unavailable cases, so a failed
                    // lookup is saved as non-organic and no later start retries it.
                    Prefs.put("isOrganic", "Organic".equals(reportText));

                    AppState.isOrganic = ("Organic".equals(reportText));
                }
            });
        }
    }

    /**
     * Runs once per install: asks the launcher, by broadcast, for a home-screen shortcut that
     * opens StartUpActivity. The "duplicate" extra is set to false.
     */
    private void createShortcut() {
        Logger.logInfo();
        if (!Prefs.contains("shortCut")) {
            Intent shortIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            shortIntent.putExtra("duplicate", false);
            shortIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Deep Calm");
            shortIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher));
            Intent appIntent = new Intent(Intent.ACTION_MAIN);
            appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            appIntent.setClass(this, StartUpActivity.class);
            shortIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, appIntent);
            sendBroadcast(shortIntent);
            // Only whether the key exists is checked on later starts; the stored value is never
            // read.
            Prefs.put("shortCut", Boolean.TRUE);
        }

    }

    private void initAppsFlyer() {
        AppsFlyerLib appsFlyerLib = AppsFlyerLib.getInstance();
        appsFlyerLib.startTracking(this, "YOUR_APPSFLYER_DEV_KEY");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: RequestHelper.init gets its context through getContext(), and
        // initKeepAlive reads a string through appContext.
        Application.appContext = getApplicationContext();
        this.getProcessName(Application.appContext);
        CrabSDK.init(this, "YOUR_CRAB_APP_KEY");
        CrabSDK.openNativeCrashHandler();
        CrabSDK.setChannel("GooglePlay");
        // Prefs must be ready before createShortcut, the Prefs.get reads below and initReferrer
        // use it.
        Prefs.init(getApplicationContext());
        initAppsFlyer();

        this.eventTracker = new Analytics(this);
        RequestHelper.init(Application.getContext());
        createShortcut();

        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
        // 30 is passed as the fallback value, and the result is cast to int.
        AppState.defaultTimerMinutes = (int) Prefs.get("audioTimer", 30);

        AppState.isPlaying = ((Boolean) Prefs.get("isVIP", false)).booleanValue();
        initReferrer();
        initKeepAlive();
        // A false result from loading the local config is reported as an error event; startup
        // still goes on.
        if (!ConfigLoader.loadLocalConfig()) {
            Analytics.logError("loadDefCfgFail", "");
        }

        // -1 is passed as the fallback for the stored audio id.
        AppState.currentAudioId = (int) Prefs.get("curAudioID", -1);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Only delegates to the superclass; the override adds no behaviour.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }
}
