package gallery.album.core.mvp;

/**
 * Events of the preview pager.
 */
public interface PreviewPresenter extends BasePresenter {

    int getItemCount();

    /** The pager shows this page. */
    void selectPage(int position);

    void edit();

    void share();

    void delete();

    void playVideo();

    void clickItem(int position);

    void longClickItem(int position);

    /** The user moved on from an ad page. */
    void onAdPageLeft();
}
