package com.mivorio.dev654108.app649972;

/**
 * Attribute sets the app's custom views read from XML.
 */
final class AppStyles {

    static final class StyleableAttrs {
        /** Index 0 aspectFlags, 1 aspectParentId, 2 aspectWidthRatio, 3 aspectHeightRatio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
