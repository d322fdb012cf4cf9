package gallery.album.core;

import java.util.ArrayList;

/**
 * A folder of the album and its files.
 */
public class AlbumInfo {

    private final String name;
    private final ArrayList<AlbumFile> items = new ArrayList<>();

    public AlbumInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ArrayList<AlbumFile> getItems() {
        return items;
    }
}
