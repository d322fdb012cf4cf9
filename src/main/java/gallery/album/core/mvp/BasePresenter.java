package gallery.album.core.mvp;

/**
 * What a view hands its user events to (the screen's activity).
 */
public interface BasePresenter {
}
