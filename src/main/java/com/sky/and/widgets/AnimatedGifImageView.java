/*
 * Plays a GIF from a file path. setAnimatedGif first clears the old image through recycle. On API
 * 28 and up it decodes with ImageDecoder and starts the drawable if it animates. Below 28 it
 * decodes a Movie, which onDraw draws frame by frame. If the decoder throws or the Movie has no
 * size, only the first frame is shown, as a plain bitmap.
 */
package com.sky.and.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Movie;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

/**
 * GIF 파일을 움직이게 보여주는 ImageView.
 * Android 9 이상은 AnimatedImageDrawable, 그 아래는 Movie 로 그리고, 둘 다 안 되면 첫 장면만 보여준다.
 */
@SuppressWarnings("deprecation")
public class AnimatedGifImageView extends ImageView {
	private String tag = "AnimatedGifImageView";

	public enum TYPE {
		FIT_CENTER
	}

	private Movie movie = null;
	private long movieStart = 0;
	private TYPE type = TYPE.FIT_CENTER;

	public AnimatedGifImageView(Context context) {
		super(context);
	}

	public AnimatedGifImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AnimatedGifImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setAnimatedGif(String path, TYPE type) {
		recycle();
		this.type = type;
		setScaleType(ScaleType.FIT_CENTER);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			try {
				Drawable d = ImageDecoder.decodeDrawable(ImageDecoder.createSource(new File(path)));
				setImageDrawable(d);
				if (d instanceof AnimatedImageDrawable)
					((AnimatedImageDrawable) d).start();
				return;
			} catch (Exception e) {
				Log.d(tag, "ImageDecoder : " + e.getMessage());
			}
		} else {
			movie = Movie.decodeFile(path);
			// A Movie with zero width or height is dropped because onDraw divides by both. Setting
			// movieStart to 0 makes the next onDraw take its own time as frame zero.
			if (movie != null && movie.width() > 0 && movie.height() > 0) {
				setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				movieStart = 0;
				invalidate();
				return;
			}
			movie = null;
		}

		// 움직이지 못하면 그림 한 장으로
		setImageBitmap(BitmapFactory.decodeFile(path));
	}

	public void recycle() {
		movie = null;
		Drawable d = getDrawable();
		if (d instanceof AnimatedImageDrawable)
			((AnimatedImageDrawable) d).stop();
		setImageDrawable(null);
		// The bitmap is recycled only after the drawable has been detached from the view.
		if (d instanceof BitmapDrawable) {
			Bitmap b = ((BitmapDrawable) d).getBitmap();
			if (b != null && !b.isRecycled())
				b.recycle();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (movie == null) {
			super.onDraw(canvas);
			return;
		}

		long now = SystemClock.uptimeMillis();
		if (movieStart == 0)
			movieStart = now;
		int dur = movie.duration();
		if (dur <= 0)
			dur = 1000;
		// Elapsed time wraps around the duration: 1500 ms duration and 3700 ms since start give
		// frame time 700. A zero duration is treated as 1000 ms.
		movie.setTime((int) ((now - movieStart) % dur));

		// FIT_CENTER
		float scale = Math.min((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
		// For example, a 300x600 view and a 100x50 movie give scale min(3, 12) = 3, a 300x150
		// frame, left 0 and top 225.
		float left = (getWidth() - movie.width() * scale) / 2f;
		float top = (getHeight() - movie.height() * scale) / 2f;
		canvas.save();
		canvas.translate(left, top);
		canvas.scale(scale, scale);
		movie.draw(canvas, 0, 0);
		canvas.restore();

		// Invalidating from onDraw schedules the next frame, so the Movie keeps animating while it
		// is set.
		invalidate();
	}
}
