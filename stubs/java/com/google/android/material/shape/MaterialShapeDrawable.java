// Stands in for Material Components' MaterialShapeDrawable, which no reachable registry serves.
package com.google.android.material.shape;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/** Fills its bounds with the fill color, clipped to the shape model's corners. */
public class MaterialShapeDrawable extends Drawable {
    public final MaterialShapeDrawableState drawableState = new MaterialShapeDrawableState();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public void setShapeAppearanceModel(ShapeAppearanceModel model) {
        drawableState.shapeAppearanceModel = model;
        invalidateSelf();
    }

    public void setFillColor(ColorStateList color) {
        drawableState.fillColor = color;
        invalidateSelf();
    }

    @Override
    public boolean isStateful() {
        return drawableState.fillColor != null && drawableState.fillColor.isStateful();
    }

    /**
     * Invalidates on every state change and returns isStateful(), while Material Components
     * invalidates and returns true only when a color actually changed.
     */
    @Override
    protected boolean onStateChange(int[] state) {
        invalidateSelf();
        return isStateful();
    }

    @Override
    public void draw(Canvas canvas) {
        // Only the fill is painted, with none of the stroke or shadow that Material Components can
        // also draw.
        ColorStateList fill = drawableState.fillColor;
        if (fill == null) return;
        paint.setColor(fill.getColorForState(getState(), fill.getDefaultColor()));
        paint.setAlpha(paint.getAlpha() * drawableState.alpha / 255);
        RectF bounds = new RectF(getBounds());
        ShapeAppearanceModel m = drawableState.shapeAppearanceModel;
        float[] radii = new float[8];
        RelativeCornerSize[] corners = {m.topLeftCornerSize, m.topRightCornerSize, m.bottomRightCornerSize, m.bottomLeftCornerSize};
        for (int i = 0; i < 4; i++) {
            float size = corners[i] == null ? 0 : corners[i].getCornerSize(bounds);
            radii[2 * i] = size;
            radii[2 * i + 1] = size;
        }
        Path path = new Path();
        path.addRoundRect(bounds, radii, Path.Direction.CW);
        canvas.drawPath(path, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        drawableState.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public static final class MaterialShapeDrawableState {
        public ShapeAppearanceModel shapeAppearanceModel = new ShapeAppearanceModel();
        public ColorStateList fillColor;
        public int alpha = 255;
    }
}
