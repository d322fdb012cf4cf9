package common.library.core;

import android.net.Uri;

/**
 * An item shown by an ImageLoader; its image may be null.
 */
public interface Slide {
    Uri getImage();
}
