/*
 * Shows one camera stream as a series of polled still images inside an inflated layout with a
 * title bar, spinner, error label, timestamp, edit buttons and a microphone control. setStream
 * binds a CameraStream, and start registers the view as an observer of MainController's network,
 * which answers requestImageForStream. update moves each notification onto the UI thread, where
 * processUpdateOnUI shows the frame and asks for the next one, so frames keep coming until stop or
 * clear unregisters the view and cancels pending handler work. Failed requests go through
 * handleImageStreamError, which retries at once or after 5 s and may show an error label after 15
 * s. Audio input is enabled through local broadcasts after checkAudioSupport, and taps become
 * single or double click callbacks.
 */
package com.obtetra.accmobile.library.video;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtetra.accmobile.library.CGRect;
import com.obtetra.accmobile.library.CGSize;
import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.NotificationBannerManager;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.audio.LevelMeterListener;
import com.obtetra.accmobile.library.audio.LevelMeterState;
import com.obtetra.accmobile.library.audio.MicrophoneUtilityListener;
import com.obtetra.accmobile.library.audio.MicrophoneUtilityView;
import com.obtetra.accmobile.library.common.DeviceUtility;
import com.obtetra.accmobile.library.common.Utility;
import com.obtetra.accmobile.library.webservice.Camera;
import com.obtetra.accmobile.library.webservice.CameraResult;
import com.obtetra.accmobile.library.webservice.CameraStream;
import com.obtetra.accmobile.library.webservice.NetworkError;
import com.obtetra.accmobile.library.webservice.StreamImageResult;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Observer for network results, ImageUpdateCallback so ViewportImage reports pan and
 * zoom through imageViewDidScroll, the gesture listeners for tap detection, and the level meter
 * and microphone button listeners for audio input.
 */
