/*
 * Draws marker bitmaps. makeIcon sizes its text paint by screen density, measures each line, fits
 * a rounded bubble to the widest line plus padding on all sides, adds a triangular pointer centred
 * below the bubble, and then writes the lines from top to bottom. The colours come from fields set
 * by setStyle, so a style applies only to icons made after the setStyle call. getAnchorU and
 * getAnchorV give the pointer tip's position as fractions of the bitmap, so the tip can sit on the
 * marker's point.
 */
package edu.mit.smart.fmsurvey.android.utilities.icongenerator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Makes map marker icons: the text, one line per "\n", on a rounded bubble with a pointer under
 * its middle. The style picks the bubble's colour.
 */
public class IconGenerator {

	public static final int STYLE_BLUE = 4;
	public static final int STYLE_GREEN = 5;

	private final float mDensity;
	private int mColor = Color.WHITE;
	private int mTextColor = Color.BLACK;

	public IconGenerator(Context context) {
		// Pixels per dp, used to scale the text size, padding and pointer. At density 2, for
		// example, padding is 16 px.
		mDensity = context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Any value other than the two style constants resets the icon to a white bubble with black
	 * text.
	 */
	public void setStyle(int style) {
		switch (style) {
			case STYLE_BLUE:
				mColor = Color.rgb(0x1E, 0x63, 0xC8);
				mTextColor = Color.WHITE;
				break;
			case STYLE_GREEN:
				mColor = Color.rgb(0x2E, 0x7D, 0x32);
				mTextColor = Color.WHITE;
				break;
			default:
				mColor = Color.WHITE;
				mTextColor = Color.BLACK;
				break;
		}
	}

	public Bitmap makeIcon(CharSequence text) {
		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(mTextColor);
		textPaint.setTextSize(14 * mDensity);
		String[] lines = text.toString().split("\n");
		float padding = 8 * mDensity;
		float pointer = 8 * mDensity;
		float lineHeight = textPaint.getFontSpacing();
		float textWidth = 0;
		for (String line : lines) {
			textWidth = Math.max(textWidth, textPaint.measureText(line));
		}
		// The width is the widest line plus padding on both sides, rounded up. At density 2, a
		// widest line of 100 px gives ceil(100 + 32) = 132.
		int width = (int) Math.ceil(textWidth + 2 * padding);
		int bubbleHeight = (int) Math.ceil(lines.length * lineHeight + 2 * padding);
		// The bitmap gets extra rows below the bubble to hold the pointer triangle.
		Bitmap bitmap = Bitmap.createBitmap(width, bubbleHeight + (int) pointer, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bubblePaint.setColor(mColor);
		canvas.drawRoundRect(new RectF(0, 0, width, bubbleHeight), padding, padding, bubblePaint);
		Path tip = new Path();
		// The triangle's base is 2 * pointer wide and centred at width / 2, on the bubble's bottom
		// edge, and its tip lies pointer pixels lower.
		tip.moveTo(width / 2f - pointer, bubbleHeight);
		tip.lineTo(width / 2f + pointer, bubbleHeight);
		tip.lineTo(width / 2f, bubbleHeight + pointer);
		tip.close();
		canvas.drawPath(tip, bubblePaint);

		// ascent() is negative, so subtracting it drops the first baseline far enough that the
		// tops of the letters start at the top padding.
		float baseline = padding - textPaint.ascent();
		for (String line : lines) {
			canvas.drawText(line, padding, baseline, textPaint);
			baseline += lineHeight;
		}
		return bitmap;
	}

	/**
	 * The pointer's tip is at the middle of the icon...
	 */
	public float getAnchorU() {
		return 0.5f;
	}

	/**
	 * ...and at its bottom.
	 */
	public float getAnchorV() {
		return 1f;
	}
}
