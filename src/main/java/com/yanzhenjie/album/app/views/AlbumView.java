/*
 * Drives the album screen: it looks up the toolbar, menu, grid and loading widgets from the host
 * activity, turns button and menu taps into AlbumPresenter calls, and shows a banner ad once the
 * view is ready. bindAlbum must run before the grid is used, because it creates the layout manager
 * and adapter that savePosition, onConfigurationChanged and showData rely on. Scroll position
 * passes between instances through a static field: savePosition writes the first visible cell, and
 * the next showData scrolls there and clears it.
 */
package com.yanzhenjie.album.app.views;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gallery.album.core.AlbumInfo;
import gallery.album.core.R;
import gallery.album.core.api.widget.Album;
import gallery.album.core.mvp.AlbumPresenter;
import gallery.album.core.mvp.BaseAlbumView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.yanzhenjie.album.app.views.adapter.AlbumAdapter;
import com.yanzhenjie.album.widget.ColorProgressBar;
import com.yanzhenjie.album.widget.decoration.SpaceItemDecoration;

/**
 * Album grid view that also shows a banner ad.
 */
public class AlbumView extends BaseAlbumView {

    /**
     * Shared by every AlbumView instance, so a position saved by one is restored by whichever
     * instance next calls showData; 0 means the top of the grid.
     */
    private static int savedPosition = 0;

    private Activity activity;

    private ImageView backButton, menuButton;

    private PopupMenu popupMenu;

    private Button switchDirButton;

    private RecyclerView recyclerView;

    private LinearLayout loadingLayout;

    private ColorProgressBar progressBar;

    private AlbumAdapter adapter;

    private GridLayoutManager layoutManager;

    private AdView adView;

    /**
     * Width in dp is the screen's pixel width divided by density and truncated, e.g. 1080 px at
     * density 2.75 gives 392 dp; the SDK then picks an anchored adaptive banner height for that
     * width in the current orientation.
     */
    private AdSize createAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;
        int adWidth = (int) (adWidthPixels / density);

        // Ad size for the computed width in dp.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getContext(), adWidth);
    }

    /**
     * Builds a new AdView from the banner unit id resource, attaches it to the album_ad_layout
     * container, sizes it from createAdSize and starts a default request; each call adds another
     * AdView to that container.
     */
    private void loadAd() {
        String bannerId = activity.getString(R.string.ad_banner_id);
        adView = new AdView(getContext());
        adView.setAdUnitId(bannerId);

        LinearLayout adLayout = activity.findViewById(R.id.album_ad_layout);
        adLayout.addView(adView);

        adView.setAdSize(createAdSize());

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Widgets are looked up in the activity's already inflated layout, so the activity's content
     * view must be set before construction; listeners are bound last, once every widget field is
     * filled.
     */
    public AlbumView(Activity activity, AlbumPresenter albumPresenter) {
        super(activity, albumPresenter);
        this.activity = activity;

        backButton = activity.findViewById(R.id.btn_back);
        switchDirButton = activity.findViewById(R.id.btn_switch_dir);
        menuButton = activity.findViewById(R.id.btn_menu);
        popupMenu = new PopupMenu(activity, menuButton);
        getMenuInflater().inflate(R.menu.album_menu_album, popupMenu.getMenu());
        recyclerView = activity.findViewById(R.id.recycler_view);
        loadingLayout = activity.findViewById(R.id.layout_loading);
        progressBar = activity.findViewById(R.id.progress_bar);

        this.bindListeners();
    }

    @Override
    public void onViewReady() {
        loadAd();
    }

    @Override
    protected void savePosition() {
        // layoutManager is created in bindAlbum, so this needs bindAlbum to have run first.
        savedPosition = layoutManager.findFirstVisibleItemPosition();
        super.savePosition();
    }

    @Override
    public void onSelectionChanged(int selected) {
        // No-op
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        // No-op
    }

    @Override
    public void showLoading(boolean isShow) {
        loadingLayout.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    // Portrait lays the grid out vertically, landscape horizontally.
    private int getOrientation(Configuration newConfig) {
        // Any orientation other than portrait or landscape, such as undefined, throws an
        // AssertionError.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                return GridLayoutManager.VERTICAL;
            case Configuration.ORIENTATION_LANDSCAPE:
                return GridLayoutManager.HORIZONTAL;
            default:
                throw new AssertionError("This should not be the case.");
        }
    }

    @Override
    public void bindAlbum(Album album, int columnCount, int choiceMode) {
        progressBar.setColorFilter(album.getAccentColor());

        Configuration configuration = activity.getResources().getConfiguration();
        // columnCount is used as the span count. In landscape the grid scrolls horizontally, so the
        // spans become rows.
        layoutManager = new GridLayoutManager(getContext(), columnCount, getOrientation(configuration), false);
        recyclerView.setLayoutManager(layoutManager);
        // Spacing is the pixel size of the album_dp_4 dimension, and each bindAlbum call adds one
        // more decoration to the same RecyclerView.
        int space = getResources().getDimensionPixelSize(R.dimen.album_dp_4);
        recyclerView.addItemDecoration(new SpaceItemDecoration(0, space, space));
        adapter = new AlbumAdapter(getContext(), choiceMode, album.getItemStyle());
        // Cell taps go to the presenter's clickItem and check-button taps to checkItem, both with
        // the adapter position.
        adapter.setOnItemClickListener((v, position) -> {
            ((AlbumPresenter) getPresenter()).clickItem(position);
        });
        adapter.setOnButtonClickListener((button, position) -> {
            ((AlbumPresenter) getPresenter()).checkItem(button, position);
        });
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The first visible cell is captured before the orientation switch and scrolled back to
        // after the adapter is set again, so the user stays on the same item when rows and columns
        // swap.
        int position = layoutManager.findFirstVisibleItemPosition();
        layoutManager.setOrientation(getOrientation(newConfig));
        recyclerView.setAdapter(adapter);
        layoutManager.scrollToPosition(position);
    }

    @Override
    public void showData(AlbumInfo albumInfo) {
        switchDirButton.setText(albumInfo.getName());
        // The adapter's items are replaced as a whole and fully redrawn, and the directory name
        // becomes the folder switch button's label.
        adapter.setItems(albumInfo.getItems());
        adapter.notifyDataSetChanged();
        // Restore the saved scroll position, then reset it
        recyclerView.scrollToPosition(savedPosition);
        savedPosition = 0;
    }

    private void bindListeners() {
        backButton.setOnClickListener(v -> activity.finish());
        menuButton.setOnClickListener(v -> popupMenu.show());
        popupMenu.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                // Only share and delete are handled; any other item id does nothing, and returning
                // true marks the click as consumed in every case.
                if (itemId == R.id.menu_share) {
                    ((AlbumPresenter) getPresenter()).shareSelected();
                } else if (itemId == R.id.menu_delete) {
                    ((AlbumPresenter) getPresenter()).deleteSelected();
                }
                return true;
            }
        });

        switchDirButton.setOnClickListener(v -> ((AlbumPresenter) getPresenter()).switchFolder());
    }

}
