package com.soldeno.sabyan.gambus;

/**
 * The app's resources that its views read by name.
 */
public final class LibraryResources {
    public static final class Styleable {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
