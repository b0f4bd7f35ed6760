package core.media.app.module.medialist.menu;

/**
 * One entry of a player's more menu.
 */
public class MoreMenuItem {

    public final int id;
    public final String label;

    public MoreMenuItem(int id, String label) {
        this.id = id;
        this.label = label;
    }
}
