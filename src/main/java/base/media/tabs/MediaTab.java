package base.media.tabs;

import java.util.List;

/**
 * One tab of the media list. The id is the file type the camera is asked for: 0 normal video,
 * 1 locked (event) video, 3 photo.
 */
public class MediaTab {

    public String title;
    public int id;
    public List<MediaSource> sources;

    public static MediaTab create(String title, int id, List<MediaSource> sources) {
        MediaTab tab = new MediaTab();
        tab.title = title;
        tab.id = id;
        tab.sources = sources;
        return tab;
    }
}
