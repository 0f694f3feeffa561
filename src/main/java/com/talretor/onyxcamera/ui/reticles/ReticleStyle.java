/*
 * Draws a green square outline centred in the view, and maps the same share onto pictures, so the
 * crop matches what was framed. Until setReticleScale runs, the drawn side is 0, while getArea
 * already uses the base share.
 */
package com.talretor.onyxcamera.ui.reticles;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * A square reticle outline, drawn in the middle of the view over the camera. Its side is a share of
 * the screen's shorter side times the reticle scale, and it covers the same share of a picture.
 */
public class ReticleStyle extends View implements Reticle {

	/** The reticle's side at scale 1, as a share of the shorter side. */
	private static final float BASE_SHARE = 0.5f;

	private final Paint mPaint = new Paint();
	/**
	 * Shared by drawing and cropping; setReticleScale caps it at 1, so the square never exceeds
	 * the shorter side.
	 */
	private float mShare = BASE_SHARE;
	private float mSide;

	public ReticleStyle(Context context) {
		super(context);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(6);
		mPaint.setColor(Color.GREEN);
	}

	public void setReticleScale(float scale, Activity activity) {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		// Example: scale 1.5 gives 0.75, and scale 3 is capped at 1.
		mShare = Math.min(1f, BASE_SHARE * scale);
		// Measured on the screen, not the view: share 0.75 on a 1080x1920 display gives 810 px.
		mSide = Math.min(metrics.widthPixels, metrics.heightPixels) * mShare;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Centred in the view's own bounds; if the view is smaller than mSide, left and top go
		// negative.
		float left = (getWidth() - mSide) / 2;
		float top = (getHeight() - mSide) / 2;
		canvas.drawRect(left, top, left + mSide, top + mSide, mPaint);
	}

	@Override
	public Rect getArea(int pictureWidth, int pictureHeight) {
		// Example: 640x480 with share 0.75 gives side 360, left 140, top 60; the max keeps the
		// side at least one pixel.
		int side = Math.max(1, Math.round(Math.min(pictureWidth, pictureHeight) * mShare));
		int left = (pictureWidth - side) / 2;
		int top = (pictureHeight - side) / 2;
		return new Rect(left, top, left + side, top + side);
	}
}
