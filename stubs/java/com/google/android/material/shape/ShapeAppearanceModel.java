// Stands in for Material Components' ShapeAppearanceModel, which no reachable registry serves.
package com.google.android.material.shape;

/** The four corners of a shape; a null corner is square. */
public final class ShapeAppearanceModel {
    public final RelativeCornerSize topLeftCornerSize;
    public final RelativeCornerSize topRightCornerSize;
    public final RelativeCornerSize bottomRightCornerSize;
    public final RelativeCornerSize bottomLeftCornerSize;

    /**
     * Material Components gives default corners a zero size; here they stay null, which
     * MaterialShapeDrawable draws as square.
     */
    public ShapeAppearanceModel() {
        this(new Builder());
    }

    public ShapeAppearanceModel(Builder builder) {
        topLeftCornerSize = builder.topLeftCornerSize;
        topRightCornerSize = builder.topRightCornerSize;
        bottomRightCornerSize = builder.bottomRightCornerSize;
        bottomLeftCornerSize = builder.bottomLeftCornerSize;
    }

    public static final class Builder {
        public RelativeCornerSize topLeftCornerSize;
        public RelativeCornerSize topRightCornerSize;
        public RelativeCornerSize bottomRightCornerSize;
        public RelativeCornerSize bottomLeftCornerSize;

        public Builder() {
        }

        public Builder(ShapeAppearanceModel other) {
            topLeftCornerSize = other.topLeftCornerSize;
            topRightCornerSize = other.topRightCornerSize;
            bottomRightCornerSize = other.bottomRightCornerSize;
            bottomLeftCornerSize = other.bottomLeftCornerSize;
        }
    }
}
