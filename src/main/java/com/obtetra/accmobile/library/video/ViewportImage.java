package com.obtetra.accmobile.library.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.obtetra.accmobile.library.CGRect;
import com.obtetra.accmobile.library.CGSize;
import com.obtetra.accmobile.library.webservice.CameraStream;

/**
 * Image view that shows stream frames and supports pan and pinch-zoom while in full screen. Two
 * matrices move together during a gesture: m_matrix places the bitmap currently shown, and
 * m_roiMatrix places the whole unzoomed view at the current zoom, so scale 1 with no translation
 * means the unzoomed view.
 */
public class ViewportImage extends ImageView implements View.OnTouchListener
{
    private final static String mk_Tag = "ACCViewport";

    static private enum Mode_T
    {
        None,
        Drag,
        Zoom
    }

    /**
     * Every gesture resets both working matrices from these snapshots, so a move or pinch is
     * applied relative to where the gesture began and does not build up from one event to the
     * next.
     */
    private ImageUpdateCallback m_callback = null;
    private CameraStream m_stream = null;
    private boolean m_bIgnoreTouches = false;
    private boolean m_fullScreen = false;
    private boolean m_bCenterImage = false;

    private CGRect m_displayRoi = new CGRect();
    private boolean m_bIgnoreDisplayRoi = false;

    private ViewportImageFeedback m_feedback = null;

    // Matrices used by touch event.
    private Matrix m_matrix = new Matrix();
    private Matrix m_oldMatrix = new Matrix();
    private Matrix m_roiMatrix = new Matrix();
    private Matrix m_oldRoiMatrix = new Matrix();
    private PointF m_start = new PointF();
    private PointF m_mid = new PointF();
    private PointF m_end = new PointF();
    private float m_oldDist = 1.0f;

    private boolean m_bDragged = false;
    private boolean m_bZoomed = false;
    private Mode_T m_mode = Mode_T.None;

    // To set a maximum image zoom scale
    private float m_maxZoomScale = 8.0f;

    private boolean m_bDebugLog = false;

    public ViewportImage(Context context)
    {
        super(context);
        init(context);
    }

