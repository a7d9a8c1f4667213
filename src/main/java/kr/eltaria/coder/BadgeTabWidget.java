/*
 * A TabWidget that paints a numeric badge on the top-right corner of its tabs. Counts live in a
 * map keyed by tab index. The setter and the clearer change the map, then flip the tab's
 * visibility so that tab is redrawn. drawChild then finds the child's index and paints a badge
 * image with the count when the count is positive.
 */
package kr.eltaria.coder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabWidget;

import java.util.HashMap;

public class BadgeTabWidget extends TabWidget {
    /**
     * A missing key means the tab has no badge and reads as count 0.
     */
    HashMap<Integer, Badge> badges = new HashMap<Integer, Badge>();

    public BadgeTabWidget(Context context) {
        super(context);
    }

    public BadgeTabWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final int getBadgeCount(int tabIndex) {
        Badge badge = badges.get(tabIndex);
        return (badge == null) ? 0 : badge.getCount();
    }

    public void setBadgeAtIndex(int count, int tabIndex) {
        Badge badge = badges.get(tabIndex);

        // The entry is created on the first set for a tab and reused by later sets.
        if (badge == null) {
            badge = new Badge();
            badges.put(tabIndex, badge);
        }

        badge.setCount(count);
        // Toggling visibility invalidates the tab so drawChild runs again with the new count;
        // tabIndex must name an existing child or getChildAt returns null.
        getChildAt(tabIndex).setVisibility(View.INVISIBLE);
        getChildAt(tabIndex).setVisibility(View.VISIBLE);
    }

    public final void clearBadgeAtIndex(int tabIndex) {
        Badge badge = badges.get(tabIndex);

        // Clearing a tab with no entry changes nothing and triggers no redraw.
        if (badge != null) {
            badges.remove(tabIndex);
            getChildAt(tabIndex).setVisibility(View.INVISIBLE);
            getChildAt(tabIndex).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean drawn = super.drawChild(canvas, child, drawingTime);

        // A child not found among the first getTabCount() children keeps index 0 and is drawn with
        // tab 0's badge.
        int tabIndex = 0;
        for (int i = 0; i < this.getTabCount(); i++) {
            if (getChildAt(i) == child) {
                tabIndex = i;
                break;
            }
        }

        int count = getBadgeCount(tabIndex);
        // A count of zero or less draws nothing, so setBadgeAtIndex(0, i) hides the badge while
        // keeping the map entry.
        if (count > 0) {
            Bitmap resourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.badge);
            Bitmap notificationBitmap = Bitmap.createScaledBitmap(resourceBitmap, 50, 50, true);

            // Puts the 50-pixel image 5 pixels in from the child's right edge, for example right
            // edge 300 gives x = 300 - 50 - 5 = 245, and 5 pixels below the top.
            int x = child.getRight() - notificationBitmap.getWidth() - 5;
            int y = 5;
            Paint paint = new Paint();

            canvas.drawBitmap(notificationBitmap, x, y, paint);

            Typeface typeface = Typeface.create("Verdana", Typeface.BOLD);
            Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintText.setTypeface(typeface);
            paintText.setTextSize(25);
            paintText.setARGB(255, 255, 255, 255);
            String txtNum = String.valueOf(count);
            Rect bounds = new Rect();
            paintText.getTextBounds(txtNum, 0, txtNum.length(), bounds);

            // The text is centred horizontally on the image. Its baseline is half the image height
            // plus half the text height, minus 2, so text 18 pixels tall gets baseline 25 + 9 - 2
            // = 32.
            canvas.drawText(txtNum,
                    x + (notificationBitmap.getWidth() / 2) - (bounds.width() / 2),
                    (notificationBitmap.getHeight() / 2) + (bounds.height() / 2) - 2, paintText);
        }

        return drawn;
    }

    private final class Badge {
        int count;

        public Badge() {
            count = 0;
        }

        public final void setCount(int count) {
            this.count = count;
        }

        public final int getCount() {
            return this.count;
        }
    }
}
