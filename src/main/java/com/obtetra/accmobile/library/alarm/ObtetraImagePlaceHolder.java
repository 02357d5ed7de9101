package com.obtetra.accmobile.library.alarm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.obtetra.accmobile.library.R;

/**
 * Draws a placeholder image: a white fill over the whole canvas, with the given text centred in
 * dark blue stroke style at a size taken from a dimension resource.
 */
public class ObtetraImagePlaceHolder extends Drawable {
	private final Paint m_textPaint;
	private final Paint m_backgroundPaint;
	private final String m_text;

	public ObtetraImagePlaceHolder(Context context, String text) {
		m_textPaint = new Paint(Paint.ANTI_ALIAS_FLAG| Paint.ANTI_ALIAS_FLAG|Paint.LINEAR_TEXT_FLAG);
		
		m_textPaint.setColor(context.getResources().getColor(R.color.obtetra_blue_dark));
		
		m_textPaint.setStyle(Paint.Style.STROKE);
		m_textPaint.setTextSize(context.getResources().getDimension(R.dimen.active_alarm_playbackthumbnail_placeholder_fontsize));
		m_textPaint.setTextAlign(Paint.Align.CENTER);
		
		m_backgroundPaint = new Paint();
		m_backgroundPaint.setColor(context.getResources().getColor(R.color.white));
		m_backgroundPaint.setStyle(Paint.Style.FILL);
		
		m_text = text;
	}

	@Override
	public void draw(Canvas canvas) {
		
		int x=(canvas.getWidth() / 2);
		// Centres the text vertically: ascent is negative and descent is positive, so subtracting
		// their mean from the half height puts the middle of the glyphs on the centre line; for
		// example, ascent -30 and descent 10 on a 100-pixel canvas give y = 50 - (-10) = 60.
		int y= (int) (((canvas.getHeight() / 2) - ((m_textPaint.descent() + m_textPaint.ascent()) / 2)));
		
		// set the background first and then  draw the text. Text being placed at the center of the canvas
		canvas.drawPaint(m_backgroundPaint);
		canvas.drawText(m_text, x, y, m_textPaint);
	}

	@Override
	public int getOpacity() {
		return 0;
	}

	@Override
	public void setAlpha(int alpha) {
		
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		
	}

}
