// Stands in for Material Components' ShapeAppearanceModel (com.google.android.material.shape).
package shape;

/** The four corners of a shape; a null corner is square. */
public final class ShapeModel {
    public final RelativeCorner topLeftCorner;
    public final RelativeCorner topRightCorner;
    public final RelativeCorner bottomRightCorner;
    public final RelativeCorner bottomLeftCorner;

    public ShapeModel() {
        this(new Builder());
    }

    public ShapeModel(Builder builder) {
        topLeftCorner = builder.topLeftCorner;
        topRightCorner = builder.topRightCorner;
        bottomRightCorner = builder.bottomRightCorner;
        bottomLeftCorner = builder.bottomLeftCorner;
    }

    public static final class Builder {
        public RelativeCorner topLeftCorner;
        public RelativeCorner topRightCorner;
        public RelativeCorner bottomRightCorner;
        public RelativeCorner bottomLeftCorner;

        public Builder() {
        }

        public Builder(ShapeModel other) {
            topLeftCorner = other.topLeftCorner;
            topRightCorner = other.topRightCorner;
            bottomRightCorner = other.bottomRightCorner;
            bottomLeftCorner = other.bottomLeftCorner;
        }
    }
}
