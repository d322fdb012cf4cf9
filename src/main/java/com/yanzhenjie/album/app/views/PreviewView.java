/*
 * Presents a full-screen ViewPager of Data items, either image path strings or AlbumFile entries,
 * and keeps the toolbar, page counter, video button and ad placeholder in step with the page
 * shown. Buttons map to the PreviewPresenter's playVideo, edit, share and delete; a page tap calls
 * clickItem and toggles both bars, and a long tap calls longClickItem. The presenter reports each
 * shown page through onPageState with its media type, and leaving an ad page for an image or video
 * sends onAdPageLeft once, tracked by the adPending flag.
 */
package com.yanzhenjie.album.app.views;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import gallery.album.core.AlbumApp;
import gallery.album.core.AlbumFile;
import gallery.album.core.R;
import gallery.album.core.mvp.BasePreviewView;
import gallery.album.core.mvp.PreviewPresenter;

import com.yanzhenjie.album.app.views.adapter.PreviewAdapter;

import java.util.List;

/**
 * Full-screen preview pager; some pages show an ad placeholder instead of media.
 */
public class PreviewView<Data> extends BasePreviewView<Data> {

    private Activity activity;

    /**
     * Whether the top and bottom bars are meant to be shown; starts true and flips on each page
     * tap.
     */
    private boolean barsVisible = true;

    /**
     * Set when an ad page is shown, and cleared once onAdPageLeft is sent on the next image or
     * video page.
     */
    private boolean adPending;

    private ViewPager viewPager;

    private final FrameLayout adPlaceholder;

    private LinearLayout videoButton;

    private LinearLayout topLayout;

    private LinearLayout bottomLayout;

    private final ImageView backButton;

    private final TextView pageText;

    private final ImageView editButton;

    private final ImageView shareButton;

    private final ImageView deleteButton;

    public PreviewView(Activity activity, PreviewPresenter presenter) {
        super(activity, presenter);
        this.activity = activity;
        viewPager = activity.findViewById(R.id.view_pager);
        adPlaceholder = activity.findViewById(R.id.ad_placeholder);
        videoButton = activity.findViewById(R.id.btn_video);
        topLayout = activity.findViewById(R.id.layout_top);
        bottomLayout = activity.findViewById(R.id.layout_bottom);
        backButton = activity.findViewById(R.id.btn_back);
        pageText = activity.findViewById(R.id.text_page);
        editButton = activity.findViewById(R.id.btn_edit);
        shareButton = activity.findViewById(R.id.btn_share);
        deleteButton = activity.findViewById(R.id.btn_delete);

        bindButtons();
    }

    private void bindButtons() {
        // The counter starts at page 1 of the presenter's item count, e.g. ( 1 / 12 ); onPageState
        // rewrites it as pages change.
        int size = ((PreviewPresenter) getPresenter()).getItemCount();
        String page = String.format("( %d / %d )", 1, size);
        pageText.setText(page);
        videoButton.setOnClickListener(v -> ((PreviewPresenter) getPresenter()).playVideo());
        backButton.setOnClickListener(v -> activity.finish());
        editButton.setOnClickListener(v -> ((PreviewPresenter) getPresenter()).edit());
        shareButton.setOnClickListener(v -> ((PreviewPresenter) getPresenter()).share());
        deleteButton.setOnClickListener(v -> ((PreviewPresenter) getPresenter()).delete());
    }

    @Override
    public void onDataReady() {
        // No-op
    }

    @Override
    public void setDataList(List<Data> dataList) {
        PreviewAdapter<Data> adapter = new PreviewAdapter<Data>(getContext(), dataList) {
            @Override
            protected boolean loadPreview(ViewGroup parent, ImageView imageView, Data item) {
                // Strings load through the configured loader's loadImage and non-ad AlbumFiles
                // through loadSlideImage; items of any other type load nothing and return false.
                if (item instanceof String) {
                    AlbumApp.getConfig().getImageLoader().loadImage(imageView, (String) item);
                } else if (item instanceof AlbumFile) {
                    AlbumFile albumFile = (AlbumFile) item;
                    // An ad page loads no image and is the only case that returns true.
                    if (albumFile.getMediaType() == AlbumFile.TYPE_AD) {
                        return true;
                    } else {
                        AlbumApp.getConfig().getImageLoader().loadSlideImage(imageView, albumFile);
                    }
                }
                return false;
            }
        };

        adapter.setOnItemClickListener(v -> {
            ((PreviewPresenter) getPresenter()).clickItem(viewPager.getCurrentItem());

            // The compound xor flips barsVisible and tests the new value: starting from true, the
            // first tap sets it false and hides both bars, and the next sets it true and shows
            // them.
            if (barsVisible ^= true) {
                topLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.VISIBLE);
            } else {
                topLayout.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.GONE);
            }
        });
        adapter.setOnItemLongClickListener(v -> ((PreviewPresenter) getPresenter()).longClickItem(viewPager.getCurrentItem()));

        // The offscreen limit is chosen only when no adapter is set yet: more than 3 items keep 3
        // pages on each side, exactly 3 items keep 2, and fewer leave the ViewPager default.
        if (viewPager.getAdapter() == null) {
            if (adapter.getCount() > 3) {
                viewPager.setOffscreenPageLimit(3);
            } else if (adapter.getCount() > 2) {
                viewPager.setOffscreenPageLimit(2);
            }
        }
        viewPager.setAdapter(adapter);
    }

    @Override
    public void addPageChangeListener() {
        // Each call adds another listener, and each one forwards the selected index to selectPage.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                ((PreviewPresenter) PreviewView.this.getPresenter()).selectPage(position);
            }
        });
    }

    @Override
    public void onPageState(int position, int mediaType) {
        int size = ((PreviewPresenter) getPresenter()).getItemCount();
        // Position is zero-based, so page 0 of 5 reads ( 1 / 5 ).
        String page = String.format("( %d / %d )", position + 1, size);
        pageText.setText(page);

        // An ad page shows the ad placeholder, a video the video button.
        switch (mediaType) {
            // An ad page always hides the bottom bar. Images and videos bring it back only if the
            // bars are toggled on. Any other type only updates the counter.
            case AlbumFile.TYPE_AD:
                adPending = true;
                adPlaceholder.setVisibility(View.VISIBLE);
                videoButton.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.GONE);
                break;
            case AlbumFile.TYPE_IMAGE:
                adPlaceholder.setVisibility(View.GONE);
                videoButton.setVisibility(View.GONE);

                if (barsVisible) {
                    bottomLayout.setVisibility(View.VISIBLE);
                }

                if (adPending) {
                    ((PreviewPresenter) getPresenter()).onAdPageLeft();
                    adPending = false;
                }
                break;
            case AlbumFile.TYPE_VIDEO:
                adPlaceholder.setVisibility(View.GONE);
                videoButton.setVisibility(View.VISIBLE);

                if (barsVisible) {
                    bottomLayout.setVisibility(View.VISIBLE);
                }

                if (adPending) {
                    ((PreviewPresenter) getPresenter()).onAdPageLeft();
                    adPending = false;
                }
                break;
        }
    }

    @Override
    public void setCurrentPage(int position) {
        // Jumps to the given zero-based page; the counter text changes through onPageState, not
        // here.
        viewPager.setCurrentItem(position);
    }
}
