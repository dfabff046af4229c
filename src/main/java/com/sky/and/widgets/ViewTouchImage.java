/*
 * Shows an image that starts fitted to the view and can be pinched and dragged. Two matrices
 * combine into the drawn one: baseMatrix fits the drawable centred in the view, and userMatrix
 * holds zoom and pan, applied on top in view coordinates. A new image or size change resets both.
 * Each gesture step changes userMatrix, calls fitBounds to keep the image placed, then applyMatrix
 * to show it.
 */
package com.sky.and.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 손가락으로 확대(두 손가락)/이동(한 손가락) 하는 ImageView.
 * 이미지는 화면에 맞춰(가운데) 시작하고, 1배 ~ MAX_SCALE 배까지 키울 수 있다.
 * canGoLeft()/canGoRight() : 이미지가 그 쪽으로 더 움직일 수 있는지 (ViewPager 가 넘기기 전에 묻는다)
 */
public class ViewTouchImage extends ImageView implements ScaleGestureDetector.OnScaleGestureListener {

	private static final float MAX_SCALE = 4f;

	private Matrix baseMatrix = new Matrix();		// 화면 맞춤
	private Matrix userMatrix = new Matrix();		// 확대/이동
	private Matrix drawMatrix = new Matrix();
	/**
	 * Total zoom relative to the fit. onScale keeps it between 1 and MAX_SCALE, and panning
	 * happens only above 1.
	 */
	private float userScale = 1f;

	private ScaleGestureDetector scaleDetector = null;
	private float lastX = 0, lastY = 0;
	private int activePointer = -1;

	public ViewTouchImage(Context context) {
		super(context);
		init(context);
	}

	public ViewTouchImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ViewTouchImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, this);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		resetMatrix();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		resetMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetMatrix();
	}

	private void resetMatrix() {
		if (userMatrix == null)		// super 생성자에서 불린 경우
			return;
		userMatrix.reset();
		userScale = 1f;
		baseMatrix.reset();
		Drawable d = getDrawable();
		int vw = getWidth(), vh = getHeight();
		if (d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			RectF dst = new RectF(0, 0, vw, vh);
			baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
		}
		applyMatrix();
	}

	private void applyMatrix() {
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(userMatrix);
		setImageMatrix(drawMatrix);
	}

	/** 화면에 그려지는 이미지의 영역 */
	private RectF getImageRect() {
		Drawable d = getDrawable();
		if (d == null)
			return null;
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		// drawMatrix is recomputed from both matrices, so the rect reflects the latest userMatrix
		// even before applyMatrix runs.
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(userMatrix);
		drawMatrix.mapRect(r);
		return r;
	}

	/** 이미지가 화면보다 크면 가장자리가 화면 밖으로, 작으면 가운데로 */
	private void fitBounds() {
		RectF r = getImageRect();
		if (r == null)
			return;
		float dx = 0, dy = 0;
		int vw = getWidth(), vh = getHeight();
		// View width 1000 and image width 800 at left 50 give dx = 100 - 50 = 50, which centres
		// the image. A wider image whose left edge sits at 30 gets dx = -30 to pin that edge.
		if (r.width() <= vw) dx = (vw - r.width()) / 2 - r.left;
		else if (r.left > 0) dx = -r.left;
		else if (r.right < vw) dx = vw - r.right;
		if (r.height() <= vh) dy = (vh - r.height()) / 2 - r.top;
		else if (r.top > 0) dy = -r.top;
		else if (r.bottom < vh) dy = vh - r.bottom;
		userMatrix.postTranslate(dx, dy);
	}

	public boolean canGoLeft() {
		RectF r = getImageRect();
		if (r == null)
			return false;
		// The 1 px slack treats an edge within a pixel of the view border as reached.
		return r.left < -1;
	}

	public boolean canGoRight() {
		RectF r = getImageRect();
		if (r == null)
			return false;
		return r.right > getWidth() + 1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null)
			return super.onTouchEvent(event);
		// The detector sees every event, including those handled below, so it can follow both
		// fingers.
		scaleDetector.onTouchEvent(event);

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				activePointer = event.getPointerId(0);
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_UP: {
				int idx = event.getActionIndex();
				// When the tracked finger lifts, tracking moves to another finger and lastX/lastY
				// take its position, so the next move does not jump by the gap between fingers.
				if (event.getPointerId(idx) == activePointer) {
					int other = idx == 0 ? 1 : 0;
					activePointer = event.getPointerId(other);
					lastX = event.getX(other);
					lastY = event.getY(other);
				}
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				int idx = event.findPointerIndex(activePointer);
				if (idx < 0)
					break;
				float x = event.getX(idx), y = event.getY(idx);
				// At fit scale, a one-finger drag moves nothing but is still consumed.
				if (!scaleDetector.isInProgress() && userScale > 1f) {
					userMatrix.postTranslate(x - lastX, y - lastY);
					fitBounds();
					applyMatrix();
				}
				lastX = x;
				lastY = y;
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				activePointer = -1;
				break;
		}
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		float factor = detector.getScaleFactor();
		float next = userScale * factor;
		// The factor is clamped so userScale lands on the limit. For example, userScale 3.5 with
		// factor 1.5 would reach 5.25, so the factor becomes 4 / 3.5 and userScale ends at 4.
		if (next < 1f) factor = 1f / userScale;
		else if (next > MAX_SCALE) factor = MAX_SCALE / userScale;
		userScale *= factor;
		userMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
		fitBounds();
		applyMatrix();
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// Returning true lets the detector go on to deliver onScale.
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
	}
}
