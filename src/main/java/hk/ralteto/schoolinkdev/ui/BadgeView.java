/*
 * Draws a red rounded count label and lays it over a target by rebuilding the view tree: the
 * constructor takes the target out of its parent, puts a FrameLayout in the same child slot with
 * the target's own layout params, and adds the target filling that frame with the badge on top.
 * The badge starts hidden; setText fills it, show and hide switch it, and setBadgePosition and
 * setBadgeMargin rebuild its frame params through applyLayout. The target must already be attached
 * when the badge is built.
 */
package hk.ralteto.schoolinkdev.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small count shown over a target view. The target is moved into a new frame, in its own place
 * and with its own layout, so the badge can lie on top of it.
 */
public class BadgeView extends TextView {

    /**
     * Position codes read by applyLayout; any other value falls back to top-right.
     */
    public static final int POSITION_TOP_LEFT = 1;
    public static final int POSITION_TOP_RIGHT = 2;
    public static final int POSITION_BOTTOM_LEFT = 3;
    public static final int POSITION_BOTTOM_RIGHT = 4;
    public static final int POSITION_CENTER = 5;

    private int badgePosition = POSITION_TOP_RIGHT;
    private int horizontalMargin = 0;
    private int verticalMargin = 0;

    public BadgeView(Context context, View target) {
        super(context);

        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setGravity(Gravity.CENTER);
        // 5dp in pixels, truncated to int, such as 10 px at density 2.0; also used for the corner
        // radius below.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        setPadding(padding, 0, padding, 0);

        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        // The radius is twice the padding, 20 px at density 2.0, which rounds the ends of the
        // short label.
        background.setCornerRadius(padding * 2);
        setBackgroundDrawable(background);

        // Hidden until show is called.
        setVisibility(View.GONE);

        // The target must have a parent ViewGroup; a detached target gives a null parent and this
        // constructor throws.
        ViewGroup parent = (ViewGroup) target.getParent();
        // Index and params are read before removal so the frame takes the target's exact slot,
        // such as staying second in a LinearLayout with the same weight.
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams targetParams = target.getLayoutParams();
        parent.removeView(target);

        FrameLayout container = new FrameLayout(context);
        // The frame gets the target's params so the parent lays it out as it laid out the target;
        // the target then fills the frame.
        parent.addView(container, index, targetParams);
        container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added last, so it draws above the target.
        container.addView(this);
        // Gives the badge its default top-right params.
        applyLayout();
    }

    /**
     * One of the POSITION_ constants.
     */
    public void setBadgePosition(int position) {
        badgePosition = position;
        applyLayout();
    }

    /**
     * Distance in pixels from the sides named by the position; the centre names no side, so a
     * centred badge keeps to the centre of its target.
     */
    public void setBadgeMargin(int horizontal, int vertical) {
        horizontalMargin = horizontal;
        verticalMargin = vertical;
        applyLayout();
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    private void applyLayout() {
        // New params on every call, so margins set for an earlier position never linger.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        switch (badgePosition) {
            case POSITION_TOP_LEFT:
                params.gravity = Gravity.LEFT | Gravity.TOP;
                // Each corner puts the margins on its own sides: bottom-right with (4, 6) gives
                // right margin 4 and bottom margin 6.
                params.setMargins(horizontalMargin, verticalMargin, 0, 0);
                break;
            case POSITION_BOTTOM_LEFT:
                params.gravity = Gravity.LEFT | Gravity.BOTTOM;
                params.setMargins(horizontalMargin, 0, 0, verticalMargin);
                break;
            case POSITION_BOTTOM_RIGHT:
                params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                params.setMargins(0, 0, horizontalMargin, verticalMargin);
                break;
            case POSITION_CENTER:
                // No margins are set, so setBadgeMargin changes nothing for a centred badge.
                params.gravity = Gravity.CENTER;
                break;
            default:
                // Covers POSITION_TOP_RIGHT and any unknown code.
                params.gravity = Gravity.RIGHT | Gravity.TOP;
                params.setMargins(0, verticalMargin, horizontalMargin, 0);
                break;
        }
        setLayoutParams(params);
    }
}
