/*
 * Checks what the application does when it starts: the launcher shortcut broadcast, the state
 * restored from Prefs, the install referrer lookup and the label it is reduced to, and the
 * referrer broadcast. Further tests cover Prefs types, install age, the picker divider colour,
 * analytics cost buckets and a Glide fragment's lifecycle. Each test runs on the app as AppTest
 * resets it, and the library calls are read back from the log under their tags.
 */
package com.seltador.deep.meditation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.NumberPicker;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.d.a_2;
import com.bumptech.glide.d.k;
import com.bumptech.glide.d.n;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.seltador.deep.meditation.data.Analytics;
import com.seltador.deep.meditation.data.AppState;
import com.seltador.deep.meditation.data.AppUtil;
import com.seltador.deep.meditation.data.Prefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class AppStartTest extends AppTest {

    /**
     * Counts the shortcut-install broadcasts sent since the app was created; Robolectric keeps
     * every broadcast intent, so a second send on relaunch would show as 2.
     */
    private int shortcuts() {
        int sent = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())) sent++;
        }
        return sent;
    }

    @Test
    public void startUpRestoresStateSendsShortcutOnceAndKeepsAlive() throws Exception {
        // Robolectric already ran the app's onCreate once, so the first shortcut is expected
        // before the test does anything.
        assertEquals(1, shortcuts());
        assertTrue(Prefs.getBoolean("shortCut"));
        assertEquals(30, AppState.defaultTimerMinutes);
        assertEquals(-1, AppState.currentAudioId);
        assertTrue(log("KeepLive").contains(app.getString(R.string.ac) + " " + R.drawable.ic_launcher));
        assertTrue(log("AppsFlyerLib").contains("startTracking"));

        // These saved values are read on the next start: 45 is expected as the default timer,
        // curAudioID 3 as currentAudioId, and isPlaying is expected true after the relaunch.
        Prefs.put("audioTimer", 45);
        Prefs.put("isVIP", true);
        Prefs.put("curAudioID", 3);
        // Clearing the tabs and the parse cache makes the second onCreate parse the bundled config
        // again, which gives the two tabs checked below.
        AppState.tabNames.clear();
        forgetParsedConfig();
        app.onCreate();
        // Still 1: the shortCut flag saved by the first start keeps a second broadcast from being
        // sent.
        assertEquals(1, shortcuts());
        assertEquals(45, AppState.defaultTimerMinutes);
        assertTrue(AppState.isPlaying);
        assertEquals(3, AppState.currentAudioId);
        assertEquals("[Nature, Sleep]", AppState.tabNames.toString());
    }

    /**
     * With null, isOrganic is removed from the app's shared preferences, so the start asks for the
     * referrer again; with a text, it is stored through Boolean.valueOf, so only "true" gives
     * true. The log is cleared so the checks see only this start, and the looper is idled so
     * posted work finishes.
     */
    private void relaunch(String organic) {
        if (organic == null) {
            app.getSharedPreferences(app.getPackageName(), 0).edit().remove("isOrganic").commit();
        } else {
            Prefs.put("isOrganic", Boolean.valueOf(organic));
        }
        ShadowLog.clear();
        app.onCreate();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void referrerAskedOnceThenTakenFromPrefs() {
        // With no store app installed, the lookup ends in the FEATURE_NOT_SUPPORTED label and the
        // user is stored as not organic.
        assertTrue(log("FirebaseAnalytics").contains("label=FEATURE_NOT_SUPPORTED"));
        assertFalse((Boolean) Prefs.get("isOrganic", true));
        assertFalse(AppState.isOrganic);
        // A stored flag is used as it is: AppState follows it, and no timed event is logged, so
        // the referrer was not asked for again.
        relaunch("true");
        assertTrue(AppState.isOrganic);
        assertFalse(log("FirebaseAnalytics").contains("Timed"));
    }

    @Test
    public void referrerFromStoreIsReduced() {
        // The service reads referrer[0] at call time, so each case changes the answer without
        // binding a new service.
        String[] referrer = {null};
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 80837300;
        shadowOf(app.getPackageManager()).installPackage(store);
        // Registers the store package, its referrer service and a binder for that service, so the
        // app's bind request resolves to the stub below.
        Intent bind = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE")
                .setComponent(new ComponentName(store.packageName,
                        "com.google.android.finsky.externalreferrer.GetInstallReferrerService"));
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = store.packageName;
        service.serviceInfo.name = bind.getComponent().getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle getInstallReferrer(Bundle request) {
                        Bundle details = new Bundle();
                        details.putString("install_referrer", referrer[0]);
                        return details;
                    }
                });
        // Each pair is a raw referrer and the label it must give. A search campaign type gives
        // adwords; af_siteid with af_sub_siteid gives the two joined by an underscore; an empty
        // referrer and an af_siteid without a sub id each give a null label of their own; an
        // organic medium gives organic.
        String[][] cases = {{"campaigntype=search&g=1", "adwords"},
                {"x&af_siteid=12345&af_sub_siteid=67890", "12345_67890"}, {"", "nullReferrer"},
                {"x&af_siteid=12", "nullReferrer2"},
                {"utm_source=store&utm_medium=organic", "organic"}};
        for (String[] c : cases) {
            referrer[0] = c[0];
            relaunch(null);
            // The newline after the label keeps a check from passing when the label is only the
            // start of a longer one.
            assertTrue(c[1], log("FirebaseAnalytics").contains("label=" + c[1] + "\n"));
        }
        // The last case was organic, so the stored flag and AppState both end true.
        assertTrue(Prefs.getBoolean("isOrganic"));
        assertTrue(AppState.isOrganic);
    }

    @Test
    public void referrerBroadcastGoesToAppsFlyer() {
        // The broadcast is sent to the app's own package, so only its receiver gets it; idling the
        // looper delivers it before the log is read.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=mail"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(log("AppsFlyerLib").contains("referrer utm_source=mail"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void glideFragmentRegistersWithHeldFragmentAndDrivesLifecycle() throws Exception {
        // calls records the order in which the three overridden methods below are called.
        List<String> calls = new ArrayList<>();
        n child = new n(new a_2() {
            public void a() { calls.add("start"); }
            public void b() { calls.add("stop"); }
            public void c() { calls.add("destroy"); }
        });
        boolean[] low = {false};
        // The overridden onLowMemory sets low[0], so the test can see that the fragment's
        // onLowMemory reaches this RequestManager.
        child.a(new RequestManager(app, listener -> { }, Collections::emptySet) {
            @Override
            public void onLowMemory() { low[0] = true; }
        });
        FragmentManager fragments = Robolectric.setupActivity(FragmentActivity.class).getSupportFragmentManager();
        fragments.beginTransaction().add(child, "child").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        n held = k.a().a(fragments);
        assertNotSame(child, held);
        assertTrue(((Set<n>) field(held, "d")).contains(child));
        assertFalse(((Set<n>) field(held, "d")).contains(held));
        child.onLowMemory();
        assertTrue(low[0]);

        // Removing the fragment must call the recorded methods as start, stop, destroy and take it
        // out of the held fragment's set.
        fragments.beginTransaction().remove(child).commitNow();
        assertEquals("[start, stop, destroy]", calls.toString());
        assertFalse(((Set<n>) field(held, "d")).contains(child));
        child.onDetach();
    }

    @Test
    public void prefsTypes() {
        // One value of each stored type. The default passed to get gives the type to read, and a
        // String is given an empty default, so the check passes only if the value was really read.
        Object[] values = {"text", 7, true, 1.5f, 9L};
        for (Object value : values) {
            Prefs.put("k" + value, value);
            assertEquals(value, Prefs.get("k" + value, value instanceof String ? "" : value));
        }
        // A double is expected back as its text when it is read with a String default.
        Prefs.put("double", 2.5d);
        assertEquals("2.5", Prefs.get("double", ""));
        assertTrue(Prefs.contains("double"));
        assertFalse(Prefs.contains("none"));
        // An absent key reads as false.
        assertFalse(Prefs.getBoolean("none"));
    }

    @Test
    public void daysSinceInstallAndPickerDivider() throws Exception {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // 30 hours before now is expected to count as 2 days, and an unknown package as 1.
        info.firstInstallTime = System.currentTimeMillis() - 30 * 3600 * 1000L;
        assertEquals(2, AppUtil.daysSinceInstall(app));
        assertEquals(1, AppUtil.daysSinceInstall(new ContextWrapper(app) {
            @Override
            public String getPackageName() { return "missing"; }
        }));

        NumberPicker picker = new NumberPicker(app);
        // Neither null nor an unparseable colour changes the divider, which stays opaque black.
        AppUtil.setPickerDividerColor(picker, null);
        assertEquals(0xFF000000, ((ColorDrawable) field(picker, "mSelectionDivider")).getColor());
        AppUtil.setPickerDividerColor(picker, "#nope");
        assertEquals(0xFF000000, ((ColorDrawable) field(picker, "mSelectionDivider")).getColor());
    }

    @Test
    public void analyticsEventsAndCostBuckets() throws Exception {
        java.lang.reflect.Field analytics = Analytics.class.getDeclaredField("analytics");
        analytics.setAccessible(true);
        // With the analytics field cleared, a log call must be dropped and nothing logged.
        analytics.set(null, null);
        ShadowLog.clear();
        Analytics.logViewShow("Dropped", "");
        assertEquals("", log("FirebaseAnalytics"));

        new Analytics(app);
        // Bucket edges: -1 and 999 give <1s, 1000 gives <2s, 2999 gives <3s, 4999 gives <5s and
        // 5000 gives >=5s, so each upper bound is exclusive.
        long[] costs = {-1, 999, 1000, 2999, 4999, 5000};
        String[] buckets = {"<1s", "<1s", "<2s", "<3s", "<5s", ">=5s"};
        for (int i = 0; i < costs.length; i++) {
            ShadowLog.clear();
            Analytics.logWallpaperCost(costs[i]);
            assertEquals("WallpaperCost time=" + buckets[i] + "\n", log("FirebaseAnalytics"));
        }
        Analytics.logAudioAction("play", "Nature", "Rain");
        Analytics.logTimeCost("2", "Rain");
        Analytics.logError("splash", "failLoadCfg");
        // The remaining events are checked only for the parts they must contain, in any order.
        String events = log("FirebaseAnalytics");
        for (String part : new String[]{"action=play", "soundType=Nature", "soundTitle=Rain",
                "TimeCost", "time=2", "title=Rain", "Err", "msg=failLoadCfg"}) {
            assertTrue(part, events.contains(part));
        }
    }
}
