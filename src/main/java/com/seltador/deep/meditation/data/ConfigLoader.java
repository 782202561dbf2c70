/*
 * Loads the audio catalogue into AppState. loadConfig first reads the saved audio id, so that
 * parsing can record where that audio sits. Loading then runs on an IO thread and tries the remote
 * JSON, then the copy stored in Prefs after the last good remote load, then the config.json asset,
 * stopping at the first that parses. The result reaches the callback on the main thread.
 * parseConfig fills AppState's tab and item lists and the player's tab and audio indices, and
 * skips all work when handed the same text it last parsed successfully.
 */
package com.seltador.deep.meditation.data;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import com.seltador.deep.meditation.AudioItem;
import com.seltador.deep.meditation.Application;
import com.seltador.deep.meditation.audio2.RequestHelper;
import com.seltador.deep.meditation.service.MediaPlayerService;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigLoader {

    public interface ConfigCallback {
        void onConfigLoaded(boolean success);
    }

    /**
     * Holds the text of the last successful parse, or empty after a failure, which forces the next
     * call to parse again.
     */
    private static String cachedConfigJson = "";


    public static void loadConfig(final ConfigCallback callback) {
        // Must come before loading, because parseConfig compares each id against this value to
        // find the saved audio's indices; -1 when none is stored.
        AppState.currentAudioId = (int) Prefs.get("curAudioID", -1);
        loadRemoteConfig(callback);
    }

    /**
     * Parses the bundled config.json. Any exception, from a missing asset to malformed JSON, is
     * reported and returns false; a parse that finds no tabs also returns false.
     */
    public static boolean loadLocalConfig() {
        try {
            InputStream is = Application.getContext().getAssets().open("config.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String json = new String(buffer, "UTF-8");
            JSONObject object = new JSONObject(json);
            return parseConfig(object);
        }
        catch (Exception e) {
            Analytics.logError("ldc", e.toString());
        }
        return false;
    }

    /**
     * Network access and parsing run on the IO scheduler; both subscriber callbacks run on the
     * main thread.
     */
    public static void loadRemoteConfig(final ConfigCallback callback) {
        // remote config first, then the last cached one, then the bundled asset
        Observable.just("https://config-host.example/config_meditation.json")
                .flatMap(new Function<String, ObservableSource<Boolean>>() {
                    @Override
                    public ObservableSource<Boolean> apply(String url) {
                        try {
                            // Only a response that parses is saved under "audioList2", so the
                            // cached copy is one that loaded before.
                            JSONObject object = RequestHelper.fetchJson(url, 3000);
                            if (parseConfig(object)) {
                                Prefs.put("audioList2", object.toString());
                                Analytics.logLoadConfig("remote", null);
                                Logger.logInfo("load cfg remote");
                                return Observable.just(true);
                            }
                        }
                        catch (Exception e) {
                            Logger.logError(e.toString());
                        }
                        // With nothing cached, the default "{}" has no "audio_list", so
                        // parseConfig returns false and the asset is tried next.
                        String json = (String) Prefs.get("audioList2", "{}");
                        try {
                            if (parseConfig(new JSONObject(json))) {
                                Logger.logInfo("load cfg cached");
                                Analytics.logLoadConfig("cached", null);
                                return Observable.just(true);
                            }
                        }
                        catch (JSONException e) {
                            Logger.logError(e.toString());
                        }
                        // This is the last resort: its result, true or false, is what the callback
                        // receives, and the analytics label records it as the text "true" or
                        // "false".
                        boolean ok = loadLocalConfig();
                        Logger.logInfo("load cfg default " + ok);
                        Analytics.logLoadConfig("default", ""+ok);
                        return Observable.just(ok);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean success) {
                        callback.onConfigLoaded(success);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // Reached when an exception escapes the function; the caller is still
                        // called once, with false.
                        Logger.logError("configUtil: " + throwable);
                        Analytics.logError("configUtil", "exception:" + throwable);
                        callback.onConfigLoaded(false);
                    }
                });
    }


    private static boolean parseConfig(JSONObject json) {

        // The same text as the last call, if that call parsed, returns true and leaves AppState
        // untouched.
        if (json.toString().equals(cachedConfigJson)) {
            Logger.logInfo("use cached cfg");
            return true;
        }
        // Set before parsing so a successful parse leaves it matching the input; the failure path
        // below resets it.
        cachedConfigJson = json.toString();

        // The lists are cleared before parsing. A failure part way through leaves only the tabs
        // completed before the error, and a failure on the first tab leaves both lists empty.
        AppState.tabNames.clear();
        AppState.audioGroups.clear();
        try {
            JSONArray tabArray = json.getJSONArray("audio_list");

            for (int i = 0; i < tabArray.length(); i++) {
                JSONObject tabObject = tabArray.getJSONObject(i);
                String tab = tabObject.getString("tab");
                AppState.tabNames.add(tab);
                ArrayList<AudioItem> items = new ArrayList<>();
                JSONArray audioArray = tabObject.getJSONArray("list");
                for (int j = 0; j < audioArray.length(); j++) {
                    JSONObject audioObject = audioArray.getJSONObject(j);
                    int id = audioObject.getInt("id");
                    String wallpaper = audioObject.getString("wallpaper");
                    // Flags are ints in the JSON where 1 means true; any other value, such as 0 or
                    // 2, gives false. Every key is required: a missing one throws JSONException
                    // and fails the whole parse.
                    items.add(new AudioItem(id,
                            audioObject.getString("title"),
                            audioObject.getString("img"),
                            audioObject.getString("audio"),
                            audioObject.getInt("local") == 1,
                            audioObject.getInt("locked") == 1,
                            audioObject.getInt("limit_free") == 1,
                            audioObject.getInt("new") == 1,
                            wallpaper
                    ));

                    // remember the position of the saved audio
                    if (id == AppState.currentAudioId) {
                        // Both indices point at the entries just added. For example, the saved id
                        // in the second item of the third tab gives tabIndex 2 and audioIndex 1.
                        // If the id appears more than once, the last match wins; if it appears
                        // nowhere, the indices keep their previous values.
                        MediaPlayerService.tabIndex = AppState.tabNames.size() - 1;
                        MediaPlayerService.audioIndex = items.size() - 1;
                    }

                }
                AppState.audioGroups.add(items);
            }

            // A config with no tabs counts as a failure even though it parsed.
            if (AppState.audioGroups.size() > 0) {
                return true;
            }

        }
        catch (JSONException e) {
            Analytics.logError("parseJsonCfg", e.toString());
        }
        cachedConfigJson = "";
        return false;
    }


}
