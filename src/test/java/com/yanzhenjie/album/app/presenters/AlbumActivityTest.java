/*
 * Drives AlbumActivity over rows from FakeMediaStore, whose static lists are rebuilt in setUp
 * before each test. openAlbum takes a paid flag (false shows a banner, true shows none), the
 * selection limit and a callback run when the album is left. Tests click buttons, check boxes, the
 * popup menu and dialogs through Robolectric shadows. They then read the grid adapter, toasts,
 * started intents and the store's deleteRequested list. Deleting goes through a system request:
 * the store records the URIs, and the grid changes only after the store removes the rows and the
 * activity gets its result.
 */
package com.yanzhenjie.album.app.presenters;

import static com.yanzhenjie.album.app.presenters.FakeMediaStore.image;
import static com.yanzhenjie.album.app.presenters.FakeMediaStore.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.yanzhenjie.album.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest {

    @Before
    public void setUp() {
        // These lists are static and outlive each test, so they are cleared before the rows are
        // added.
        FakeMediaStore.images.clear();
        FakeMediaStore.videos.clear();
        FakeMediaStore.deleteRequested.clear();
        // Rows are id, folder and a number the grid sorts by in descending order: position 0 is id
        // 1 (300), position 1 is id 3 (200) and position 2 is id 2 (100).
        FakeMediaStore.images.add(new Object[]{1L, "Camera", 300L});
        FakeMediaStore.images.add(new Object[]{2L, "Screenshots", 100L});
        FakeMediaStore.videos.add(new Object[]{3L, "Camera", 200L});
    }

    private static RecyclerView grid(Activity album) {
        return album.findViewById(R.id.recycler_view);
    }

    /**
     * Invokes the shadow's click listener with the menu item, since the popup is never tapped on
     * screen.
     */
    private static void clickMenu(Activity album, int id) {
        album.findViewById(R.id.btn_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
    }

    /**
     * findViewHolderForAdapterPosition gives null for a position that is not laid out, so only
     * rows on screen can be clicked.
     */
    private static CheckBox checkBox(Activity album, int position) {
        return grid(album).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.check_box);
    }

    @Test
    public void listsMediaByFolderWithBannerAndRunsResultOnLeaving() {
        // A one-element array lets the lambda count how many times the result callback runs.
        int[] results = {0};
        AlbumActivity album = FakeMediaStore.openAlbum(false, 10, () -> results[0]++);

        // All media first, newest first, in 3 columns; the unpaid album shows a banner.
        Button folderButton = album.findViewById(R.id.btn_switch_dir);
        assertEquals(album.getString(R.string.album_all_media), folderButton.getText().toString());
        assertEquals(3, grid(album).getAdapter().getItemCount());
        assertEquals(3, ((androidx.recyclerview.widget.GridLayoutManager) grid(album).getLayoutManager()).getSpanCount());
        assertEquals(1, ((ViewGroup) album.findViewById(R.id.album_ad_layout)).getChildCount());

        folderButton.performClick();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Folder counts include videos: Camera holds one image and one video.
        assertEquals(Arrays.asList("All photos and videos (3)", "Camera (2)", "Screenshots (1)"),
                Arrays.asList(Arrays.stream(dialog.getItems()).map(CharSequence::toString).toArray()));
        // Item 1 is Camera, which narrows the grid to its two items.
        dialog.clickOnItem(1);
        assertEquals("Camera", folderButton.getText().toString());
        assertEquals(2, grid(album).getAdapter().getItemCount());

        album.findViewById(R.id.btn_back).performClick();
        assertTrue(album.isFinishing());
        // Leaving through the back button runs the result callback exactly once.
        assertEquals(1, results[0]);
    }

    @Test
    public void selectionStopsAtSelectCountAndShareSendsTheSelected() {
        AlbumActivity album = FakeMediaStore.openAlbum(true, 2, () -> { });
        assertEquals(0, ((ViewGroup) album.findViewById(R.id.album_ad_layout)).getChildCount());

        for (int i = 0; i < 3; i++) checkBox(album, i).performClick();
        assertFalse(checkBox(album, 2).isChecked());
        // With a limit of 2, the third click leaves its box unchecked and shows the limit toast.
        assertEquals(album.getString(R.string.album_check_limit, 2), ShadowToast.getTextOfLatestToast());

        clickMenu(album, R.id.menu_share);
        // The started activity carries the send intent inside EXTRA_INTENT.
        Intent send = shadowOf(album).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("*/*", send.getType());
        List<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Arrays.asList(image(1), video(3)), streams);
    }

    @Test
    public void deleteAsksTheSystemAndTheGridReloadsWithoutThem() {
        AlbumActivity album = FakeMediaStore.openAlbum(true, 10, () -> { });
        checkBox(album, 0).performClick();
        checkBox(album, 1).performClick();

        clickMenu(album, R.id.menu_delete);
        // Nothing is deleted yet; the URIs only go into the request the system must confirm.
        assertEquals(Arrays.asList(image(1), video(3)), FakeMediaStore.deleteRequested);
        int requestCode = shadowOf(album).getLastIntentSenderRequest().requestCode;

        FakeMediaStore.systemDeletesRequested();
        shadowOf(album).callOnActivityResult(requestCode, Activity.RESULT_OK, null);
        // After the system removes the rows and the activity gets RESULT_OK, the album reloads,
        // leaving one item and no selection.
        FakeMediaStore.awaitLoaded(album);
        assertEquals(1, grid(album).getAdapter().getItemCount());
        assertFalse(checkBox(album, 0).isChecked());
    }
}
