// Stand-in for Toro (plays videos in a list): how much of a player's view shows inside its parent.
package im.ene.toro;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewParent;

public final class ToroUtil {

    /** The visible share of the player's view inside the parent, from 0 to 1. */
    public static float visibleAreaOffset(ToroPlayer player, ViewParent parent) {
        View view = player.getPlayerView();
        if (view == null || !(parent instanceof View) || !view.isShown()
                || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return 0f;
        }
        Rect visible = new Rect();
        Rect parentRect = new Rect();
        if (!view.getGlobalVisibleRect(visible) || !((View) parent).getGlobalVisibleRect(parentRect)
                || !visible.intersect(parentRect)) {
            return 0f;
        }
        return visible.width() * (float) visible.height() / (view.getWidth() * (float) view.getHeight());
    }
}
