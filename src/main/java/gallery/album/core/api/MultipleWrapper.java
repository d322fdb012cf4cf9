package gallery.album.core.api;

import android.content.Context;
import android.content.Intent;

import com.yanzhenjie.album.app.presenters.AlbumActivity;

import gallery.album.core.Action;
import gallery.album.core.AlbumApp;

/**
 * The options of a multiple-choice album screen; {@link #start()} opens it.
 */
public final class MultipleWrapper {

    private final Context context;
    private boolean purchased;
    private int columnCount = 2;
    private int selectCount = Integer.MAX_VALUE;
    private Action result;

    MultipleWrapper(Context context) {
        this.context = context;
    }

    /** The purchase state: when set, the album shows no ads. */
    public MultipleWrapper purchased(boolean purchased) {
        this.purchased = purchased;
        return this;
    }

    public MultipleWrapper columnCount(int columnCount) {
        this.columnCount = columnCount;
        return this;
    }

    /** The most items that can be checked at once. */
    public MultipleWrapper selectCount(int selectCount) {
        this.selectCount = selectCount;
        return this;
    }

    /** Run once when the album screen closes. */
    public MultipleWrapper onResult(Action result) {
        this.result = result;
        return this;
    }

    public void start() {
        AlbumActivity.sResult = result;
        Intent intent = new Intent(context, AlbumActivity.class);
        intent.putExtra(AlbumApp.KEY_CHOICE_MODE, AlbumApp.MODE_MULTIPLE);
        intent.putExtra(AlbumApp.KEY_PURCHASED, purchased);
        intent.putExtra(AlbumApp.KEY_COLUMN_COUNT, columnCount);
        intent.putExtra(AlbumApp.KEY_SELECT_COUNT, selectCount);
        context.startActivity(intent);
    }
}
