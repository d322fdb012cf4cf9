/*
 * Shows the device's photos and videos grouped by folder and lets the user open, check, share and
 * delete them or switch folders. onCreate reads the choice mode, column count and selection limit
 * from the intent, binds the view, then calls loadMedia, which queries MediaStore on a worker
 * thread through readFolders and readTable and publishes the result on the UI thread. The view
 * reports taps back through the presenter methods, and a return from preview or from a confirmed
 * delete reloads everything. folders, folderIndex and selected are the shared state; selected
 * holds objects from the current folders list and is rebuilt by URI after every reload.
 */
package com.yanzhenjie.album.app.presenters;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.yanzhenjie.album.R;
import com.yanzhenjie.album.app.views.AlbumView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import gallery.album.core.Action;
import gallery.album.core.AlbumApp;
import gallery.album.core.AlbumFile;
import gallery.album.core.AlbumInfo;
import gallery.album.core.api.widget.Album;
import gallery.album.core.mvp.AlbumPresenter;
import gallery.album.core.mvp.BaseAlbumView;
import lib.album.core.base.BaseActivity;

/**
 * The album screen: the device's photos and videos by folder (the first folder holds all of
 * them), opened through {@link AlbumApp#album}. Its onResult action runs when it closes.
 */
public class AlbumActivity extends BaseActivity implements AlbumPresenter {

    /** The onResult action of the album being shown; run once when it finishes. */
    public static Action sResult;

    /**
     * Request codes that let onActivityResult tell a return from the preview screen apart from the
     * outcome of the system delete request.
     */
    private static final int REQUEST_PREVIEW = 1;
    private static final int REQUEST_DELETE = 2;

