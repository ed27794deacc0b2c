package com.elrerex.camilacabellosongs;

/**
 * Hands the app's styleable arrays to the views that read them by index.
 */
final class AttrResources {

	static final class styleable {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
