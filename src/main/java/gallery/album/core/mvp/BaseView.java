/*
 * Holds the activity and presenter given at construction, and exposes the activity's context,
 * resources and menu inflater, so subclasses reach Android services through it. getPresenter
 * returns the BasePresenter type, so callers cast it to their screen's presenter interface.
 */
package gallery.album.core.mvp;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.MenuInflater;
import android.widget.Toast;

/**
 * A screen's views, looked up from its activity, with the presenter that gets their events.
 */
public abstract class BaseView {

    private final Activity activity;
    private final BasePresenter presenter;

    protected BaseView(Activity activity, BasePresenter presenter) {
        this.activity = activity;
        this.presenter = presenter;
    }

    public BasePresenter getPresenter() {
        return presenter;
    }

    public Context getContext() {
        return activity;
    }

    public Resources getResources() {
        return activity.getResources();
    }

    public MenuInflater getMenuInflater() {
        return activity.getMenuInflater();
    }

    /**
     * Uses the activity as the toast's context, with LENGTH_LONG duration.
     */
    public void toast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
