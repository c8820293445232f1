/*
 * An image view for the floating ball that, while active, paints a red dot over the image near a
 * top corner. setActive and setLeft each store a flag and call invalidate, so the next onDraw
 * repaints the dot or removes it.
 */
package com.torsavo.pass.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

// 悬浮球图标，有新消息时显示红点
public class FloatIconView extends ImageView {

    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean active;
    private boolean left;

    public FloatIconView(Context context) {
        super(context);
        badgePaint.setColor(Color.RED);
    }

    public void setActive(boolean active) {
        this.active = active;
        invalidate();
    }

    // 悬浮球靠右时红点在左侧，否则在右侧
    public void setLeft(boolean left) {
        this.left = left;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (active) {
            // The radius is an eighth of the width and the dot sits one radius in from the top and
            // the chosen side: for a 96 px view it is 12, centred at (12,12) when left is true and
            // at (84,12) otherwise.
            float radius = getWidth() / 8f;
            canvas.drawCircle(left ? radius : getWidth() - radius, radius, radius, badgePaint);
        }
    }
}
