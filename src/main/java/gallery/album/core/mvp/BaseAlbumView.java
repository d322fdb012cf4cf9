package gallery.album.core.mvp;

import android.app.Activity;
import android.content.res.Configuration;

import gallery.album.core.AlbumInfo;
import gallery.album.core.api.widget.Album;

/**
 * The album grid's view, driven by its {@link AlbumPresenter}.
 */
public abstract class BaseAlbumView extends BaseView {

    public BaseAlbumView(Activity activity, AlbumPresenter presenter) {
        super(activity, presenter);
    }

    /** The presenter calls this before it opens another screen over the grid. */
    public final void leave() {
        savePosition();
    }

    /** Keeps where the grid is, so that the next data comes back there; the base keeps nothing. */
    protected void savePosition() {
    }

    /** Called once when the grid may show ads (the app is unpaid). */
    public abstract void onViewReady();

    public abstract void onSelectionChanged(int selected);

    public abstract void onLoadingChanged(boolean isLoading);

    public abstract void showLoading(boolean isShow);

    /** Sets up the grid: its colours, the number of columns and the choice mode. */
    public abstract void bindAlbum(Album album, int columnCount, int choiceMode);

    public abstract void onConfigurationChanged(Configuration newConfig);

    /** Shows this folder's files. */
    public abstract void showData(AlbumInfo albumInfo);
}
