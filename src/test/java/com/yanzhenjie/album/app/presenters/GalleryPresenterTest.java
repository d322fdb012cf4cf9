/*
 * Robolectric tests of the preview screen: opening it from the album grid, the buttons that depend
 * on the media type, and the delete flow with its system consent result. Tests either open the
 * album over FakeMediaStore and replay the intent it starts, or set GalleryPresenter.mediaList
 * directly and pass a "position" extra.
 */
package com.yanzhenjie.album.app.presenters;

import static com.yanzhenjie.album.app.presenters.FakeMediaStore.image;
import static com.yanzhenjie.album.app.presenters.FakeMediaStore.video;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.yanzhenjie.album.R;
import com.yanzhenjie.album.app.views.PhotoEditActivity;
import com.yanzhenjie.album.app.views.VideoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import gallery.album.core.AlbumFile;

@RunWith(RobolectricTestRunner.class)
public class GalleryPresenterTest {

    /**
     * FakeMediaStore keeps its rows and delete requests in static lists; without clearing them,
     * one test's data leaks into the next.
     */
    @Before
    public void setUp() {
        FakeMediaStore.images.clear();
        FakeMediaStore.videos.clear();
        FakeMediaStore.deleteRequested.clear();
    }

    /** The preview at this position of a photo, a video and a photo, as the album opens it. */
    private static GalleryPresenter preview(int position) {
        // The static list is set before the activity is built. Positions 0, 1 and 2 are photo 1,
        // video 2 and photo 3, so preview(1) lands on the video and preview(2) on the last photo.
        GalleryPresenter.mediaList = new ArrayList<>(Arrays.asList(
                new AlbumFile(image(1), AlbumFile.TYPE_IMAGE, "1", "Camera", 3),
                new AlbumFile(video(2), AlbumFile.TYPE_VIDEO, "2", "Camera", 2),
                new AlbumFile(image(3), AlbumFile.TYPE_IMAGE, "3", "Camera", 1)));
        Intent intent = new Intent().putExtra("position", position);
        return Robolectric.buildActivity(GalleryPresenter.class, intent).setup().get();
    }

    /**
     * Reads the "( n / total )" counter.
     */
    private static String page(Activity preview) {
        return ((TextView) preview.findViewById(R.id.text_page)).getText().toString();
    }

    @Test
    public void clickInTheAlbumOpensThePreviewAtThatPosition() {
        // The dates 300, 100 and 200 place the video between the two photos; the assertions below
        // rely on grid position 1 being that video.
        FakeMediaStore.images.add(new Object[]{1L, "Camera", 300L});
        FakeMediaStore.images.add(new Object[]{2L, "Camera", 100L});
        FakeMediaStore.videos.add(new Object[]{3L, "Camera", 200L});
        AlbumActivity album = FakeMediaStore.openAlbum(true, 10, () -> { });
        RecyclerView grid = album.findViewById(R.id.recycler_view);
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();

        // The album starts the preview for a result. The test takes that intent and builds the
        // preview from it, so the "position" extra the album chose is what gets checked.
        Intent intent = shadowOf(album).getNextStartedActivityForResult().intent;
        assertEquals(GalleryPresenter.class.getName(), intent.getComponent().getClassName());
        GalleryPresenter preview = Robolectric.buildActivity(GalleryPresenter.class, intent).setup().get();
        assertEquals("( 2 / 3 )", page(preview));
        // Page 2 is the video: Play is offered.
        assertEquals(View.VISIBLE, preview.findViewById(R.id.btn_video).getVisibility());
    }

    @Test
    public void editPlayAndShareFollowTheMediaType() {
        // The Play intent carries the URI as a string under "fileUri", while Edit on a photo uses
        // "fileUrl". The share launch wraps the real share intent in EXTRA_INTENT.
        GalleryPresenter onVideo = preview(1);
        onVideo.findViewById(R.id.btn_edit).performClick();
        assertEquals(onVideo.getString(R.string.cannot_edit_video), ShadowToast.getTextOfLatestToast());
        onVideo.findViewById(R.id.btn_video).performClick();
        Intent play = shadowOf(onVideo).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(video(2).toString(), play.getStringExtra("fileUri"));
        onVideo.findViewById(R.id.btn_share).performClick();
        Intent share = shadowOf(onVideo).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", share.getType());
        assertEquals(video(2), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // Photo 3 is the last item, so this also checks that Edit receives the photo's own URI.
        GalleryPresenter onPhoto = preview(2);
        assertEquals(View.GONE, onPhoto.findViewById(R.id.btn_video).getVisibility());
        onPhoto.findViewById(R.id.btn_edit).performClick();
        Intent edit = shadowOf(onPhoto).getNextStartedActivity();
        assertEquals(PhotoEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(image(3).toString(), edit.getStringExtra("fileUrl"));
        onPhoto.findViewById(R.id.btn_share).performClick();
        share = shadowOf(onPhoto).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
    }

    @Test
    public void deleteStartsTheSystemRequestAndResultOkRemovesTheItem() {
        // Registering FakeMediaStore lets the delete request's resolver call land in
        // FakeMediaStore.call, which records the URIs.
        Robolectric.setupContentProvider(FakeMediaStore.class, android.provider.MediaStore.AUTHORITY);
        GalleryPresenter preview = preview(1);
        preview.findViewById(R.id.btn_delete).performClick();
        // Confirms the dialog, then idles so the work it posts runs before the checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Only the item on screen is requested, not the whole list.
        assertEquals(Arrays.asList(video(2)), FakeMediaStore.deleteRequested);
        assertEquals(1002, shadowOf(preview).getLastIntentSenderRequest().requestCode);
        // RESULT_OK for request 1002 removes video 2. The list drops from 3 to 2, the preview
        // stays at index 1, which now holds photo 3, and the counter reads "( 2 / 2 )".
        shadowOf(preview).callOnActivityResult(1002, Activity.RESULT_OK, null);
        assertEquals(2, GalleryPresenter.mediaList.size());
        assertEquals(image(3), GalleryPresenter.mediaList.get(1).getUri());
        assertEquals("( 2 / 2 )", page(preview));
    }
}
