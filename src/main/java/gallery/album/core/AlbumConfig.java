package gallery.album.core;

import android.content.Context;

import common.library.core.ImageLoader;

/**
 * Global album settings, built once with {@link #newBuilder(Context)}.
 */
public final class AlbumConfig {

    private final ImageLoader imageLoader;

    private AlbumConfig(Builder builder) {
        this.imageLoader = builder.imageLoader;
    }

    /** The context is the caller's; none of the current settings need it. */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Loads thumbnails and previews of the album's items. */
    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public static final class Builder {
        private ImageLoader imageLoader;

        private Builder() {
        }

        public Builder setImageLoader(ImageLoader imageLoader) {
            this.imageLoader = imageLoader;
            return this;
        }

        public AlbumConfig build() {
            return new AlbumConfig(this);
        }
    }
}
