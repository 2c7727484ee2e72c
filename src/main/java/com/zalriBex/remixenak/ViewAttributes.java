package com.zalriBex.remixenak;

/**
 * Attribute sets that the project's own views read from their XML attributes.
 */
final class ViewAttributes {
    private ViewAttributes() {
    }

    static final class Styleable {
        private Styleable() {
        }

        /** Attributes of {@link AspectRatioImageView}: fit flags, height ratio, parent ID, width ratio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
