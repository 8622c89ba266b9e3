package com.ralvitro.ardila;

/**
 * Resource ids the views read under their own names.
 */
public final class ResourceIds {
    public static final class Styleables {
        /**
         * Attributes of AspectRatioImageView: 0 adjust (flags: 1 width, 2 height), 1 heightRatio,
         * 2 referenceViewId, 3 widthRatio.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
