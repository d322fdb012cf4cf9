package gallery.album.core.mvp;

import android.app.Activity;

import java.util.List;

/**
 * The preview pager's view, driven by its {@link PreviewPresenter}.
 */
public abstract class BasePreviewView<Data> extends BaseView {

    public BasePreviewView(Activity activity, PreviewPresenter presenter) {
        super(activity, presenter);
    }

    public abstract void onDataReady();

    /** Shows these items as pages. */
    public abstract void setDataList(List<Data> dataList);

    /** From now on a page change is reported to the presenter's selectPage. */
    public abstract void addPageChangeListener();

    /** Shows the page counter and the controls for this page's media type. */
    public abstract void onPageState(int position, int mediaType);

    public abstract void setCurrentPage(int position);
}
