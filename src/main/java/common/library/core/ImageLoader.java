/*
 * Contract for loading a slide's image or a URL into a view.
 */
package common.library.core;

import android.view.View;

public interface ImageLoader {
    void loadSlideImage(View imageView, Slide slide);

    void loadImage(View view, String url);
}