public class Viewport extends LinearLayout implements Observer, ImageUpdateCallback, GestureDetector.OnDoubleTapListener,
                                                         GestureDetector.OnGestureListener, LevelMeterListener, MicrophoneUtilityListener
{
	/**
	 * Receives the taps recognised by m_gestureDetector; it is set through
	 * setViewportClickListener and nulled in finalize.
	 */
	public interface onViewportClickListener
	{
		public void onSingleClickOnViewport(Viewport viewport);

		public void onDoubleClickOnViewport(Viewport viewport);
	}

	protected onViewportClickListener m_viewportClickListener;

	private static final String mk_logTag = "ACCViewPort";

	// MEMBER VARIABLES
	private Context m_ctx;
	private ViewportImage m_image; // viewport image
	private ProgressBar m_bigSpinner;
	private ViewGroup m_titleBar;
	private TextView m_label; // title label
	private TextView m_errorLabel; // error label
	private TextView m_timestamp;
	private ImageButton m_deleteButton;
	private ImageButton m_addButton;
	private GestureDetector m_gestureDetector; // single/double tap listener

	/**
	 * Local broadcast receivers created by registerAudioPostObserver; they are kept so that a
	 * later registration, resetAudioView or finalize can unregister them.
	 */
	private BroadcastReceiver m_audioPostSupport;
	private BroadcastReceiver m_audioPostResult;
	/**
	 * Manager the receivers were registered with; it stays null until registerAudioPostObserver
	 * runs.
	 */
	private LocalBroadcastManager m_lbm;
    /**
     * Stream being shown; null means the viewport is empty, as isEmpty reports.
     */
    private CameraStream m_stream;
	private MicrophoneUtilityView m_microphoneUtilityView;

	/**
	 * True while the view is not observing the network; start and stop check it so each acts only
	 * once in a row, and processUpdateOnUI ignores frames that arrive while it is set.
	 */
	private boolean m_bStopped = true;
	/**
	 * Set only inside load, so that the setStream call made there binds the stream without
	 * starting it.
	 */
	private boolean m_bLoading = false;
	/**
	 * Whether the camera reported audio input support; it is saved in the instance state so a
	 * restored view enables the microphone without asking again.
	 */
	private boolean m_bIsAudioInEnabled = false;

    /**
     * Created on the thread that constructs the view, so its delayed runnables run there; stop and
     * init remove everything posted to it.
     */
    private Handler m_handler = new Handler();
    /**
     * Delayed image request, posted by requestImageWithDelay(true) after an unlisted error code.
     */
    private Runnable m_imageRequestRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            MainController.getNetwork().requestImageForStream(m_stream);
        }
    };

    /**
     * Last unlisted error and the time a run of that error code began; showErrorMessage compares
     * this time against 15000 ms.
     */
    private NetworkError m_lastReportedError;
    private Date m_lastReportedErrorTime;
    /**
     * Posted 15000 ms after an unlisted error to decide whether an error label should appear.
     */
    private ViewportRunnable m_showErrorRunnable = new ViewportRunnable(this)
    {
        @Override
        public void run()
        {
            m_viewPort.showErrorMessage();
        }
    };

    // these parameters are used to keep track of the pan/zoom environment of the camera; i.e. if nothing changed don't do anything
    private CGRect m_currentRoi = new CGRect();
    private CGSize m_currentImageSize = new CGSize();

    /**
     * Both constructors finish in create, so the inflated children exist before any other method
     * runs.
     */
    public Viewport(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        create(context);
    }

    public Viewport(Context context)
    {
        super(context);
        create(context);
    }

	/**
	 * Inflates R.layout.viewport into this view, caches its children, and wires the image callback
	 * and the gesture detector. It then resets everything through init, which needs the cached
	 * children to be found first.
	 */
	private void create(Context context)
	{
        setOrientation(VERTICAL);
        m_ctx = context;
        LayoutInflater.from(context).inflate(R.layout.viewport, this, true);
        m_image = (ViewportImage) findViewById(R.id.image);
        m_image.setCallback(this);
        m_label = (TextView) findViewById(R.id.label);
		m_errorLabel = (TextView)findViewById(R.id.errorLabel);
        m_bigSpinner = (ProgressBar)findViewById(R.id.noImageProgress);
        m_titleBar = (ViewGroup) findViewById(R.id.titleBar);
        m_timestamp = (TextView)findViewById(R.id.timestamp);
        m_deleteButton = (ImageButton)findViewById(R.id.deleteButton);
        m_addButton = (ImageButton)findViewById(R.id.addButton);

		// The detector gets its events from onInterceptTouchEvent and onTouchEvent below.
		this.m_gestureDetector = new GestureDetector(context, this);
		this.m_gestureDetector.setOnDoubleTapListener(this);

		m_microphoneUtilityView = (MicrophoneUtilityView)findViewById(R.id.mic_utility_view);

        // clear the video image view.
        init();
	}

    /**
     * Returns the view to its empty state: it hides the title bar, spinner, error label and edit
     * buttons, drops the stream, shows the logo, unregisters from the network and cancels pending
     * requests and error checks. Unlike stop, it does not call closeStreams.
     */
    private void init()
    {
        m_titleBar.setVisibility(INVISIBLE);
        m_bigSpinner.setVisibility(GONE);
        m_label.setText(null);
		m_errorLabel.setText(null);
		m_errorLabel.setVisibility(GONE);
        setEditable(false);
        m_stream = null;
        m_image.setStream(null);
        // With a null bitmap, setImage shows the logo on a white background.
        setImage(null, null);
        // force the View to unregister from the network
        MainController.getNetwork().deleteObserver(this);
        m_bStopped = true;
        m_handler.removeCallbacksAndMessages(null);
    }

	/**
	 * Runs when the view is garbage collected; it clears the click listener and unregisters any
	 * audio receivers still held, printing failures instead of propagating them.
	 */
	@Override
	public void finalize()
	{
		this.m_viewportClickListener = null;
		try {
			super.finalize();
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}

		//Unregister receivers
		try {
			if(this.m_lbm!=null) {
				if (m_audioPostSupport != null) {
					this.m_lbm.unregisterReceiver(m_audioPostSupport);
				}
				if (m_audioPostResult != null) {
					this.m_lbm.unregisterReceiver(m_audioPostResult);
				}
			}
		}catch (Throwable throwable)
		{
			throwable.printStackTrace();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

    /**
     * Only the audio input flag is added to the framework's saved state; the stream is not part of
     * it, and archive produces the stream's JSON form instead.
     */
    @Override
    public Parcelable onSaveInstanceState()
    {
        Parcelable superState = super.onSaveInstanceState();
        ViewportSavedState ss = new ViewportSavedState(superState);
        ss.setIsAudioInEnabled(m_bIsAudioInEnabled);
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state)
    {
        // Any other state type is passed to the superclass unchanged.
        if( state instanceof ViewportSavedState )
        {
            ViewportSavedState ss = (ViewportSavedState)state;
            super.onRestoreInstanceState(ss.getSuperState());
            m_bIsAudioInEnabled = ss.getIsAudioInEnabled();
        }
        else
        {
            super.onRestoreInstanceState(state);
        }
    }

// PUBLIC METHODS
    public CameraStream getStream()
    {
        return m_stream;
    }

	/**
	 * Binds a stream and optionally starts polling it, while a null stream clears the viewport. In
	 * edit mode the add button becomes a delete button because the viewport is no longer empty.
	 * showLoadingState may clear the stream's cached image before start looks for it.
	 */
	public void setStream(CameraStream stream, boolean start)
    {
        if (stream == null)
        {
            clear();
            return;
        }
        // A started viewport stops its old stream first, so that start() below starts this one.
        if (stream != m_stream)
        {
            stop();
        }
        m_stream = stream;
        m_image.setStream(stream);
        if( isEditable() )
        {
            m_addButton.setVisibility(GONE);
            m_deleteButton.setVisibility(VISIBLE);
        }
        setLabel(stream.getCamera().getName());
        showLoadingState();
        // During load m_bLoading is true, so the stream is bound here but not started.
        if( !m_bLoading && start )
        {
            start();
        }
    }

    /**
     * Restores a stream from the "stream_key" object that archive writes. For example, an archive
     * whose rebuilt stream has a camera goes through setStream(stream, true), but m_bLoading keeps
     * it stopped, so the caller has to call start. A missing key or camera leaves the viewport
     * unchanged.
     */
    public void load(JSONObject archive)
    {
        m_bLoading = true;
        JSONObject jstream = archive.optJSONObject("stream_key");

        if( jstream != null )
        {
            CameraStream stream = new CameraStream(jstream);

            // note: at this point, the stream does not have a camera or a network. If the stream doesn't have a camera, we can't register this stream
            if( stream.getCamera() != null )
            {
                setStream(stream, true);
            }
        }
        m_bLoading = false;
    }

    /**
     * Serialises the current stream under "stream_key"; an empty viewport yields an empty object,
     * and a JSONException is swallowed.
     */
    public JSONObject archive()
    {
        JSONObject result = new JSONObject();
        try
        {
            if( m_stream != null )
                result.put("stream_key", m_stream.archive());
        }
        catch( JSONException e )
        {
        }
        return result;
    }

	/**
	 * Begins polling by registering as a network observer. Only when the view has a non-zero width
	 * and height does it reset the zoom, push the current ROI to the stream, show any cached frame
	 * and request images. With a width or height of 0 the view is still registered and marked
	 * started, but no request is sent here; a later imageViewDidScroll or an error-free
	 * CameraResult sends one.
	 */
	public void start()
    {
        if (isEmpty())
            return;
        if (!isStopped())
            return; // we're already started
        MainController.getNetwork().addObserver(this);
        if (getWidth() != 0 && getHeight() != 0)
        {
            m_image.resetStreamZoom();
            m_image.updateTargetSize();
            // With null arguments, imageViewDidScroll takes the ROI from m_image, sets it on the
            // stream and requests a frame.
            imageViewDidScroll(null, null);
            if(m_stream.getCachedImageResult()!=null){
                setImage(m_stream.getCachedImageResult());
            }
            requestImage();
        }
        // Shows the spinner without removing the image, so a cached frame set above stays visible
        // under it; the next setImage hides the spinner again.
        showLoadingSpinner(false);
        m_bStopped = false;
    }

	/**
	 * Ends polling if the viewport was started: it closes the stream on the network, unregisters
	 * as an observer and cancels pending delayed requests and error checks. A second call returns
	 * at once.
	 */
	public void stop()
    {
        if (isStopped())
            return;

        // we're currently started; stop it
        if(m_stream != null)
        {
            MainController.getNetwork().closeStreams(m_stream);
        }
        // force the View to unregister from the network
        MainController.getNetwork().deleteObserver(this);
        m_bStopped = true;
        m_handler.removeCallbacksAndMessages(null);
    }

    private boolean isStopped()
    {
        return m_bStopped;
    }

    // show the given image, or the logo when there is none
    private void setImage(Bitmap bitmap, CGRect roi)
    {
        // Every call hides the spinner and shows the image view.
        m_image.setVisibility(VISIBLE);
        m_bigSpinner.setVisibility(GONE);
        if (bitmap == null)
        {
            m_image.setImageResource(R.drawable.logo);
            m_image.setBackgroundColor(Color.WHITE);
        }
        else
        {
            // If ViewportImage rejects the bitmap, the view is emptied on black instead of keeping
            // the previous frame.
            if (m_image.setImage(bitmap, roi))
            {
                m_image.setBackgroundColor(Color.BLACK);
            }
            else
            {
                m_image.setImageBitmap(null);
                m_image.setBackgroundColor(Color.BLACK);
            }
        }
    }

    /**
     * Shows a network frame only when a stream is bound and the result carries a bitmap, then
     * records the ROI and pixel size of that frame. A null result, or one without an image,
     * changes nothing.
     */
    private void setImage(StreamImageResult streamResult)
    {
        if (m_stream == null)
            return;
        if (streamResult == null || streamResult.getImage() == null)
        {
            return;
        }
        setImage(streamResult.getImage(), streamResult.getRoi());

        Bitmap bitmap = streamResult.getImage();
        CGSize imageSize = new CGSize(bitmap.getWidth(), bitmap.getHeight());
        // Example: a 640x480 frame with the same ROI as the previous one leaves both fields as
        // they are, while a new size or ROI replaces them.
        if (!streamResult.getRoi().equals(m_currentRoi) || !imageSize.equals(m_currentImageSize))
        {
            m_currentRoi = streamResult.getRoi();
            m_currentImageSize = imageSize;
        }
    }

    // set the label for this viewport
    private void setLabel(String label)
    {
        // A null label leaves both the text and the title bar as they are.
        if (label != null)
        {
            m_label.setText(label);
			this.m_titleBar.setVisibility(VISIBLE);
        }
    }

	/**
	 * Non-null text shows the label. Null hides a visible label with INVISIBLE, which keeps its
	 * space, whereas init hides it with GONE.
	 */
	private void setErrorLabel(String errorLabel)
	{
		if (errorLabel != null)
		{
			m_errorLabel.setText(errorLabel);
			m_errorLabel.setVisibility(VISIBLE);
		} else if (m_errorLabel.getVisibility() == VISIBLE) {
			m_errorLabel.setText("");
			m_errorLabel.setVisibility(INVISIBLE);
		}
	}
    // release the resources held by this viewport and prepare it for recycling
    public void clear()
    {
        init();
    }

	/**
	 * Decides whether to show the spinner and drop the cached frame. In record mode the spinner is
	 * skipped only when a cached result exists and is recorded, so that frame survives for start.
	 * In live mode the spinner always appears and the cached frame is dropped.
	 */
	private void showLoadingState()
	{
		if( m_stream != null )
		{
			if( m_stream.getRecordMode())
			{
				if( m_stream.getCachedImageResult() == null)
				{
					showLoadingSpinner();
				}else if( !m_stream.getCachedImageResult().isRecorded() )
				{
					showLoadingSpinner();
				}
			}
			else
			{
				showLoadingSpinner();
			}
		}else{
			showLoadingSpinner();
		}
	}

    private void showLoadingSpinner()
    {
        showLoadingSpinner(true);
    }

    /**
     * When removeImage is true, the image is hidden and the stream's cached result is cleared, so
     * start will not redisplay it; when false, the spinner only overlays the image.
     */
    private void showLoadingSpinner(boolean removeImage)
    {
        m_bigSpinner.setVisibility(VISIBLE);
        if(removeImage)
        {
            m_image.setVisibility(INVISIBLE);
            m_stream.setCachedImageResult(null);
        }
    }

	// return boolean indicating whether the viewport is empty
	public boolean isEmpty()
	{
		return (m_stream == null);
	}

	// return boolean indicating whether the viewport is displaying the Waiting spinner
	public boolean isWaiting()
	{
		if( m_bigSpinner != null )
		{
		    return m_bigSpinner.getVisibility() == VISIBLE;
		}
		return false;
	}

	// return boolean indicating whether the viewport is displaying the error label
	public boolean isDisplayingError()
	{
		if( m_errorLabel != null )
		{
			return m_errorLabel.getVisibility() == VISIBLE;
		}
		return false;
	}

	/**
	 * True whenever the view is attached to a parent, whatever its visibility flag or position on
	 * screen.
	 */
	public boolean isVisible()
	{
	    return (this.getParent() != null);
	}

    /**
     * Shows a date and time with the year and abbreviated names. In record mode it uses the
     * recorded video time from the settings, otherwise the current time. A stream has to be bound.
     */
    public void timestamp()
    {
        Date dateTime;

        if (m_stream.getRecordMode()) {
            dateTime = MainController.getSettings().getRecordedVideoDateTime();
        }else{
            dateTime = new Date();
        }
        String timeString = DateUtils.formatDateTime(m_ctx, dateTime.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_SHOW_YEAR|DateUtils.FORMAT_ABBREV_ALL);
        m_timestamp.setText(timeString);
		m_timestamp.setVisibility(View.VISIBLE);
    }

    public  void untimestamp()
    {
        m_timestamp.setVisibility(View.GONE);
		m_timestamp.setText("");
    }

    /**
     * Returns the displayed text, which is empty after untimestamp.
     */
    public String getTimestamp()
    {
        return (String)m_timestamp.getText();
    }

    /**
     * Gives the delete button's bounds in screen coordinates; for example, a 48x48 button at (100,
     * 200) gives Rect(100, 200, 148, 248).
     */
    public Rect getDeleteButtonRect()
    {
        int[] loc = new int[2];
        m_deleteButton.getLocationOnScreen(loc);
        return new Rect(loc[0],
                        loc[1],
                        loc[0] + m_deleteButton.getWidth(),
                        loc[1] + m_deleteButton.getHeight());
    }

    /**
     * In edit mode an empty viewport offers the add button and a filled one the delete button;
     * leaving edit mode hides both.
     */
    public void setEditable(boolean editable)
    {
        if( editable )
        {
            if( isEmpty() )
            {
                m_addButton.setVisibility(View.VISIBLE);
                m_deleteButton.setVisibility(View.GONE);
            }else{
                m_addButton.setVisibility(View.GONE);
                m_deleteButton.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            m_addButton.setVisibility(View.GONE);
            m_deleteButton.setVisibility(View.GONE);
        }
    }

    /**
     * Edit mode is not stored on its own; it is read from either button being visible, so init,
     * which calls setEditable(false), also leaves edit mode.
     */
    public boolean isEditable()
    {
        if( m_addButton != null && m_addButton.getVisibility() == View.VISIBLE )
            return true;
        if( m_deleteButton != null && m_deleteButton.getVisibility() == View.VISIBLE )
            return true;
        return false;
    }

    public void setFullscreen(boolean fullscreen)
    {
        this.m_image.setFullScreen(fullscreen);
    }

    /**
     * Reports the image's full-screen flag, as set through setFullscreen.
     */
    public boolean is1x1()
    {
        return this.m_image.isFullScreen();
    }

	// return the rect of this view
	public Rect getRect()
	{
		// Uses local coordinates with the origin at the view's own top-left corner; getFrame below
		// gives screen coordinates.
		return new Rect(0, 0, getWidth(), getHeight());
	}

	/**
	 * Same size as getRect, but offset to the view's position on screen.
	 */
	public Rect getFrame()
	{
		int[] loc = new int[2];
		getLocationOnScreen(loc);
		return new Rect(loc[0], loc[1], loc[0] + getWidth(), loc[1] + getHeight());
	}

	public void setIgnoreTouches(boolean ignoreTouches)
	{
	    m_image.setIgnoreTouches(ignoreTouches);
	}

	@Override
	public void setOnClickListener(OnClickListener listener)
	{
		super.setOnClickListener(listener);
		// this method overrides the setOnClickListener in the super class. The super class's default functionality involves
		// manually processing the touch events and firing a click when a button is let up. However, this viewport contains
		// an image view that overrides the onTouchEvent() method, and because the viewport never recieves a getMotionEvent
		// b/c the image view overrides this, we need to forward the ClickListener stuff to the image view too
		this.m_image.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				performClick();
			}
		});
	}

	@Override
	public void setOnCreateContextMenuListener(OnCreateContextMenuListener l)
	{
		super.setOnCreateContextMenuListener(l);
		// this method overrides the setOnCreateContextMenuListener in the super class. The super class's default functionality involves
		// manually processing the long press touch event and firing a onCreateContextMenu when event is detected. However, this viewport contains
		// an image view that overrides the onTouchEvent() method, and because the viewport never recieves a getMotionEvent
		// b/c the image view overrides this, we need to forward the onCreateContextMenuListener stuff to the image view too
		this.m_image.setOnCreateContextMenuListener(new OnCreateContextMenuListener()
		{
			 @Override
			 public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				Viewport.this.onCreateContextMenu(menu);
			}
		});
	}

	/**
	 * Draws a rectangle trace over the image; null removes the trace.
	 */
	public void setFeedback(CGRect roi)
	{
	    if( roi == null )
	        m_image.setTraceFeedback(null);
	    else
	        m_image.setTraceFeedback(roi.toRectF());
	}

	/**
	 * Draws the tap marker bitmap at a point, decoding the drawable again on each call; null
	 * removes the trace.
	 */
	public void setFeedback(PointF point)
	{
	    if( point == null )
	        m_image.setTraceFeedback(null);
	    else
	    {
	        Bitmap bitmap = BitmapFactory.decodeResource(m_ctx.getResources(), R.drawable.ptz_tap);
	        m_image.setTraceFeedback(bitmap, point);
	    }
	}

	//Set listener
	public void setViewportClickListener(onViewportClickListener viewportClickListener)
	{
		this.m_viewportClickListener = viewportClickListener;
	}

	/**
	 * Passes a null trace with a delay, so ViewportImage removes the trace after that delay.
	 */
	public void clearFeedback(long delay)
	{
	    m_image.setTraceFeedback(null, delay);
	}

	/**
	 * Converts a point on the image into a field-of-view ROI, computed by ViewportImage.
	 */
	public CGRect getFovRoiForPoint(PointF point)
	{
	    return m_image.getFovRoiForPoint(point);
	}

	public CGRect getFovRoiForRect(CGRect mappedRect)
	{
	    return m_image.getFovRoiForRect(mappedRect);
	}

    // EVENT HANDLING
    public void handleMemoryWarning()
    {
        // Drops the displayed bitmap and the stream's cached frame; the next network frame
        // repaints the view.
        m_image.setImageBitmap(null);
        if(m_stream!=null) {
            m_stream.clearCachedImageResult();
        }
    }

    /**
     * Called by ViewportImage after a pan or zoom, and by start with nulls. The new ROI, or the
     * image's current ROI, is set on the stream before a fresh frame is requested, so a stream has
     * to be bound.
     */
    @Override
    public void imageViewDidScroll(ViewportImage image, CGRect zoomRoi)
    {
        CGRect roi;

        if (zoomRoi != null)
            roi = zoomRoi;
        else
            roi = m_image.getRoi();
        if (roi != null)
            m_stream.setSourceRoi(roi);
        requestImage();
    }

    /**
     * Observer callback from the network Observable; the work is posted to this view's message
     * queue so that processUpdateOnUI runs on the UI thread, whichever thread sent the
     * notification.
     */
    @Override
    public void update(final Observable observable, final Object arg)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                processUpdateOnUI(observable, arg);
            }
        });
    }

    /**
     * Handles only results for this exact stream object or camera object. A frame with no error,
     * an image, and a recorded flag that matches the stream's mode clears the error label, is
     * shown, and triggers the next request, which keeps polling going. In the remaining branch the
     * error is null, so handleImageStreamError returns at once.
     */
    public void processUpdateOnUI(Observable observable, Object arg)
    {
        if( m_stream == null )
            return;
        if (arg instanceof StreamImageResult)
        {
            StreamImageResult streamResult = (StreamImageResult) arg;
            if (m_stream == streamResult.getStream())
            {
                if (m_bStopped)
                { // our stream map may have been updated due to an async response arriving; since we're stopped, don't act on the response
                    return;
                }
                if( streamResult.getError() != null )
                    handleImageStreamError(streamResult.getError());
                else if (streamResult.getImage() != null && streamResult.isRecorded() == m_stream.getRecordMode())
                {
                    setErrorLabel(null);
                    setImage(streamResult);
                    requestImage();
                }
                else
                    handleImageStreamError(streamResult.getError());
            }
        }
        else if (arg instanceof CameraResult)
        {
            // A camera result without an error requests a frame again, while one with an error
            // goes through the same handling as image errors.
            CameraResult result = (CameraResult) arg;
            if( m_stream.getCamera() == result.getCamera())
            {
                if( result.getError() != null )
                    handleImageStreamError(result.getError());
                else
                    requestImage();
            }
        }
	}

	/**
	 * Checks if audio input is supported by the stream's camera
	 */
	public void checkAudioSupport(Activity activity)
	{
		/**
		 * Init the microphone needed object to check audio support
		 */
		MainController.getAudioInput().setAudioActivity(new WeakReference<>(activity));

		// If support was already confirmed, possibly from restored state, the microphone is
		// enabled at once. Otherwise a support check is sent, and its answer arrives as the
		// "network.audiopost.support" broadcast handled below. A stream has to be bound.
		if(this.m_bIsAudioInEnabled)
		{
			m_microphoneUtilityView.setState(MicrophoneUtilityView.MicrophoneUtilityState.ENABLE);
			MainController.getAudioInput().setCameraAudioDestination(m_stream.getCamera());
		}else
		{
			MainController.getAudioInput().checkAudioInSupport(m_stream.getCamera());
		}

		// register notification
		registerAudioPostObserver(activity);

		m_microphoneUtilityView.setListener(this);
	}

	/**
	 * Creates two receivers: one enables audio when the support check reports code 0, and the
	 * other stops recording when an audio post reports a non-zero code. If MainController has no
	 * LocalBroadcastManager, neither receiver is registered.
	 */
	private void registerAudioPostObserver(Activity activity) {
		// Receivers of an earlier call are unregistered before the fields are replaced.
		if (this.m_lbm != null && m_audioPostSupport != null) {
			this.m_lbm.unregisterReceiver(m_audioPostSupport);
			this.m_lbm.unregisterReceiver(m_audioPostResult);
		}
		//Register BroadcastReceiver for audio support check
		m_audioPostSupport = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				NetworkError networkError = intent.getParcelableExtra("network.extra.networkerror");

				//Check if there is an error
				if (networkError.getCode() == 0) {
					m_bIsAudioInEnabled = true;

					//Show the microphone utility view
					m_microphoneUtilityView.setState(MicrophoneUtilityView.MicrophoneUtilityState.ENABLE);
					MainController.getAudioInput().setCameraAudioDestination(m_stream.getCamera());
				}
			}
		};

		//Register BroadcastReceiver for audio post results
		m_audioPostResult = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				//Check if result is positive or negative
				NetworkError networkError = intent.getParcelableExtra("network.extra.networkerror");

				//If there is an error, terminate audio input operation
				if (networkError.getCode() != 0) {
					MainController.getAudioInput().stopRecording();
				}
			}
		};

		this.m_lbm = MainController.getInstance().getLocalBroadcastManager();
		if (this.m_lbm != null) {
			//Register BroadcastReceiver
			this.m_lbm.registerReceiver(m_audioPostSupport, new IntentFilter("network.audiopost.support"));
			this.m_lbm.registerReceiver(m_audioPostResult, new IntentFilter("network.audiopost.result"));
		}
	}

	/**
	 * Reset microphone view in viewport
	 */
	public void resetAudioView()
	{
		//Close the audio stream and stop recording
		MainController.getAudioInput().cleanup();

		//Remove notification
		this.m_lbm.unregisterReceiver(m_audioPostSupport);
		// Relies on m_lbm and the receivers set by an earlier checkAudioSupport.
		this.m_lbm.unregisterReceiver(m_audioPostResult);

		// destroy microphone view
		m_microphoneUtilityView.setState(MicrophoneUtilityView.MicrophoneUtilityState.DISABLE);
		m_microphoneUtilityView.setListener(null);
	}

	/**
	 * Registers this view for level callbacks at an interval of k_meterRefreshPeriodMs / 1000.0 =
	 * 50.0 / 1000.0 = 0.05, which converts milliseconds to seconds, and then starts recording.
	 */
	public void startStreamingAudio()
	{
		MainController.getAudioInput().setLevelCallback(this);
		MainController.getAudioInput().setLevelInterval(k_meterRefreshPeriodMs / 1000.0);

		MainController.getAudioInput().startRecording();
	}

	public void stopStreamingAudio()
	{
		MainController.getAudioInput().stopRecording();
	}

	/**
	 * Level updates that arrive while not recording are ignored; otherwise the peak power drives
	 * the microphone meter.
	 */
	@Override
	public void updateLevelMeter(LevelMeterState state)
	{
		if (!MainController.getAudioInput().isRecording()) {
			//Do not update the level meter as we are not recording
			return;
		}

		float level = state.getPeakPower();

		m_microphoneUtilityView.updateLevelMeter(level);
	}

	/**
	 * Delay in milliseconds before a retry after an unlisted error code; it is also the delay that
	 * gets logged.
	 */
	private static final int k_imageRequestDelay = 5000;
	private static final double k_meterRefreshPeriodMs = 50.0;

	/**
	 * Pressing the microphone button locks the activity's orientation, pauses notification banners
	 * and starts recording; m_ctx has to be an Activity for the cast.
	 */
	@Override
	public void holdingMicrophoneButtonBegan()
	{
		DeviceUtility.lockActivityOrientation((Activity)this.m_ctx);
		NotificationBannerManager.getInstance().pause();
		startStreamingAudio();
	}

	/**
	 * Releasing the button reverses each step of holdingMicrophoneButtonBegan.
	 */
	@Override
	public void holdingMicrophoneButtonEnded()
	{
		DeviceUtility.unlockActivityOrientation((Activity)this.m_ctx);
		NotificationBannerManager.getInstance().resume();
		stopStreamingAudio();
	}

	/**
	 * True queues m_imageRequestRunnable to run after 5000 ms on m_handler, and false requests at
	 * once; stop and init cancel queued requests.
	 */
	private void requestImageWithDelay(Boolean reportedError)
    {
        if (reportedError)
        {
            m_handler.postDelayed(m_imageRequestRunnable, k_imageRequestDelay);
        }
        else
        {
            MainController.getNetwork().requestImageForStream(m_stream);
        }
    }

    private void requestImage()
    {
        requestImageWithDelay(false);
    }

    /**
     * A null error is ignored and the listed codes are retried at once. Any other code schedules
     * showErrorMessage after 15000 ms and a retry after 5000 ms, each failure posting its own
     * check. The time is reset only when the code changes, so it marks the start of a run: for
     * example, the same unlisted code at t=0, 5 s and 10 s keeps t=0, and the check posted at t=0
     * fires at 15 s with delta 15000.
     */
    private void handleImageStreamError(NetworkError error)
    {
	    if( error == null )
	        return;
        int delay = 0;
        String stream = "null";
        if( m_stream != null )
            stream = m_stream.getStreamId();
        switch (error.getCode())
        {
            case -10000:
            case -1011:
            case -500:
            case 0:
            case 400:
                //keep trying if we had any intermittent networking problems
            case -10004:
            case -10003:
                requestImage();
                break;

            default:
                if( m_lastReportedError == null || m_lastReportedError.getCode() != error.getCode())
                {
                    m_lastReportedErrorTime = new Date();
                    m_lastReportedError = error;
                }
                m_handler.postDelayed(m_showErrorRunnable, 15000);
                // there may have been an intermittent networking error; try again later
                delay = k_imageRequestDelay;
                requestImageWithDelay(true);
                break;
        }
        Log.v(mk_logTag, "Image request failed. Delay:" + delay + "ms, Stream:" + stream +  " code: " + error.getCode());
    }

    /**
     * Builds the visible error from the last recorded error. A message equal to the
     * ConnectionFailure string is shown at once, replaced by the not-connected text if the camera
     * reports no connection. Other errors wait until their run is at least 15000 ms old and then
     * show not connected, not active, or the error's own text. The three formatted generic
     * messages only restore the loading state, without a label.
     */
    private void showErrorMessage()
    {
        Date now = new Date();
        long delta = now.getTime() - m_lastReportedErrorTime.getTime();
        NetworkError error = m_lastReportedError;
        Camera camera = m_stream.getCamera();
        String errorMessage = null;
        if( Utility.getResourceString(R.string.ConnectionFailure).equals(error.getMessage()))
        {
            if( !camera.isConnected() )
            {
                errorMessage = getResources().getString(R.string.ViewPortNotConnected);
            }
            else
            {
                errorMessage = Utility.getResourceString(R.string.ConnectionFailure);
            }
        }
        else if( delta >= 15000 )
        {
            if( !camera.isConnected() )
            {
                errorMessage = getResources().getString(R.string.ViewPortNotConnected);
            }
            else if( !camera.isActive() )
            {
                errorMessage = getResources().getString(R.string.ViewPortNotActive);
            }
            else
            {
                // Each template is formatted with the error code and compared with the message, so
                // only messages built from those templates for this code match.
                if( (String.format(Utility.getResourceString(R.string.WebServiceGenericError), error.getCode())).equals(error.getMessage())
                 || (String.format(Utility.getResourceString(R.string.ImageRequestError), error.getCode())).equals(error.getMessage())
                 || (String.format(Utility.getResourceString(R.string.WebServiceProtocolError), error.getCode())).equals(error.getMessage()))
                {
                    showLoadingState();
                }
                else
                {
                    errorMessage = error.getMessage();
                }
            }
        }
        // showLoadingState may hide the image and show the spinner before the label appears.
        if( errorMessage != null )
        {
            showLoadingState();
            setErrorLabel(errorMessage);
        }
    }

	// GESTURE METHODS
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The detector sees every event on its way to the children, and super's result is returned
		// so that the children, such as ViewportImage, still receive the gesture.
		this.m_gestureDetector.onTouchEvent(ev);
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Does the same for events that reach the viewport itself.
		this.m_gestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	/**
	 * Fires only after the double-tap timeout rules out a second tap, so a double tap is never
	 * also reported as a single click; returning false leaves the event unconsumed.
	 */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e)
	{
		if (m_viewportClickListener != null)
		{
			m_viewportClickListener.onSingleClickOnViewport(this);
		}
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e)
	{
		if (m_viewportClickListener != null)
		{
			// Reported on the second tap; returning false leaves the event unconsumed.
			m_viewportClickListener.onDoubleClickOnViewport(this);
		}

		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		// The remaining gesture callbacks do nothing and consume nothing.
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}


	/**
	 * Parcelable view state holding only the audio input flag on top of the superclass state.
	 * writeToParcel and the Parcel constructor have to use the same order: superclass state first,
	 * then one byte.
	 */
	static class ViewportSavedState extends BaseSavedState
	{
		private boolean m_bIsAudioInEnabled = false;

		ViewportSavedState(Parcelable parcelable)
		{
			super(parcelable);
		}

		@Override
		public void writeToParcel(Parcel out, int flags)
		{
			super.writeToParcel(out, flags);
			// Stored as a single byte, 1 for true and 0 for false.
			out.writeByte((byte) (m_bIsAudioInEnabled ? 1 : 0));
		}

		/**
		 * Required by Parcelable so the framework can rebuild the state from a parcel or allocate
		 * arrays of it.
		 */
		public static final Creator<ViewportSavedState> CREATOR = new Creator<ViewportSavedState>() {
			@Override
			public ViewportSavedState createFromParcel(Parcel in) {
				return new ViewportSavedState(in);
			}

			@Override
			public ViewportSavedState[] newArray(int size) {
				return new ViewportSavedState[size];
			}
		};

		private ViewportSavedState(Parcel in)
		{
			super(in);
			m_bIsAudioInEnabled = (in.readByte() != 0);
		}

		public boolean getIsAudioInEnabled()
		{
			return m_bIsAudioInEnabled;
		}

		public void setIsAudioInEnabled(boolean value)
		{
			m_bIsAudioInEnabled = value;
		}
	}

	/**
	 * Base runnable that carries a Viewport reference; its run does nothing and is overridden by
	 * the instance in m_showErrorRunnable.
	 */
	private class ViewportRunnable implements Runnable
    {
        Viewport m_viewPort;

        public ViewportRunnable(Viewport viewport)
        {
            m_viewPort = viewport;
        }

        @Override
        public void run()
        {
        }
    }

}
