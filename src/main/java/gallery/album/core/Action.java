package gallery.album.core;

/**
 * Run when the album screen closes (a single method, so Kotlin and Java take a lambda for it).
 */
public interface Action {
    void onAction();
}
