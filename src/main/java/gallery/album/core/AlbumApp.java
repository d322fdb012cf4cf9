package gallery.album.core;

import android.content.Context;

import gallery.album.core.api.Choice;

/**
 * Entry of the album: holds the global config and opens the album screen.
 */
public final class AlbumApp {

    /** Choice mode of the album screen: several items can be checked. */
    public static final int MODE_MULTIPLE = 1;

    /** Intent extras of the album screen. */
    public static final String KEY_CHOICE_MODE = "gallery.album.CHOICE_MODE";
    public static final String KEY_PURCHASED = "gallery.album.PURCHASED";
    public static final String KEY_COLUMN_COUNT = "gallery.album.COLUMN_COUNT";
    public static final String KEY_SELECT_COUNT = "gallery.album.SELECT_COUNT";

    private static AlbumConfig config;

    private AlbumApp() {
    }

    /** Sets the config (its image loader) that every album screen uses; a later call replaces it. */
    public static void initialize(AlbumConfig albumConfig) {
        config = albumConfig;
    }

    public static AlbumConfig getConfig() {
        return config;
    }

    /** Starts building a request for the album screen of device photos and videos. */
    public static Choice album(Context context) {
        return new Choice(context);
    }
}
