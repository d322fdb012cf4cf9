package gallery.album.core.api.widget;

import android.content.res.ColorStateList;

/**
 * Colours of the album screen.
 */
public class Album {

    private final int accentColor;
    private final ColorStateList itemStyle;

    public Album(int accentColor, ColorStateList itemStyle) {
        this.accentColor = accentColor;
        this.itemStyle = itemStyle;
    }

    /** Tints the loading progress bar. */
    public int getAccentColor() {
        return accentColor;
    }

    /** Tints an item's check box (checked / unchecked). */
    public ColorStateList getItemStyle() {
        return itemStyle;
    }
}
