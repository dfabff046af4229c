package com.sky.and.mania.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.sky.and.util.Util;

/**
 * 그림만으로 보이는 버튼 (헤더의 뒤로/메뉴/검색, 빼기, 방송 재생...).
 * The app's button art is a stand-in: one plain shape each. So this ImageView writes a word over its image: the layout's
 * contentDescription, or else the string "word_" + the name of the image that it shows (set in the layout or by the code).
 */
public class WordImageView extends ImageView {
	/**
	 * Writes the contentDescription centred over the image, white text with a dark outline.
	 */
	private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);

	public WordImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		fill.setColor(Color.WHITE);
		fill.setTextAlign(Paint.Align.CENTER);
		fill.setFakeBoldText(true);
		// edge copies fill's alignment and bold first, then only its colour and style change, so
		// both texts line up.
		edge.set(fill);
		edge.setColor(0xFF212121);
		edge.setStyle(Paint.Style.STROKE);
		// A contentDescription set in the layout wins. Otherwise the word comes from the
		// android:src resource, or 0 when there is none.
		if(getContentDescription() == null)
			setWord(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0));
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		setWord(resId);
	}

	private void setWord(int resId) {
		if(resId == 0) return;
		// Looks up "word_" + the resource entry name. Without that string the current description
		// stays.
		String word = Util.getResString("word_" + getResources().getResourceEntryName(resId));
		if(word != null) setContentDescription(word);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(getContentDescription() == null) return;
		String word = getContentDescription().toString();
		// The text is 30% of the height, capped at 13dp. Example: height 48px at density 2 gives
		// min(14.4, 26) = 14.4px. A 60px word in a 40px view shrinks to 9.6px.
		float size = Math.min(getHeight() * 0.3f, getResources().getDisplayMetrics().density * 13);
		fill.setTextSize(size);
		float w = fill.measureText(word);
		if(w > getWidth()) fill.setTextSize(size * getWidth() / w);
		edge.setTextSize(fill.getTextSize());
		edge.setStrokeWidth(fill.getTextSize() / 5);
		// ascent is negative, so this puts the text's vertical middle at the view's middle.
		float y = (getHeight() - fill.ascent() - fill.descent()) / 2;
		// The outline is drawn first so the fill covers its inner half. The stroke width is a
		// fifth of the text size.
		canvas.drawText(word, getWidth() / 2f, y, edge);
		canvas.drawText(word, getWidth() / 2f, y, fill);
	}
}
