/*
 * Full-screen gallery activity that pages through the static mediaList, starting at the "position"
 * intent extra, and acts as presenter for a PreviewView created in onCreate. selectPage keeps the
 * current index and item, which play, edit, share and delete act on. Editing returns through
 * request code 1001 and closes the gallery. Deletion either removes the file directly or, from
 * Android 11, asks the system for consent and completes under request code 1002; the item is then
 * removed from mediaList and onStart rebinds the pager.
 */
package com.yanzhenjie.album.app.presenters;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import gallery.album.core.AlbumFile;
import gallery.album.core.mvp.BasePreviewView;
import gallery.album.core.mvp.PreviewPresenter;
import lib.album.core.R;
import lib.album.core.base.BaseActivity;
import lib.permission.sender.core.SenderLauncher;
import lib.permission.sender.core.model.SenderRequest;
import lib.permission.sender.core.model.SenderRequestBuilder;

import com.yanzhenjie.album.app.views.PhotoEditActivity;
import com.yanzhenjie.album.app.views.PreviewView;
import com.yanzhenjie.album.app.views.VideoActivity;

import java.util.ArrayList;
import java.util.List;

public class GalleryPresenter extends BaseActivity implements PreviewPresenter {
    /**
     * Shared through a static field, so the list is filled from outside before launch, and it is
     * set to null when the gallery is closed with back.
     */
    public static ArrayList<AlbumFile> mediaList = new ArrayList<>();

    private BasePreviewView<AlbumFile> view;

    private int position;
    private AlbumFile currentMedia;
    /**
     * Set while the photo editor is open so that repeated taps launch only one editor;
     * onActivityResult clears it.
     */
    private boolean isEditing;

    private void setupViews() {
    }

    @Override
    public void clickItem(int position) {

    }

    @Override
    public void selectPage(int position) {
        // Called with the pager's index, which must be within mediaList.
        this.position = position;
        currentMedia = mediaList.get(position);
        view.onPageState(position, currentMedia.getMediaType());
    }

    @Override
    public void playVideo() {
        // currentMedia stays null until a page has been selected, and in that case nothing is
        // started.
        if (currentMedia == null) {
            return;
        }
        final Intent intent = new Intent(this, VideoActivity.class);
        intent.putExtra("fileUri", currentMedia.getUri().toString());
        startActivity(intent);
    }

    @Override
    public void edit() {
        // 동영상 편집은 지원하지 않음.
        if (currentMedia.getMediaType() == AlbumFile.TYPE_VIDEO) {
            view.toast(getString(R.string.cannot_edit_video));
            return;
        }
        if (isEditing) {
            return;
        }
        final Intent intent = new Intent(this, PhotoEditActivity.class);
        intent.putExtra("fileUrl", currentMedia.getUri().toString());
        startActivityForResult(intent, 1001);
        // The flag is set after launching, and the editor's result clears it whatever its result
        // code.
        isEditing = true;
    }

    @Override
    public void share() {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        // An image is shared as JPEG, and every other type as MP4.
        if (currentMedia.getMediaType() == AlbumFile.TYPE_IMAGE)
            intent.setType("image/jpeg");
        else
            intent.setType("video/mp4");
        // The item's content Uri goes in EXTRA_STREAM so that the chosen app reads the file
        // itself.
        intent.putExtra(Intent.EXTRA_STREAM, currentMedia.getUri());
        startActivity(Intent.createChooser(intent, "Share"));
    }

    @Override
    public void delete() {
        // The positive button reads currentMedia when it is tapped, not when the dialog opens.
        new AlertDialog.Builder(this) //
                .setTitle(R.string.confirm_to_delete) //
                .setNegativeButton(R.string.cancel, (dialogInterface, i) -> dialogInterface.cancel()) //
                .setPositiveButton(R.string.delete, (dialogInterface, i) -> deleteMedia(currentMedia)) //
                .show();
    }

    @Override
    public void onAdPageLeft() {
    }

    @Override
    public void longClickItem(int position) {
    }

    @Override
    public int getItemCount() {
        return mediaList.size();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the editor, whether saved or cancelled, closes the whole gallery through
        // onBackPressed.
        if (requestCode == 1001) {
            isEditing = false;
            onBackPressed();
        } else if (requestCode == 1002 && resultCode == RESULT_OK) {
            mediaList.remove(currentMedia);
            onStart();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // With the shared list dropped, it must be assigned again before the gallery is opened
        // anew, since onStart reads its size.
        mediaList = null;
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        view = new PreviewView<>(this, this);
        view.addPageChangeListener();
        position = getIntent().getIntExtra("position", 0);
        setupViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // An empty list leaves the view without data and no page selected.
        if (mediaList.size() == 0) {
            return;
        }
        view.setDataList(mediaList);
        // Page 0 is selected here directly. Any other start index is only passed to the view
        // through setCurrentPage, so this method does not call selectPage for it.
        if (position == 0) {
            selectPage(position);
        } else {
            view.setCurrentPage(position);
        }
    }

    private void deleteMedia(AlbumFile media) {
        // From Android 11 the delete goes through a system consent request; the item is removed
        // only later, in onActivityResult with code 1002.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Double-brace initialisation builds a one-element list holding the media's Uri.
            final List<Uri> list = new ArrayList<Uri>() {
                {
                    add(media.getUri());
                }
            };
            PendingIntent pendingIntent = MediaStore.createDeleteRequest(getContentResolver(), list);
            try {
                startIntentSenderForResult(pendingIntent.getIntentSender(), 1002, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                view.toast(getString(R.string.sd_permission_denied));
            }
        } else {
            try {
                // Older versions delete the row directly, matching it by its MediaStore _ID as
                // well as its Uri, then drop it from the list and refresh.
                String selection = MediaStore.Images.Media._ID + " = ?";
                String[] selectionArgs = new String[]{media.getId()};
                getContentResolver().delete(media.getUri(), selection, selectionArgs);
                mediaList.remove(currentMedia);
                onStart();
            } catch (RecoverableSecurityException e) {
                // On Android 10 a scoped-storage refusal carries an action the user can approve.
                // After approval the same delete is retried through this method, and a refusal
                // shows the permission toast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    IntentSender intentSender = e.getUserAction().getActionIntent().getIntentSender();
                    if (intentSender != null) {
                        SenderRequest request = SenderRequestBuilder.build(intentSender, null, 0, 0, 0, null);
                        SenderLauncher launcher = new SenderLauncher(this);
                        launcher.request(request);
                        launcher.onResult(requestResult -> deleteMedia(media));
                        launcher.onFailure(e1 -> view.toast(getString(R.string.sd_permission_denied)));
                    }
                } else {
                    view.toast(getString(R.string.sd_permission_denied));
                }
            } catch (Exception e) {
                // Any other failure shows the same permission-denied toast and leaves the list
                // unchanged.
                view.toast(getString(R.string.sd_permission_denied));
            }
        }
    }
}
