/*
 * Holds one BadgeTabWidget in a static field so any code can set or clear tab badges. init must
 * run before getInstance, which throws until then, and each later init replaces the stored widget.
 */
package kr.eltaria.coder;

public class BadgeTabManager {
    private static BadgeTabManager instance;
    private BadgeTabWidget widget;

    private BadgeTabManager(BadgeTabWidget widget) {
        this.widget = widget;
    }

    public static void init(BadgeTabWidget widget) {
        instance = new BadgeTabManager(widget);
    }

    public static BadgeTabManager getInstance() {
        if (instance == null) {
            throw new RuntimeException("BadgeTabManager has not been initialized with a BadgeTabWidget!");
        }

        return instance;
    }

    private int getBadgeCount(int tabIndex) {
        return widget.getBadgeCount(tabIndex);
    }

    public final void setBadge(int count, int tabIndex) {
        widget.setBadgeAtIndex(count, tabIndex);
    }

    public final void clearBadge(int tabIndex) {
        widget.clearBadgeAtIndex(tabIndex);
    }
}
