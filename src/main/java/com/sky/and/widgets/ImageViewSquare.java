/*
 * Sets its height from its measured width using a width:height ratio. The ratio comes from
 * setRatio or setByImg, or, when byImg is on and the drawable has a size, from the drawable's own
 * width and height. An optional cap limits height to width times maxHeightRatio. Each setter
 * requests a new layout. The view can also clip its drawing to rounded corners.
 */
package com.sky.and.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 가로:세로 비율을 지키는 ImageView (기본 1:1).
 * 높이 = 너비 * 세로 / 가로. setByImg(..., true) 이면 넣은 이미지의 비율을 따른다.
 */
public class ImageViewSquare extends ImageView {

	private float ratioWidth = 1;
	private float ratioHeight = 1;
	private float maxHeightRatio = 0;		// 0 : 제한 없음, 그 외 높이 <= 너비 * maxHeightRatio
	private boolean byImg = false;

	private float roundPx = 0;
	private Path clipPath = new Path();
	private RectF clipRect = new RectF();

	public ImageViewSquare(Context context) {
		super(context);
	}

	public ImageViewSquare(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageViewSquare(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 가로:세로 비율 고정
	 */
	public void setRatio(int width, int height) {
		this.ratioWidth = width;
		this.ratioHeight = height;
		this.maxHeightRatio = 0;
		this.byImg = false;
		requestLayout();
	}

	/**
	 * 이미지 비율을 따른다 (byImg). 이미지가 없을 때는 width:height
	 */
	public void setByImg(float width, float height, boolean byImg) {
		setByImg(width, height, 0, byImg);
	}

	/**
	 * @param maxHeightRatio 0 보다 크면 높이를 너비 * maxHeightRatio 까지로 제한
	 */
	public void setByImg(float width, float height, float maxHeightRatio, boolean byImg) {
		this.ratioWidth = width;
		this.ratioHeight = height;
		this.maxHeightRatio = maxHeightRatio;
		this.byImg = byImg;
		requestLayout();
	}

	/**
	 * 모서리를 dp 만큼 둥글게
	 */
	public void setRounddp(int dp) {
		// The dp value is converted to pixels by screen density, so 8 dp at density 2 gives a 16
		// px radius.
		roundPx = dp * getResources().getDisplayMetrics().density;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// With no usable width or ratio, normal ImageView measuring applies instead.
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED || width == 0 || ratioWidth <= 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		float rw = ratioWidth;
		float rh = ratioHeight;
		Drawable d = getDrawable();
		if (byImg && d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			rw = d.getIntrinsicWidth();
			rh = d.getIntrinsicHeight();
		}

		// Width 300 at 16:9 gives 168 (300*9/16 = 168.75, truncated). With maxHeightRatio 0.5, the
		// cap lowers that to 150.
		int height = (int) (width * rh / rw);
		if (maxHeightRatio > 0 && height > width * maxHeightRatio)
			height = (int) (width * maxHeightRatio);

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (roundPx > 0) {
			// The clip path is rebuilt from the current size on every draw, before the image is
			// drawn, so only the rounded area shows.
			clipRect.set(0, 0, getWidth(), getHeight());
			clipPath.reset();
			clipPath.addRoundRect(clipRect, roundPx, roundPx, Path.Direction.CW);
			canvas.clipPath(clipPath);
		}
		super.onDraw(canvas);
	}
}
