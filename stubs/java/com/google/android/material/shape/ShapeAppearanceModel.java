// Stands in for Material Components' ShapeAppearanceModel, which no reachable registry serves.
package com.google.android.material.shape;

/** The four corners of a shape; a null corner is square. */
public final class ShapeAppearanceModel {
    public final RelativeCornerSize topLeftCorner;
    public final RelativeCornerSize topRightCorner;
    public final RelativeCornerSize bottomRightCorner;
    public final RelativeCornerSize bottomLeftCorner;

    public ShapeAppearanceModel() {
        this(new Builder());
    }

    public ShapeAppearanceModel(Builder builder) {
        topLeftCorner = builder.topLeftCorner;
        topRightCorner = builder.topRightCorner;
        bottomRightCorner = builder.bottomRightCorner;
        bottomLeftCorner = builder.bottomLeftCorner;
    }

    public static final class Builder {
        public RelativeCornerSize topLeftCorner;
        public RelativeCornerSize topRightCorner;
        public RelativeCornerSize bottomRightCorner;
        public RelativeCornerSize bottomLeftCorner;

        public Builder() {
        }

        public Builder(ShapeAppearanceModel other) {
            topLeftCorner = other.topLeftCorner;
            topRightCorner = other.topRightCorner;
            bottomRightCorner = other.bottomRightCorner;
            bottomLeftCorner = other.bottomLeftCorner;
        }
    }
}
