/*
 * Binds a list of AlbumFile items to a grid of thumbnails, each with a video mark and a check box
 * that is visible only in multiple-choice mode. Click listeners are attached once per holder in
 * onCreateViewHolder and look up the holder's position at the moment of the click, so reused
 * holders report the right item. The check state shown comes from AlbumFile.isChecked, which the
 * listeners' receiver is expected to keep in step with its own selection.
 */
package com.yanzhenjie.album.app.views.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.widget.CompoundButtonCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.yanzhenjie.album.R;

import java.util.List;

import gallery.album.core.AlbumApp;
import gallery.album.core.AlbumFile;

/**
 * The album grid: a thumbnail per file, a video mark, and a check box in multiple-choice mode.
 */
public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnButtonClickListener {
        void onButtonClick(CompoundButton button, int position);
    }

    private final LayoutInflater inflater;
    private final int choiceMode;
    private final ColorStateList selector;
    private List<AlbumFile> items;
    private OnItemClickListener itemClickListener;
    private OnButtonClickListener buttonClickListener;

    public AlbumAdapter(Context context, int choiceMode, ColorStateList selector) {
        this.inflater = LayoutInflater.from(context);
        this.choiceMode = choiceMode;
        this.selector = selector;
    }

    public void setItems(List<AlbumFile> items) {
        // Only the reference is stored and no notify is issued here, so the grid redraws only when
        // a notify method is called.
        this.items = items;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        this.buttonClickListener = listener;
    }

    @Override
    public int getItemCount() {
        // Before setItems is called the grid has no rows instead of failing on a null list.
        return items == null ? 0 : items.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.album_item_content_image, parent, false));
        CompoundButtonCompat.setButtonTintList(holder.checkBox, selector);
        // The choice mode is fixed at construction, so the check box visibility is set once per
        // holder.
        holder.checkBox.setVisibility(choiceMode == AlbumApp.MODE_MULTIPLE ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(v -> {
            // The position is read when the click happens rather than at bind time; NO_POSITION,
            // given while a layout is pending or after removal, is ignored.
            int position = holder.getBindingAdapterPosition();
            if (itemClickListener != null && position != RecyclerView.NO_POSITION) {
                itemClickListener.onItemClick(v, position);
            }
        });
        // A click listener is used rather than a checked-change listener, so setChecked during
        // binding fires no callback. CompoundButton toggles before calling click listeners, so the
        // receiver sees the new checked state.
        holder.checkBox.setOnClickListener(v -> {
            int position = holder.getBindingAdapterPosition();
            if (buttonClickListener != null && position != RecyclerView.NO_POSITION) {
                buttonClickListener.onButtonClick(holder.checkBox, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        AlbumFile albumFile = items.get(position);
        AlbumApp.getConfig().getImageLoader().loadSlideImage(holder.imageView, albumFile);
        // Holders are reused, so every bind rewrites the checked state and the video mark.
        holder.checkBox.setChecked(albumFile.isChecked());
        holder.videoMark.setVisibility(albumFile.getMediaType() == AlbumFile.TYPE_VIDEO ? View.VISIBLE : View.GONE);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;
        final CheckBox checkBox;
        final View videoMark;

        ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.iv_album_content_image);
            checkBox = itemView.findViewById(R.id.check_box);
            videoMark = itemView.findViewById(R.id.tv_video_mark);
        }
    }
}
