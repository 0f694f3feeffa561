package com.talretor.onyxcamera.ui.reticles;

import android.graphics.Rect;

/**
 * What a CameraLayoutController knows of the reticle: the area of a picture that it covers.
 */
public interface Reticle {

	/**
	 * @return the reticle's area on a picture of the given size, which the processed bitmap is cut to
	 */
	Rect getArea(int pictureWidth, int pictureHeight);
}
