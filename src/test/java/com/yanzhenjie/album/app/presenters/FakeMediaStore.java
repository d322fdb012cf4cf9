/*
 * Serves the album's MediaStore queries from static row lists and records what the preview's
 * delete request asks for, so album and preview tests run without real media. Tests fill images
 * and videos and then call openAlbum. openAlbum registers this provider, starts the album through
 * the library builder, and pumps the main looper until the loading layout is gone. A resolver call
 * appends its URIs to deleteRequested, and systemDeletesRequested later drops those rows. All
 * three lists are static, so their contents outlive a test unless cleared.
 */
package com.yanzhenjie.album.app.presenters;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.jaldetor.silentCamera.ads.GlideImageLoader;
import com.yanzhenjie.album.R;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import gallery.album.core.Action;
import gallery.album.core.AlbumApp;
import gallery.album.core.AlbumConfig;

/** The test's MediaStore: rows {id, bucket, date added} per table; records delete requests. */
public class FakeMediaStore extends ContentProvider {
    /**
     * Each row must hold a Long at index 0, because systemDeletesRequested casts it with (long);
     * an Integer id would throw ClassCastException there.
     */
    static final List<Object[]> images = new ArrayList<>();
    static final List<Object[]> videos = new ArrayList<>();
    /**
     * Grows with every call and is never emptied here, so callers clear it between tests.
     */
    static final List<Uri> deleteRequested = new ArrayList<>();

    /** Registers the store and opens the album as the camera screen does; returns the album. */
    static AlbumActivity openAlbum(boolean purchased, int selectCount, Action onResult) {
        // Must run before the album loads, so that resolver queries to the media authority reach
        // query below.
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AlbumApp.initialize(AlbumConfig.newBuilder(host).setImageLoader(new GlideImageLoader()).build());
        // start() only records the launch on the host; Robolectric does not run it, so the started
        // intent is rebuilt into a real AlbumActivity below.
        AlbumApp.album(host).multipleChoice().purchased(purchased).columnCount(3).selectCount(selectCount)
                .onResult(onResult).start();
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        awaitLoaded(album);
        return album;
    }

    /**
     * Waits up to 300 rounds. Each round advances the main looper clock by 20 ms and then sleeps
     * 10 ms of real time, so work on other threads can post back. That is at most 6 s of looper
     * time and at least 3 s of wall time before the assertion fails.
     */
    static void awaitLoaded(Activity album) {
        View loading = album.findViewById(R.id.layout_loading);
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (loading.getVisibility() == View.GONE) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("album did not load");
    }

    /**
     * The last path segment is the row id that systemDeletesRequested parses back.
     */
    static Uri image(long id) {
        return Uri.parse("content://media/external/images/media/" + id);
    }

    static Uri video(long id) {
        return Uri.parse("content://media/external/video/media/" + id);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // The cursor has exactly the requested columns, so projection must be non-null.
        MatrixCursor cursor = new MatrixCursor(projection);
        // The table is chosen only by a "/video/" path segment, and any other URI gets the image
        // rows. Selection, arguments and sort order are ignored, so rows come back in list order.
        for (Object[] row : uri.getPath().contains("/video/") ? videos : images) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // _ID maps to row[0], DATE_ADDED to row[2], and any other column to the bucket in
                // row[1]. For example, row {1L, "Camera", 300L} under projection {_id,
                // bucket_display_name, date_added} yields {1, "Camera", 300}.
                values[i] = projection[i].equals(MediaStore.MediaColumns._ID) ? row[0]
                        : projection[i].equals(MediaStore.MediaColumns.DATE_ADDED) ? row[2] : row[1];
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    /** MediaStore.createDeleteRequest: keeps the URIs, answers with the consent screen's intent. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // The method and arg are ignored, so any call is treated as a delete request, and every
        // URI in the clip is appended in order.
        ClipData clip = extras.getParcelable("clip_data");
        for (int i = 0; i < clip.getItemCount(); i++) deleteRequested.add(clip.getItemAt(i).getUri());
        Bundle result = new Bundle();
        // The caller launches this PendingIntent; GalleryPresenterTest reads the launch back
        // through getLastIntentSenderRequest.
        result.putParcelable("result", PendingIntent.getActivity(getContext(), 0,
                new Intent("test.DELETE_CONSENT"), PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    /** The system after the user's consent: the requested rows are gone. */
    static void systemDeletesRequested() {
        // Rows are matched by the parsed id in the table chosen the same way as query. Calling
        // this again is harmless because the rows are already gone.
        for (Uri uri : deleteRequested) {
            long id = Long.parseLong(uri.getLastPathSegment());
            (uri.getPath().contains("/video/") ? videos : images).removeIf(row -> (long) row[0] == id);
        }
    }

    /**
     * The remaining provider operations do nothing: no type, no insert, and zero rows deleted or
     * updated.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
