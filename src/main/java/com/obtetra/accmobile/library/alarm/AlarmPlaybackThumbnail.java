/*
 * An image view for alarm playback thumbnails that strokes a gray border rectangle over its
 * content on every draw. The size-taking constructor fixes its list layout size; the attribute
 * constructors leave that size at zero. showPlaceHolder puts the logo on a white background, and
 * setImageBitmap switches the background to black before showing the bitmap.
 */
package com.obtetra.accmobile.library.alarm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.obtetra.accmobile.library.R;

public class AlarmPlaybackThumbnail extends ImageView
{
	int m_width;
	int m_height;
	private Context m_context;

	Paint m_paint;
	
	public AlarmPlaybackThumbnail(Context context, int width, int height) 
	{
		super(context);	
		// Set before commonInit, which reads both into the layout params.
		m_height = height;
		m_width = width;
		m_context = context;
		
		commonInit(context);
	}
	
	public AlarmPlaybackThumbnail(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AlarmPlaybackThumbnail(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		m_context = context;
		commonInit(context);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// Drawn after super.onDraw so the border sits on top of the image; the stroke style keeps
		// the interior see-through.
		canvas.drawRect(0, 0, getWidth(), getHeight(), m_paint);
	}
	
	private void commonInit(Context context)
	{
		setLayoutParams(new AbsListView.LayoutParams(m_width, m_height));
		setScaleType(ImageView.ScaleType.CENTER);
		
		// draw a border
		m_paint = new Paint();

		// the border is always gray
		m_paint.setColor(context.getResources().getColor(R.color.obtetra_gray));
		
		// Stroke width comes from a dimension resource, so it is in pixels already scaled for the
		// screen.
		m_paint.setStrokeWidth(context.getResources().getDimension(R.dimen.active_alarm_playbackthumbnail_border_width));
		m_paint.setStyle(Paint.Style.STROKE);
	}
	

	public void showPlaceHolder()
	{
		// CENTER_INSIDE shrinks the logo to fit while keeping its aspect ratio, unlike the CENTER
		// set in commonInit.
		setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		setImageResource(R.drawable.logo);
		setBackgroundColor(m_context.getResources().getColor(R.color.white));
	}

	@Override
	public void setImageBitmap(Bitmap bm)
	{
		// The black background replaces the placeholder's white behind any area the bitmap does
		// not cover.
		setBackgroundColor(m_context.getResources().getColor(R.color.black));
		super.setImageBitmap(bm);
	}
}
