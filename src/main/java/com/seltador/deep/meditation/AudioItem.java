/*
 * Holds one catalogue sound. The constructor sets every field from the parsed values, and iconUrl
 * is derived from img and the local flag. playState and timeText are then left for playback to
 * change: playState starts at STOP and timeText at null.
 */
package com.seltador.deep.meditation;

/**
 * One sound of the catalogue, as parseConfig reads it, with the playback state that
 * MediaPlayerService keeps on it.
 */
public class AudioItem {

    public enum PlayState {STOP, LOADING, PLAYING}

    public int id;
    public String title;
    /**
     * The img value as given: a file name under the assets img/ folder for a local item.
     */
    public String imageName;
    /**
     * The img as a URL that Glide can load.
     */
    public String iconUrl;
    /**
     * The audio: a file name under the assets audio/ folder for a local item, else a URL.
     */
    public String path;
    public boolean isLocal;
    /**
     * The "new" flag.
     */
    public boolean showBadge;
    /**
     * The background picture.
     */
    public String wallpaper;

    /**
     * Every new item starts stopped; the constructor never changes it.
     */
    public PlayState playState = PlayState.STOP;
    /**
     * The countdown label, HH:MM:SS.
     */
    public String timeText;

    public AudioItem(int id, String title, String img, String audio, boolean local,
                     boolean locked, boolean limitFree, boolean isNew, String wallpaper) {
        this.id = id;
        this.title = title;
        this.imageName = img;
        this.iconUrl = local ? "file:///android_asset/img/" + img : img;
        this.path = audio;
        this.isLocal = local;
        this.showBadge = isNew;
        this.wallpaper = wallpaper;
    }
}
