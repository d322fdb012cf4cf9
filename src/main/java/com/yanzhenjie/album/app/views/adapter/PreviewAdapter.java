package com.yanzhenjie.album.app.views.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * One full-screen image page per item; the subclass loads the item into the page.
 */
public abstract class PreviewAdapter<T> extends PagerAdapter {

    private final Context context;
    private final List<T> items;
    private View.OnClickListener itemClickListener;
    private View.OnClickListener itemLongClickListener;

    public PreviewAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
    }

    public void setOnItemClickListener(View.OnClickListener listener) {
        this.itemClickListener = listener;
    }

    /** Called on a long press of a page. */
    public void setOnItemLongClickListener(View.OnClickListener listener) {
        this.itemLongClickListener = listener;
    }

    /**
     * Loads the item into the page's image view. Returns true for a page that shows no image of
     * its own (an ad page): its taps are left to what the screen shows over it.
     */
    protected abstract boolean loadPreview(ViewGroup parent, ImageView imageView, T item);

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (!loadPreview(container, imageView, items.get(position))) {
            imageView.setOnClickListener(v -> {
                if (itemClickListener != null) itemClickListener.onClick(v);
            });
            imageView.setOnLongClickListener(v -> {
                if (itemLongClickListener != null) itemLongClickListener.onClick(v);
                return itemLongClickListener != null;
            });
        }
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
