/*
 * Loads slide images or URLs into views with Glide, using the placeholder drawable both while
 * loading and on error.
 */
package com.jaldetor.silentCamera.ads;

import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.jaldetor.silentCamera.R;

import common.library.core.ImageLoader;
import common.library.core.Slide;

public class GlideImageLoader implements ImageLoader {

    @Override
    public void loadSlideImage(View imageView, Slide slide) {
        // A slide without an image leaves the view unchanged; otherwise the image's string form is
        // the load source.
        if(slide.getImage() == null) return;
        loadImage(imageView, slide.getImage().toString());
    }

    @Override
    public void loadImage(View view, String url) {
        // Views that are not ImageViews are ignored.
        if(view instanceof ImageView) {
            Glide.with(view.getContext()).load(url)
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .into((ImageView)view);
        }
    }
}
