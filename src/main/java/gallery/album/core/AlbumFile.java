package gallery.album.core;

import android.net.Uri;

import common.library.core.Slide;

/**
 * One photo or video of the device's MediaStore (or an ad page of the preview).
 */
public class AlbumFile implements Slide {

    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_AD = 3;

    private final Uri uri;
    private final int mediaType;
    private final String id;
    private final String bucketName;
    private final long addDate;
    private boolean checked;

    public AlbumFile(Uri uri, int mediaType, String id, String bucketName, long addDate) {
        this.uri = uri;
        this.mediaType = mediaType;
        this.id = id;
        this.bucketName = bucketName;
        this.addDate = addDate;
    }

    /** The content URI of the MediaStore row. */
    public Uri getUri() {
        return uri;
    }

    /** {@link #TYPE_IMAGE}, {@link #TYPE_VIDEO} or {@link #TYPE_AD}. */
    public int getMediaType() {
        return mediaType;
    }

    /** The MediaStore _ID. */
    public String getId() {
        return id;
    }

    /** The folder (MediaStore bucket) that holds the file. */
    public String getBucketName() {
        return bucketName;
    }

    /** MediaStore DATE_ADDED, in seconds. */
    public long getAddDate() {
        return addDate;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public Uri getImage() {
        return uri;
    }
}
