package gallery.album.core.mvp;

import android.widget.CompoundButton;

/**
 * Events of the album grid.
 */
public interface AlbumPresenter extends BasePresenter {

    /** Opens the preview at this position of the shown folder. */
    void clickItem(int position);

    /** The item's check box was clicked; it is already toggled. */
    void checkItem(CompoundButton button, int position);

    void shareSelected();

    void deleteSelected();

    /** Lets the user pick the folder to show. */
    void switchFolder();
}