    private BaseAlbumView view;
    private List<AlbumInfo> folders = new ArrayList<>();
    /**
     * Index into folders of the folder on screen; it is kept across reloads and reset to 0 when a
     * reload yields fewer folders.
     */
    private int folderIndex;
    /**
     * Checked files in the order they were checked, used by share and delete; after each reload
     * they are swapped for the matching new objects.
     */
    private final ArrayList<AlbumFile> selected = new ArrayList<>();
    /**
     * Most files that may be checked at once; with no extra it is Integer.MAX_VALUE, which in
     * effect means no limit.
     */
    private int selectCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_activity_album);
        Intent intent = getIntent();
        int choiceMode = intent.getIntExtra(AlbumApp.KEY_CHOICE_MODE, AlbumApp.MODE_MULTIPLE);
        int columnCount = intent.getIntExtra(AlbumApp.KEY_COLUMN_COUNT, 2);
        selectCount = intent.getIntExtra(AlbumApp.KEY_SELECT_COUNT, Integer.MAX_VALUE);

        int accent = ContextCompat.getColor(this, R.color.album_accent);
        // ColorStateList takes the first entry whose states match, so the empty state set must
        // come last; a checked box gets the accent colour and every other box gets the off colour.
        ColorStateList itemStyle = new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{accent, ContextCompat.getColor(this, R.color.album_check_off)});
        view = new AlbumView(this, this);
        view.bindAlbum(new Album(accent, itemStyle), columnCount, choiceMode);
        // 구매했으면 배너를 띄우지 않음.
        if (!intent.getBooleanExtra(AlbumApp.KEY_PURCHASED, false)) {
            view.onViewReady();
        }
        loadMedia();
    }

    /** Reads MediaStore off the main thread, then shows the folder that was shown before. */
    private void loadMedia() {
        view.showLoading(true);
        view.onLoadingChanged(true);
        ContentResolver resolver = getContentResolver();
        String allName = getString(R.string.album_all_media);
        // The resolver and the all-media name are fetched on the UI thread before the worker
        // starts, so the worker only runs queries.
        new Thread(() -> {
            List<AlbumInfo> result = readFolders(resolver, allName);
            runOnUiThread(() -> {
                // A load that finishes after the activity is destroyed is dropped, so it never
                // touches a dead view.
                if (isDestroyed()) return;
                folders = result;
                // For example, if folder 5 was shown and a delete emptied that bucket so only 5
                // folders remain, the screen falls back to folder 0. readFolders always puts the
                // all folder first, so index 0 exists even when there are no files.
                if (folderIndex >= folders.size()) folderIndex = 0;
                // Files still present stay checked.
                Set<Uri> kept = new HashSet<>();
                // Matching is by URI because a reload builds new AlbumFile objects. Only folder 0
                // is searched since it holds every file, and files that have gone drop out of the
                // selection.
                for (AlbumFile f : selected) kept.add(f.getUri());
                selected.clear();
                for (AlbumFile f : folders.get(0).getItems()) {
                    if (kept.contains(f.getUri())) {
                        f.setChecked(true);
                        selected.add(f);
                    }
                }
                view.showLoading(false);
                view.onLoadingChanged(false);
                view.onSelectionChanged(selected.size());
                view.showData(folders.get(folderIndex));
            });
        }).start();
    }

    /** All images and videos, newest first: the "all" folder, then one folder per bucket. */
    private static List<AlbumInfo> readFolders(ContentResolver resolver, String allName) {
        List<AlbumFile> files = new ArrayList<>();
        readTable(resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, AlbumFile.TYPE_IMAGE, files);
        readTable(resolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, AlbumFile.TYPE_VIDEO, files);
        // Sorts descending by date added, comparing b to a: dates 100 and 200 give 200 first, with
        // images and videos mixed.
        Collections.sort(files, (a, b) -> Long.compare(b.getAddDate(), a.getAddDate()));

        AlbumInfo all = new AlbumInfo(allName);
        // Insertion order is kept, and since files are already sorted, each bucket sits where its
        // newest file falls. Files with a null bucket name share one folder keyed by an empty
        // string.
        Map<String, AlbumInfo> buckets = new LinkedHashMap<>();
        for (AlbumFile file : files) {
            // Each file object goes into both the all folder and its bucket, so checking it in
            // either folder marks the same object.
            all.getItems().add(file);
            String bucket = file.getBucketName() == null ? "" : file.getBucketName();
            AlbumInfo folder = buckets.get(bucket);
            if (folder == null) {
                folder = new AlbumInfo(bucket);
                buckets.put(bucket, folder);
            }
            folder.getItems().add(file);
        }
        List<AlbumInfo> result = new ArrayList<>();
        result.add(all);
        result.addAll(buckets.values());
        return result;
    }

    private static void readTable(ContentResolver resolver, Uri table, int mediaType, List<AlbumFile> out) {
        // The order of this projection fixes the column indexes 0, 1 and 2 read below.
        String[] projection = {MediaStore.MediaColumns._ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.MediaColumns.DATE_ADDED};
        // try-with-resources closes the cursor; a null cursor adds nothing to the list.
        try (Cursor cursor = resolver.query(table, projection, null, null, null)) {
            if (cursor == null) return;
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                // The URI is built from the table plus the row id, so an image and a video with
                // the same id still get different URIs.
                out.add(new AlbumFile(ContentUris.withAppendedId(table, id), mediaType, String.valueOf(id),
                        cursor.getString(1), cursor.getLong(2)));
            }
        }
    }

    @Override
    public void clickItem(int position) {
        // The preview screen reads a copy of the current folder from a static field, and position
        // indexes into that copy.
        GalleryPresenter.mediaList = new ArrayList<>(folders.get(folderIndex).getItems());
        view.leave();
        Intent intent = new Intent(this, GalleryPresenter.class);
        intent.putExtra("position", position);
        startActivityForResult(intent, REQUEST_PREVIEW);
    }

    @Override
    public void checkItem(CompoundButton button, int position) {
        AlbumFile file = folders.get(folderIndex).getItems().get(position);
        if (button.isChecked()) {
            // With selectCount 3 and three files already checked, a fourth tap unchecks the box
            // again and shows the limit toast.
            if (selected.size() >= selectCount) {
                button.setChecked(false);
                Toast.makeText(this, getString(R.string.album_check_limit, selectCount), Toast.LENGTH_LONG).show();
                return;
            }
            file.setChecked(true);
            selected.add(file);
        } else {
            file.setChecked(false);
            // Removal uses the same object that was added, because every folder shares the file
            // objects built by readFolders.
            selected.remove(file);
        }
        view.onSelectionChanged(selected.size());
    }

    @Override
    public void shareSelected() {
        if (selected.isEmpty()) {
            Toast.makeText(this, R.string.album_nothing_selected, Toast.LENGTH_LONG).show();
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        Set<Integer> types = new HashSet<>();
        for (AlbumFile file : selected) {
            uris.add(file.getUri());
            types.add(file.getMediaType());
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType(types.size() > 1 ? "*/*" : types.contains(AlbumFile.TYPE_IMAGE) ? "image/*" : "video/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // Lets the app the user picks read the content URIs.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.album_share)));
    }

    @Override
    public void deleteSelected() {
        if (selected.isEmpty()) {
            Toast.makeText(this, R.string.album_nothing_selected, Toast.LENGTH_LONG).show();
            return;
        }
        List<Uri> uris = new ArrayList<>();
        for (AlbumFile file : selected) uris.add(file.getUri());
        // From Android 11 the system asks the user and deletes; the outcome comes as REQUEST_DELETE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            PendingIntent pendingIntent = MediaStore.createDeleteRequest(getContentResolver(), uris);
            try {
                startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_DELETE, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                Toast.makeText(this, R.string.sd_permission_denied, Toast.LENGTH_LONG).show();
            }
            return;
        }
        // Before Android 11 the app deletes the rows itself once the user confirms the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.confirm_to_delete)
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel())
                .setPositiveButton(R.string.delete, (dialog, which) -> {
                    try {
                        // A SecurityException stops the loop, so the URIs after the failing one
                        // are left in place; the selection is still cleared and the list reloaded
                        // either way.
                        for (Uri uri : uris) getContentResolver().delete(uri, null, null);
                    } catch (SecurityException e) {
                        Toast.makeText(this, R.string.sd_permission_denied, Toast.LENGTH_LONG).show();
                    }
                    selected.clear();
                    loadMedia();
                })
                .show();
    }

    @Override
    public void switchFolder() {
        // Each entry shows the folder name and its file count, for example "Camera (12)".
        String[] names = new String[folders.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = folders.get(i).getName() + " (" + folders.get(i).getItems().size() + ")";
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.album_choose_folder)
                .setSingleChoiceItems(names, folderIndex, (dialog, which) -> {
                    dialog.dismiss();
                    // Switching folders changes only what is shown; the checked files stay
                    // selected.
                    folderIndex = which;
                    view.showData(folders.get(which));
                })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A return from preview always reloads whatever the result code. A delete reloads only
        // when the user agreed, so a cancelled delete keeps the selection.
        if (requestCode == REQUEST_PREVIEW || (requestCode == REQUEST_DELETE && resultCode == RESULT_OK)) {
            // The preview may have deleted or added files; the grid comes back where it was.
            if (requestCode == REQUEST_DELETE) selected.clear();
            loadMedia();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        view.onConfigurationChanged(newConfig);
    }

    @Override
    public void finish() {
        super.finish();
        // sResult is cleared before the action runs, so it fires at most once, and an album the
        // action opens can set its own sResult without having it wiped here.
        Action result = sResult;
        sResult = null;
        if (result != null) result.onAction();
    }
}
