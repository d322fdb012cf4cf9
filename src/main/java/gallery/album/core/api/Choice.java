package gallery.album.core.api;

import android.content.Context;

/**
 * First step of an album request: how items are chosen.
 */
public final class Choice {

    private final Context context;

    public Choice(Context context) {
        this.context = context;
    }

    /** Several items can be checked, up to {@link MultipleWrapper#selectCount(int)}. */
    public MultipleWrapper multipleChoice() {
        return new MultipleWrapper(context);
    }
}
