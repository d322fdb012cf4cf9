/*
 * Resolves a fixed palette of eight colour resources to colour ints once, in the constructor, and
 * binds one row_color_picker item per colour in that order. The click handler captures the
 * resolved int, so the listener receives a colour value rather than a resource id. The listener
 * field is read only when an item is tapped, so it can be set or replaced after items are bound,
 * and while it is null taps do nothing.
 */
package com.yanzhenjie.album.app.views.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import gallery.album.core.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of colour swatches; a click reports the swatch's colour to the listener.
 */
public class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.ViewHolder> {

    /**
     * Resolved colour ints in swatch order; a position indexes this list directly, so its size is
     * the item count.
     */
    private final List<Integer> colorPickerColors;

    private OnColorPickListener onColorPickListener;

    public interface OnColorPickListener {
        void onColorPicked(int colorCode);
    }

    public ColorAdapter(Context context) {
        this.colorPickerColors = getDefaultColors(context);
    }

    public void setOnColorPickListener(OnColorPickListener onColorPickListener) {
        this.onColorPickListener = onColorPickListener;
    }

    /**
     * Static so other code can get the same palette without an adapter; each call resolves the ids
     * again against the given context's resources and theme.
     */
    public static List<Integer> getDefaultColors(Context context) {
        int[] ids = {R.color.editor_swatch_white, R.color.editor_swatch_black, R.color.editor_swatch_red, R.color.editor_swatch_orange,
                R.color.editor_swatch_yellow, R.color.editor_swatch_green, R.color.editor_swatch_blue, R.color.editor_swatch_violet};
        List<Integer> colors = new ArrayList<>();
        for (int id : ids) {
            colors.add(ContextCompat.getColor(context, id));
        }
        return colors;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_color_picker, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        int color = colorPickerColors.get(position);
        holder.colorView.setBackgroundColor(color);
        // The lambda keeps the colour read at bind time, but it looks up the listener only at
        // click time.
        holder.itemView.setOnClickListener(v -> {
            if (onColorPickListener != null) {
                onColorPickListener.onColorPicked(color);
            }
        });
    }

    @Override
    public int getItemCount() {
        return colorPickerColors.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final View colorView;

        ViewHolder(View itemView) {
            super(itemView);
            colorView = itemView.findViewById(R.id.color_picker_view);
        }
    }
}