    public ViewportImage(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public ViewportImage(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    public void reset()
    {
        m_bCenterImage = false;
        m_oldMatrix.reset();
        m_matrix.reset();
        m_roiMatrix.reset();
        m_oldRoiMatrix.reset();
        setImageMatrix(m_matrix);
    }

    public void setCallback(ImageUpdateCallback callback)
    {
        m_callback = callback;
    }

    public void setStream(CameraStream stream)
    {
        m_stream = stream;
        updateMaxZoomScale();
    }

    public void setFullScreen(boolean fullscreen)
    {
        m_fullScreen = fullscreen;
        if (m_fullScreen)
        {
            setOnTouchListener(this);
        } else
        {
            setOnTouchListener(null);
        }
    }

    public boolean isFullScreen()
    {
        return m_fullScreen;
    }

    public void setIgnoreTouches(boolean ignoreTouch)
    {
        m_bIgnoreTouches = ignoreTouch;
    }

    /** @brief Set the image to be displayed in the viewport.*/
    public boolean setImage(Bitmap image, CGRect roi)
    {
        // Returning false here only means the frame was not taken because the view has no size yet
        // or there is no stream; frames are also dropped, returning true, while a drag or zoom is
        // in progress.
        if ((getWidth() == 0 || getHeight() == 0) || m_stream == null)
        {
            // The viewport has not been initialized yet. (Probably it's not displayed yet.)
            return false;
        }

        if (m_mode == Mode_T.Drag || m_mode == Mode_T.Zoom)
        {
            // The image is being zoomed in/out or dragged. Ignore the new image.
            return true;
        }

        // The unzoomed size is only recorded from frames taken at zoom scale 1.
        if (this.m_stream.getZoomScale() == 1.0f)
        {
            // If the stream zoom scale is 1.0, the following values should be equal.
            this.m_stream.setUnzoomedSize(image.getWidth(), image.getHeight());
        }

        // Matrix zoom is only used when the frame matches the view in width or height. Other
        // frames are simply cropped or fitted by the view.
        if (image.getWidth() == getWidth() || image.getHeight() == getHeight())
        {
            // Activate zooming.
            setScaleType(ImageView.ScaleType.MATRIX);

            CGRect oldRoi = this.getRoi();
            if (oldRoi != null && oldRoi.almostEquals(roi))
            {
                // The image's ROI is the same as the old image.
                setImageBitmap(image);
                this.centerImage();
                m_bCenterImage = true;
            } else if (m_bIgnoreDisplayRoi && this.m_displayRoi.equals(roi))
            {
                // The image's ROI is the same as the old ROI which is
                // for the image to be over-written.
                return true;
            } else
            {
                logString("setImage: Roi:\n\t" + roi.toString());
                // The image's ROI is different from the current ROI.

                // Get the current matrix's scale and offset information to set
                // the new image's zoom scale and center offset.
                float[] matrixValues = new float[9];
                this.m_roiMatrix.getValues(matrixValues);

                // Calculate the image's size on the screen.
                CGSize screenSize = this.getScreenSize(matrixValues);
                CGSize imageSize = this.m_stream.scaledSizeForMaxSize(screenSize);

                // Calculate the current bitmap's coordinates.
                RectF bmpRect = this.getVisibleRect(matrixValues);

                int left = (int) (imageSize.width * roi.left);
                int top = (int) (imageSize.height * roi.top);
                int right = (int) (imageSize.width * roi.right);
                int bottom = (int) (imageSize.height * roi.bottom);

                RectF roiRect = new RectF(left, top, right, bottom);
                roiRect.offset((screenSize.width - imageSize.width) / 2,
                        (screenSize.height - imageSize.height) / 2);

                // The new bitmap covers only the ROI, so it is scaled from the ROI's width at the
                // current zoom to the view width. Example: view 800 wide at scale 2 gives a
                // 1600-wide image. An ROI of 0.25 to 0.75 spans 400 to 1200, so the scale is 800 /
                // 800 = 1.0.
                float zoomScale = (float) (right - left) / (float) getWidth();
                // The bitmap is placed where the ROI's corner lies relative to the visible window,
                // so its content lines up with what was already on screen.
                float xOff = roiRect.left - bmpRect.left;
                float yOff = roiRect.top - bmpRect.top;

                matrixValues[Matrix.MSCALE_X] = zoomScale;
                matrixValues[Matrix.MSCALE_Y] = zoomScale;
                matrixValues[Matrix.MTRANS_X] = xOff;
                matrixValues[Matrix.MTRANS_Y] = yOff;

                m_matrix.setValues(matrixValues);
                setImageMatrix(m_matrix);

                // Update the view contents.
                setImageBitmap(image);
            }

            // This records the ROI of the bitmap now shown; onTouch compares against it and the
            // stale-frame check above uses it.
            m_bIgnoreDisplayRoi = false;
            this.m_displayRoi.set(roi);

        } else
        {
            // Deactivate zooming.
            if (image.getWidth() >= getWidth() && image.getHeight() >= getHeight())
            {
                // If the image is bigger than ImageView, activate cropping.
                setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else
            {
                // If the image is smaller than ImageView, display the whole the image.
                setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            setImageBitmap(image);

        }
        return true;
    }

    public void updateTargetSize()
    {
        if (m_stream != null && (getWidth() != 0 && getHeight() != 0))
        {
            this.m_stream.setTargetSize(new CGSize(getWidth(), getHeight()));
        }
    }

    public CGRect getRoi()
    {
        // Get the image Roi for the entire image view.
        CGRect roi = getRoiForScreenRect(new RectF(0.0f, 0.0f, getWidth(), getHeight()));

        if (roi != null)
        {
            // Check if out of range.

            if (roi.left < 0.0f)
            {
                roi.left = 0.0f;
            } else if (roi.left > 1.0f)
            {
                roi.left = 1.0f;
            }

            if (roi.top < 0.0f)
            {
                roi.top = 0.0f;
            } else if (roi.top > 1.0f)
            {
                roi.top = 1.0f;
            }

            if (roi.right < 0.0f)
            {
                roi.right = 0.0f;
            } else if (roi.right > 1.0f)
            {
                roi.right = 1.0f;
            }

            if (roi.bottom < 0.0f)
            {
                roi.bottom = 0.0f;
            } else if (roi.bottom > 1.0f)
            {
                roi.bottom = 1.0f;
            }
        }
        return roi;
    }

    public CGRect getFovRoiForPoint(PointF point)
    {
        // Uses a 1x1 screen rect at the point. The unit-sized result is not clamped, so its edges
        // can fall outside 0 to 1.
        CGRect fovRoi = getFovRoiForRect(new CGRect(point.x, point.y, point.x + 1,
                point.y + 1));
        if (fovRoi != null)
        {
            // Convert to a unit-sized ROI shifted back by half a unit.
            fovRoi.left -= 0.5f;
            fovRoi.top -= 0.5f;
            fovRoi.right = fovRoi.left + 1.0f;
            fovRoi.bottom = fovRoi.top + 1.0f;
        }
        return fovRoi;
    }

    public CGRect getFovRoiForRect(CGRect rect)
    {
        return getRoiForScreenRect(rect.toRectF());
    }

    /**
     * The given rect is changed in place. Result edges are fractions of the image rect; for the
     * current scaled image they are not clamped.
     */
    private CGRect getRoiForScreenRect(RectF screenRect)
    {
        // Get the image ROI for the given screen rect.

        if (m_stream == null)
        {
            return null;
        }

        float[] matrixValues = new float[9];
        m_roiMatrix.getValues(matrixValues);

        // Get the current image rect.
        RectF imageRect = getImageRect(matrixValues);

        // Convert the screen coords to image rect coords.
        screenRect.offset(-matrixValues[Matrix.MTRANS_X], -matrixValues[Matrix.MTRANS_Y]);

        // Constrain the ROI within the image rect.
        if (!screenRect.intersect(imageRect))
        {
            return null;
        }

        // Get the offset for the image rect.
        float xOffset = -Math.min(screenRect.left, imageRect.left);
        float yOffset = -Math.min(screenRect.top, imageRect.top);

        // Offset the roi to image rect
        screenRect.offset(xOffset, yOffset);

        // Get the width and height of the image rect.
        float imageWidth = imageRect.right - imageRect.left;
        float imageHeight = imageRect.bottom - imageRect.top;

        float left = screenRect.left / imageWidth;
        float top = screenRect.top / imageHeight;
        float right = screenRect.right / imageWidth;
        float bottom = screenRect.bottom / imageHeight;

        CGRect roi = new CGRect(left, top, right, bottom);
        return roi;
    }

    /** @brief Set the viewport zoom scale based on the camera stream's zoom scale.*/
    public void resetStreamZoom()
    {
        if (m_stream == null)
        {
            return;
        }

        float scale = m_stream.getZoomScale();

        // Change only the zoom scale of the current image matrix.
        float[] matrixValues = new float[9];
        m_roiMatrix.getValues(matrixValues);
        matrixValues[Matrix.MSCALE_X] = scale;
        matrixValues[Matrix.MSCALE_Y] = scale;

        PointF imageOrigin = m_stream.getContentOffsetRatio();

        // Calculate the new image's ROI on the screen (size and coordinates).
        CGSize screenSize = getScreenSize(matrixValues);
        RectF imageRect = getImageRect(matrixValues);

        logString("resetStreamZoom screenSize: " + screenSize.toString());
        logString("resetStreamZoom imageRect: " + imageRect.toString());

        // Calculate the new matrix offsets.
        float imageWidth = imageRect.right - imageRect.left;
        float imageHeight = imageRect.bottom - imageRect.top;

        // Calculate the new image x and y offset (within the image).

        float xOff = imageOrigin.x * imageWidth - getWidth() / 2;
        float yOff = imageOrigin.y * imageHeight - getHeight() / 2;

        // Constrain the x and y offsets
        logString("resetStreamZoom xOff: " + xOff + " yOff: " + yOff);

        // The offset is kept within 0 to imageWidth - view width. Example: ratio 0.9 gives 1440 -
        // 400 = 1040, which is clamped to 800. Applying the lower bound second makes an image
        // narrower than the view end at 0.
        if (getWidth() + xOff > imageWidth)
        {
            xOff = imageWidth - getWidth();
        }

        if (xOff < 0)
        {
            xOff = 0;
        }

        if (getHeight() + yOff > imageHeight)
        {
            yOff = imageHeight - getHeight();
        }

        if (yOff < 0)
        {
            yOff = 0;
        }

        // Convert the image x and y offset (within the image) to the image view
        // offset (on the screen).
        float x = 0;
        float y = 0;

        // An image no larger than the view in a dimension is centered in the scaled view instead
        // of using the offset.
        if (imageWidth > getWidth())
        {
            x = xOff + imageRect.left;
        } else
        {
            x = (screenSize.width - getWidth()) / 2;
        }

        if (imageHeight > getHeight())
        {
            y = yOff + imageRect.top;
        } else
        {
            y = (screenSize.height - getHeight()) / 2;
        }

        // Invert the translation components.
        matrixValues[Matrix.MTRANS_X] = -x;
        matrixValues[Matrix.MTRANS_Y] = -y;

        m_roiMatrix.setValues(matrixValues);

        logString("resetStreamZoom matrix: " + m_roiMatrix.toString());
    }

    @Override
    public void setImageResource(int resId)
    {
        // Setting m_bCenterImage makes onSizeChanged center the resource again once a real size is
        // known.
        super.setImageResource(resId);
        this.centerImage();
        m_bCenterImage = true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        // This listener is only attached in full screen; see setFullScreen.
        if (m_bIgnoreTouches == true)
        {
            return false;
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                m_oldMatrix.set(m_matrix);
                m_oldRoiMatrix.set(m_roiMatrix);
                m_start.set(event.getX(), event.getY());
                m_mode = Mode_T.Drag;
                m_bDragged = false;
                m_bZoomed = false;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                m_oldDist = spacing(event);
                // Zoom only starts with fingers more than 10 px apart, so the later ratio newDist
                // / m_oldDist never divides by a tiny distance.
                if (m_oldDist > 10f)
                {
                    m_oldMatrix.set(m_matrix);
                    m_oldRoiMatrix.set(m_roiMatrix);
                    calculateMidPoint(m_mid, event);
                    m_mode = Mode_T.Zoom;
                }
                break;

            case MotionEvent.ACTION_UP:
            // Lifting any one finger ends the gesture, so the remaining finger does not start a
            // drag.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:

            {
                // A touch with no drag or zoom is treated as a tap.
                if (!m_bDragged && !m_bZoomed)
                {
                    CGRect fovRoi = getFovRoiForPoint(m_start);
                    if (fovRoi != null)
                    {
                        logString("Fov roi for point: " + fovRoi.toString());
                    }
                } else
                {
                    CGRect roi = getRoi();
                    if (roi != null && !m_displayRoi.almostEquals(roi))
                    {
                        // The stream zoom is updated before the callback is notified.
                        updateStreamZoom();
                        // Notify the new roi.
                        if (m_callback != null)
                        {
                            m_callback.imageViewDidScroll(this, roi);
                        }
                        // At this point, the current matrix is newer than the updated roi and
                        // bitmap.
                        // The image should not be updated when setImage is called with the new
                        // image.
                        m_bIgnoreDisplayRoi = true;
                    }
                }

                m_mode = Mode_T.None;
                break;
            }

            case MotionEvent.ACTION_MOVE:
                if (m_mode == Mode_T.Drag)
                {
                    m_end.set(event.getX(), event.getY());
                    // Find the movement (delta) x and y values
                    float deltaX = m_end.x - m_start.x;
                    float deltaY = m_end.y - m_start.y;

                    m_matrix.set(m_oldMatrix);
                    m_matrix.postTranslate(deltaX, deltaY);

                    m_roiMatrix.set(m_oldRoiMatrix);
                    m_roiMatrix.postTranslate(deltaX, deltaY);

                    validateMatrixPosition();
                    m_bDragged = true;

                } else if (m_mode == Mode_T.Zoom)
                {
                    float newDist = spacing(event);
                    if (newDist > 10f)
                    {
                        // Set the current zoom scale.
                        float[] oldMatrixValues = new float[9];
                        m_oldRoiMatrix.getValues(oldMatrixValues);
                        float currentScale = oldMatrixValues[Matrix.MSCALE_X];

                        // The result is kept between 1 and m_maxZoomScale by changing the factor
                        // against the snapshot's scale. Example: scale 2, max 8, fingers spread 5x
                        // gives 10, so the factor becomes 4 and the result is 8.
                        float zoomScale = newDist / m_oldDist;
                        float newScale = currentScale * zoomScale;
                        if (newScale > m_maxZoomScale)
                        {
                            zoomScale = m_maxZoomScale / currentScale;
                        } else if (newScale < 1.0f)
                        {
                            zoomScale = 1.0f / currentScale;
                        }

                        m_matrix.set(m_oldMatrix);
                        m_roiMatrix.set(m_oldRoiMatrix);

                        m_matrix.postScale(zoomScale, zoomScale, m_mid.x, m_mid.y);
                        m_roiMatrix.postScale(zoomScale, zoomScale, m_mid.x, m_mid.y);

                        validateMatrixPosition();
                        m_bZoomed = true;
                    }
                }
                break;
        } // switch

        setImageMatrix(m_matrix);
        invalidate();

        boolean isNear = ACCVideoActivity.isPointNearPointF(m_start, event.getX(), event.getY());
        // Taps and drags that have not left the start point are passed on to other handlers, such
        // as clicks and long presses. Everything else is consumed.
        if ((m_mode == Mode_T.Drag || m_mode == Mode_T.None) && isNear)
        {
            // Leave the event to other handlers.
            return false;
        } else
        {
            // Prevent long press while panning/zooming
            cancelLongPress();
            return true;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        if (isInEditMode())
        {
            // Do not execute the following codes in Android Designer.
            return;
        }

        // A 'valid' size is reported.
        if (m_bCenterImage)
        {
            this.centerImage();
        }

        if (m_stream != null)
        {
            // Get the zoom scale and offset from the streamer, and assign the new values to the
            // current matrix.
            this.resetStreamZoom();

            // Notify the view size to the stream.
            this.updateTargetSize();

            // Get the camera's optical size and limit the maximum digital zoom scale as a multiple
            // of the actual display size.
            updateMaxZoomScale();

            // Notify the current ROI (ROI on the current matrix) to the callback.
            if (m_callback != null)
            {
                CGRect roi = this.getRoi();
                m_callback.imageViewDidScroll(this, roi);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (isInEditMode())
        {
            // Do not execute the following codes in Android Designer.
            return;
        }
        super.onDraw(canvas);

        // m_feedback is created in init from every constructor, so it is never null here.
        m_feedback.draw(canvas);
    }

    /** @brief Set the trace feedback rect.*/
    public void setTraceFeedback(RectF rect)
    {
        m_feedback.showRect(rect, 0);
    }

    /** @brief Set the trace feedback rect with a transient delay.*/
    public void setTraceFeedback(RectF rect, long delay)
    {
        m_feedback.showRect(rect, delay);
    }

    public void setTraceFeedback(Bitmap bmp, PointF pt)
    {
        m_feedback.showImage(bmp, pt);
    }

    private void init(Context context)
    {
        setScaleType(ImageView.ScaleType.MATRIX);
        m_fullScreen = false;

        m_feedback = new ViewportImageFeedback(this);
    }

    private void updateMaxZoomScale()
    {
        if (m_stream == null || (getWidth() == 0 || getHeight() == 0))
        {
            return;
        }

        // Get the camera's optical size and limit the maximum digital zoom scale as a multiple
        // of the actual display size.
        float defWidth = m_stream.getCamera().getDefaultWidth();
        float defheight = m_stream.getCamera().getDefaultHeight();
        if (defWidth >= defheight)
        {
            // The larger camera dimension is divided by the matching view dimension, then
            // multiplied by 4. Example: 1920 wide camera, 960 wide view gives 2 x 4 = 8.
            m_maxZoomScale = defWidth / getWidth();
        } else
        {
            m_maxZoomScale = defheight / getHeight();
        }
        // Increase the maximum zoom scale as a multiple of the optical size.
        m_maxZoomScale *= 4;
    }

    /** @brief Change the scale of the camera stream to match the new matrix scale */
    private void updateStreamZoom()
    {
        if (this.m_stream == null)
        {
            return;
        }

        // Get the zoom scale.
        float[] matrixValues = new float[9];

        // Fill in the matrix array with values from current matrix.
        m_roiMatrix.getValues(matrixValues);
        // The stream is never asked for a zoom below 1.
        float scale = matrixValues[Matrix.MSCALE_X];
        if (scale < 1)
        {
            scale = 1;
        }

        // Get the current image rect.
        RectF imageRect = getImageRect(matrixValues);
        RectF visibleRect = getVisibleRect(matrixValues);
        // Constrain the visible rect within the image rect.
        if (!visibleRect.intersect(imageRect))
        {
            // With no overlap the stream is left unchanged.
            return;
        }

        // Remove the image rect's offset from the visible rect.
        visibleRect.offset(-imageRect.left, -imageRect.top);

        float imageWidth = imageRect.right - imageRect.left;
        float imageHeight = imageRect.bottom - imageRect.top;

        CGSize imageSize = new CGSize(imageWidth, imageHeight);

        // Calculate the view's center offset in the image.
        float x = 0;
        float y = 0;

        if (imageSize.width > 0)
        {
            // This stores the view center as a fraction of the image. Example: visible left 400,
            // view 800, image 1600 gives (400 + 400) / 1600 = 0.5.
            x = (visibleRect.left + (getWidth() / 2.0f)) / imageSize.width;
        }

        if (imageSize.height > 0)
        {
            y = (visibleRect.top + (getHeight() / 2.0f)) / imageSize.height;
        }

        // Update the stream.
        m_stream.setZoomScale(scale);
        m_stream.setContentOffsetRatio(new PointF(x, y));

        logString("updateStreamZoom scale: " + scale);
        logString("updateStreamZoom x: " + x + " y: " + y);
    }

    private void centerImage()
    {
        // This needs a drawable set and a laid-out view. m_matrix becomes the view's own image
        // matrix.
        m_matrix = getImageMatrix();

        CGRect imageRect = new CGRect(0, 0, getDrawable().getIntrinsicWidth(),
                getDrawable().getIntrinsicHeight());
        CGRect imageViewRect = new CGRect(0, 0, getWidth(), getHeight());

        m_matrix.setRectToRect(imageRect.toRectF(), imageViewRect.toRectF(),
                Matrix.ScaleToFit.CENTER);
        setImageMatrix(m_matrix);
    }

    private CGSize getScreenSize(float[] matrixValues)
    {
        float scale = matrixValues[Matrix.MSCALE_X];

        // Calculate the new image's ROI on the screen (size and coordinates).
        float width = getWidth() * scale;
        float height = getHeight() * scale;
        return new CGSize(width, height);
    }

    private RectF getImageRect(float matrixValues[])
    {
        CGSize screenSize = getScreenSize(matrixValues);
        // The stream content is fitted into the screen size and centered, leaving bars where the
        // aspect ratios differ. Callers must have checked m_stream for null.
        CGSize imageSize = m_stream.scaledSizeForMaxSize(screenSize);

        logString("getRoi screenSize: " + screenSize.toString());
        logString("getRoi imageSize: " + imageSize.toString());

        // Create the imageRect, which specifies the image area for the current scale.
        float left = (screenSize.width - imageSize.width) / 2;
        float top = (screenSize.height - imageSize.height) / 2;

        return new RectF(left, top, left + imageSize.width, top + imageSize.height);
    }

    private RectF getVisibleRect(float matrixValues[])
    {
        // The matrix translates content the opposite way to the view's window, hence the negation.
        float x = -matrixValues[Matrix.MTRANS_X];
        float y = -matrixValues[Matrix.MTRANS_Y];

        return new RectF(x, y, x + getWidth(), y + getHeight());
    }

    // Ensure the image doesn't go beyond the border of the image view.
    private void validateMatrixPosition()
    {
        if (m_stream == null)
        {
            return;
        }

        float[] matrixValues = new float[9];

        // Fill in the matrix array with values from current matrix.
        m_roiMatrix.getValues(matrixValues);
        float scale = matrixValues[Matrix.MSCALE_X];

        // Calculate the new image's ROI on the screen (size and coordinates).
        float maxWidth = getWidth() * scale;
        float maxHeight = getHeight() * scale;

        // Get the current image rect.
        RectF imageRect = getImageRect(matrixValues);
        RectF visibleRect = getVisibleRect(matrixValues);

        // Constrain the ROI within the image rect.
        float imageWidth = imageRect.right - imageRect.left;
        float imageHeight = imageRect.bottom - imageRect.top;

        float x = visibleRect.left;
        float y = visibleRect.top;

        // When the image is wider than the view, the window is held within the image's edges.
        // Otherwise it is held within 0 and the scaled view width, so it can show the bars.
        if (imageWidth > getWidth())
        {
            maxWidth = imageRect.right;
        } else
        {
            imageRect.left = 0;
        }

        if (imageHeight > getHeight())
        {
            maxHeight = imageRect.bottom;
        } else
        {
            imageRect.top = 0;
        }

        if (x < imageRect.left)
        {
            x = imageRect.left;
        } else if (x + getWidth() > maxWidth)
        {
            x = maxWidth - getWidth();
        }

        if (y < imageRect.top)
        {
            y = imageRect.top;
        } else if (y + getHeight() > maxHeight)
        {
            y = maxHeight - getHeight();
        }

        float xOff = visibleRect.left - x;
        float yOff = visibleRect.top - y;

        // Adjust the offset so the visible rect is positioned in the image.
        if (xOff != 0 || yOff != 0)
        {
            // The same correction goes to both matrices so they stay in step.
            m_roiMatrix.postTranslate(xOff, yOff);
            m_matrix.postTranslate(xOff, yOff);
        }
    }

    /** Determine the space between the first two fingers */
    private float spacing(MotionEvent event)
    {
        // This needs at least two pointers. It is only called on a second pointer down or in Zoom
        // mode, which ends when any pointer goes up.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /** Calculate the mid point of the first two fingers */
    private void calculateMidPoint(PointF point, MotionEvent event)
    {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    private void logString(String logStr)
    {
        if (m_bDebugLog)
        {
            Log.i(mk_Tag, logStr);
        }
    }
}
