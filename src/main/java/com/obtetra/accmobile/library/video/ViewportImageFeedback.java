/*
 * Keeps one piece of trace feedback for a view, either a white outlined rectangle or a bitmap
 * centred on a point, and draws it when the owning view passes its canvas to draw(). showRect and
 * showImage each clear the previous feedback and invalidate the view. A positive delay on showRect
 * instead posts a Handler task that later calls showRect with no delay.
 */
package com.obtetra.accmobile.library.video;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.view.View;

public class ViewportImageFeedback
{
    public static final int SHORT_DELAY = 1000;
    public static final int MEDIUM_DELAY = 1500;
    public static final int LONG_DELAY = 2000;

    private final static float kLineWidth = 2.0f;

    private View m_view = null;

    private RectF m_traceFeedbackRect = null;
    private Bitmap m_traceFeedbackBmp = null;
    private PointF m_traceFeedbackPt = null;
    private Paint m_traceFeedbackPaint = null;
    private Handler m_handler = null;

    public ViewportImageFeedback(View view)
    {
        m_view = view;
    }

    /** @brief Set the trace feedback rect with a transient delay.*/
    public void showRect(RectF rect, long delay)
    {
        // With a delay of 0 or less the rect shows at once. MEDIUM_DELAY (1500), for example,
        // posts a task that shows it 1.5 seconds later.
        if (delay <= 0)
        {
            initFeedbackPaint();
            clearAll();

            m_traceFeedbackRect = rect;
            m_view.invalidate();
        } else
        {
            Runnable rectPopup = initFeedbackDelay(rect);

            // Dropping every pending task first means that only the most recently requested
            // delayed rect appears.
            m_handler.removeCallbacksAndMessages(null);
            m_handler.postDelayed(rectPopup, delay);
        }
    }

    public void showImage(Bitmap bmp, PointF pt)
    {
        // A rect still pending would replace this image.
        if (m_handler != null)
        {
            m_handler.removeCallbacksAndMessages(null);
        }
        initFeedbackPaint();
        clearAll();

        m_traceFeedbackBmp = bmp;
        m_traceFeedbackPt = pt;
        m_view.invalidate();
    }

    /** @brief Draw the feedback bitmap/rect on the image view.*/
    public void draw(Canvas canvas)
    {
        // Rect and bitmap never coexist, because every show path clears both first. The rect is
        // checked first anyway.
        if (m_traceFeedbackRect != null)
        {
            // The paint is shared, so the rect turns its dark-grey shadow on and the bitmap turns
            // it off before drawing.
            setShadow(true);
            canvas.drawRect(m_traceFeedbackRect, m_traceFeedbackPaint);
        } else if (m_traceFeedbackBmp != null)
        {
            // Show feedback bitmap in canvas
            float x = m_traceFeedbackPt.x - m_traceFeedbackBmp.getWidth() / 2;
            // Integer division halves the bitmap size before centring, so a width of 31 shifts x
            // by 15.
            float y = m_traceFeedbackPt.y - m_traceFeedbackBmp.getHeight() / 2;
            setShadow(false);
            canvas.drawBitmap(m_traceFeedbackBmp, x, y, m_traceFeedbackPaint);
        }
    }

    private void clearAll()
    {
        m_traceFeedbackRect = null;
        m_traceFeedbackBmp = null;
    }

    /**
     * The paint is created once and reused. draw() relies on it, which holds because both show
     * paths call this before setting content.
     */
    private void initFeedbackPaint()
    {
        if (m_traceFeedbackPaint == null)
        {
            m_traceFeedbackPaint = new Paint();
            m_traceFeedbackPaint.setColor(Color.WHITE);
            m_traceFeedbackPaint.setStyle(Paint.Style.STROKE);
            m_traceFeedbackPaint.setStrokeCap(Paint.Cap.ROUND);
            m_traceFeedbackPaint.setStrokeJoin(Paint.Join.ROUND);
            m_traceFeedbackPaint.setStrokeWidth(kLineWidth);
        }
    }

    private void setShadow(boolean bSet)
    {
        if (bSet)
        {
            m_traceFeedbackPaint.setShadowLayer(1.0f, 1.0f, 1.0f, Color.DKGRAY);
        } else
        {
            m_traceFeedbackPaint.clearShadowLayer();
        }
    }

    private Runnable initFeedbackDelay(final RectF feedbackRect)
    {
        if (m_handler == null)
        {
            // A Handler made without a Looper binds to the calling thread's Looper, so delayed
            // rects run on that thread.
            m_handler = new Handler();
        }

        Runnable rectPopup = new Runnable() {

            @Override
            public void run()
            {
                showRect(feedbackRect, 0);
            }
        };

        return rectPopup;
    }
}
