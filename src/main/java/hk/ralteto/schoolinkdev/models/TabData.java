/*
 * A plain serializable holder for one tab's display values; text and image are fixed by the
 * constructor, and only the badge count can change later.
 */
package hk.ralteto.schoolinkdev.models;

import java.io.Serializable;

/**
 * One tab of the main activity: a string resource, a drawable resource and the badge count.
 */
public class TabData implements Serializable {
    private int text;
    private int image;
    private int badgeCount;

    public TabData(int text, int image, int badgeCount) {
        this.text = text;
        this.image = image;
        this.badgeCount = badgeCount;
    }

    public int getText() {
        return text;
    }

    public int getImage() {
        return image;
    }

    public int getBadgeCount() {
        return badgeCount;
    }

    /**
     * There is no bounds check, so zero or negative counts are stored as given.
     */
    public void setBadgeCount(int badgeCount) {
        this.badgeCount = badgeCount;
    }
}
