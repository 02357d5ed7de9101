/*
 * Shows one camera's video and steers that camera through MainController.getNetwork(). In button
 * mode the eight direction buttons and the zoom buttons start a pan or zoom on touch down and stop
 * it on up or cancel, each command aimed at m_viewportCamera; which buttons show depends on the
 * pan/tilt, simulated pan/tilt and zoom flags of the inherited m_updatedCamera. When the camera
 * supports relative field-of-view control, the direction pad is hidden and taps or drags on the
 * video become setPtzRelativeFov requests instead. Presets are picked in PresetsActivity, whose
 * result code carries the chosen index plus one back to onActivityResult.
 */
package com.obtetra.accmobile.library.video;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.obtetra.accmobile.library.CGRect;
import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.NotificationBanner;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.webservice.Camera;
import com.obtetra.accmobile.library.webservice.CameraStream;
import com.obtetra.accmobile.library.webservice.PtzPreset;

import java.util.ArrayList;

public class PTZActivity extends SingleVideoActivity
{
    /**
     * A drag counts as a zoom box only when it is strictly wider and taller than these; e.g.
     * dragging from (100,100) to (130,110) gives 30 by 10, fails the height test and is sent as a
     * tap at (130,110).
     */
    private static final float kMinBoundsWidth = 20.0f;
    private static final float kMinBoundsHeight = 20.0f;

    /**
     * Decoded once in onCreate; each direction button that needs it gets its own rotated copy.
     */
    private Bitmap m_bitmapPtzArrow;
    private ImageButton m_buttonN;
    private ImageButton m_buttonNE;
    private ImageButton m_buttonE;
    private ImageButton m_buttonSE;
    private ImageButton m_buttonS;
    private ImageButton m_buttonSW;
    private ImageButton m_buttonW;
    private ImageButton m_buttonNW;
    private ImageButton m_buttonZoomIn;
    private ImageButton m_buttonZoomOut;
    private Button m_buttonZoomOutFull;
    private Button m_buttonPresets;
    /**
     * Snapshot of the preset list taken when the presets screen opens; the returned index is
     * looked up in this same list, so it lines up with the names that were shown.
     */
    private ArrayList<PtzPreset> m_presets;

    /**
     * Camera of the attached stream; every PTZ command goes to it, while the capability checks
     * read m_updatedCamera.
     */
    private Camera m_viewportCamera;

    /**
     * Request code for the presets screen, checked in onActivityResult.
     */
    private static final int kPresetsResult = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Layout first so views looked up during super.onCreate come from the PTZ layout.
        setContentView(R.layout.video_1x1_ptz);

        super.onCreate(savedInstanceState);

        m_notificationBanner = (NotificationBanner)findViewById(R.id.notification_banner);
        if (m_view1x1 == null) {
            return;
        }

        // Touches meant for the camera are handled by the listeners set below, so the view is told
        // to ignore touches itself.
        m_view1x1.setIgnoreTouches(true);

        CameraStream stream = m_activity1x1VideoParams.getCameraStream();
        if (stream == null) {
            return;
        }
        stream.setZoomScale(1);
        stream.setContentOffsetRatio(new PointF(0, 0));
        stream.clearCachedImageResult();
        m_view1x1.setStream(stream, true);

        ViewGroup ptzButtons = (ViewGroup)findViewById(R.id.ptzButtons);

        // Keeps the PTZ button group drawn over the video view.
        ptzButtons.bringToFront();

        m_bitmapPtzArrow = BitmapFactory.decodeResource(getResources(), R.drawable.ptz_arrow);

        // m_updatedCamera must be non-null from here on; it is dereferenced below without a check.
        m_viewportCamera = m_view1x1.getStream().getCamera();

        // North keeps the layout's own image; the other seven get the arrow bitmap rotated
        // clockwise by the same angle handlePress sends for that button, diagonals only with
        // simulated pan/tilt and the cardinals only with real pan/tilt.
        m_buttonN = (ImageButton)findViewById(R.id.buttonN);
        m_buttonNE = (ImageButton)findViewById(R.id.buttonNE);
        if (m_updatedCamera.hasPtzSimPanTilt()) {
            updatePtzButtonImageByRotating(m_buttonNE, 45);
        }
        m_buttonE = (ImageButton)findViewById(R.id.buttonE);
        if (m_updatedCamera.hasPtzPanTilt()) {
            updatePtzButtonImageByRotating(m_buttonE, 90);
        }
        m_buttonSE = (ImageButton)findViewById(R.id.buttonSE);
        if (m_updatedCamera.hasPtzSimPanTilt()) {
            updatePtzButtonImageByRotating(m_buttonSE, 135);
        }
        m_buttonS = (ImageButton)findViewById(R.id.buttonS);
        if (m_updatedCamera.hasPtzPanTilt()) {
            updatePtzButtonImageByRotating(m_buttonS, 180);
        }
        m_buttonSW = (ImageButton)findViewById(R.id.buttonSW);
        if (m_updatedCamera.hasPtzSimPanTilt()) {
            updatePtzButtonImageByRotating(m_buttonSW, 225);
        }
        m_buttonW = (ImageButton)findViewById(R.id.buttonW);
        if (m_updatedCamera.hasPtzPanTilt()) {
            updatePtzButtonImageByRotating(m_buttonW, 270);
        }
        m_buttonNW = (ImageButton)findViewById(R.id.buttonNW);
        if (m_updatedCamera.hasPtzSimPanTilt()) {
            updatePtzButtonImageByRotating(m_buttonNW, 315);
        }


        // INVISIBLE rather than GONE keeps the positions of the remaining buttons, and invisible
        // views receive no touch events, so their listeners never fire.
        if (!m_updatedCamera.hasPtzSimPanTilt()) {

            m_buttonNE.setVisibility(View.INVISIBLE);
            m_buttonSE.setVisibility(View.INVISIBLE);
            m_buttonSW.setVisibility(View.INVISIBLE);
            m_buttonNW.setVisibility(View.INVISIBLE);

        }

        if (!m_updatedCamera.hasPtzPanTilt()) {

            m_buttonN.setVisibility(View.INVISIBLE);
            m_buttonE.setVisibility(View.INVISIBLE);
            m_buttonS.setVisibility(View.INVISIBLE);
            m_buttonW.setVisibility(View.INVISIBLE);

        }

        m_buttonZoomIn = (ImageButton)findViewById(R.id.buttonZoomIn);
        m_buttonZoomOut = (ImageButton)findViewById(R.id.buttonZoomOut);
        m_buttonZoomOutFull =(Button)findViewById(R.id.buttonZoomOutFull);
        // Only zoom in and out depend on zoom control; the full zoom-out button is made visible
        // only in the gesture branch below.
        if (!m_updatedCamera.hasPtzZoomControl()) {
            m_buttonZoomIn.setVisibility(View.INVISIBLE);
            m_buttonZoomOut.setVisibility(View.INVISIBLE);

        }


        View.OnTouchListener buttonTouchListener = new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                // Consumes the event without sending any command while the video shows an error,
                // is empty or is waiting.
                if (!isEnabled())
                    return true;

                // The buttons are either ImageButtons or plain Buttons, so check the exact class.
                ImageButton button = null;
                Button simpleButton = null;
                if (view.getClass().equals(ImageButton.class))
                    button = (ImageButton)view;
                else if (view.getClass().equals(Button.class))
                    simpleButton = (Button)view;

                // Down starts a continuous pan or zoom and up or cancel stops it. Returning true
                // keeps later events of the gesture coming here.
                switch (event.getAction()) {
                    // getAction is unmasked here, so second-finger events match no case; a press
                    // sets the visual state first and then sends the network command.
                    case MotionEvent.ACTION_DOWN:
                        if (simpleButton != null)
                            simpleButton.setPressed(true);
                        else if (button != null)
                        {
                            button.setPressed(true);
                            // Image buttons are darkened with an opaque grey filter while held;
                            // release clears it to fully transparent.
                            button.setColorFilter(0xFF444444);
                        }
                        handlePress(view.getId());
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (simpleButton != null)
                            simpleButton.setPressed(false);
                        else if (button != null)
                        {
                            button.setColorFilter(0x00000000);
                            button.setPressed(false);
                        }
                        // handleRelease sends nothing for the full zoom-out button, since its
                        // press is a single command rather than a continuous move.
                        handleRelease(view.getId());
                        break;
                }
                return true;
            }
        };
        m_buttonN.setOnTouchListener(buttonTouchListener);
        m_buttonNE.setOnTouchListener(buttonTouchListener);
        m_buttonE.setOnTouchListener(buttonTouchListener);
        m_buttonSE.setOnTouchListener(buttonTouchListener);
        m_buttonS.setOnTouchListener(buttonTouchListener);
        m_buttonSW.setOnTouchListener(buttonTouchListener);
        m_buttonW.setOnTouchListener(buttonTouchListener);
        m_buttonNW.setOnTouchListener(buttonTouchListener);
        m_buttonZoomIn.setOnTouchListener(buttonTouchListener);
        m_buttonZoomOut.setOnTouchListener(buttonTouchListener);
        m_buttonZoomOutFull.setOnTouchListener(buttonTouchListener);
        // Presets button visibility depends only on the camera's preset list, not on the PTZ mode.
        m_buttonPresets = (Button)findViewById(R.id.presets);

        setPresetsVisibility();

        // Gesture mode: the direction pad is hidden, the full zoom-out button is shown, and the
        // video view itself becomes the input surface.
        if (m_updatedCamera.hasPtzRelativeFovPanTilt()) {
            ViewGroup ptzDirectionButtons = (ViewGroup)findViewById(R.id.ptzDirectionButtons);
            ptzDirectionButtons.setVisibility(View.INVISIBLE);
            m_buttonZoomOutFull.setVisibility(View.VISIBLE);
            m_view1x1.setOnTouchListener(new View.OnTouchListener() {
                private boolean m_bDragging = false;
                private boolean m_bCancelling = false;
                private PointF m_start = new PointF();
                private PointF m_end = new PointF();

                // A tap moves the camera to the point; a drag zooms to the dragged bounds.
                // A second finger during a drag cancels it.

                private CGRect currentRect() {
                    // Normalises the two corners so either drag direction gives the same box:
                    // start (200,50) and end (120,90) give CGRect(120, 50, 200, 90).
                    float x = Math.min(m_start.x, m_end.x);
                    float y = Math.min(m_start.y, m_end.y);
                    float w = Math.abs(m_end.x - m_start.x);
                    float h = Math.abs(m_end.y - m_start.y);
                    return new CGRect(x, y, x + w, y + h);
                }

                private boolean isMinimumBounds(CGRect bounds) {
                    // Both sides must strictly exceed the minimums, so a long but thin drag still
                    // ends as a tap.
                    return bounds.width() > kMinBoundsWidth && bounds.height() > kMinBoundsHeight;
                }

                public boolean onTouch(View view, MotionEvent event) {
                    // Also show the action bar if the user has touched the video surface view.
                    showActionBar();
                    // The action bar is shown even when input is disabled; only the PTZ handling
                    // is skipped.
                    if (!isEnabled())
                        return true;
                    // Masked so that a second finger going down or up arrives as POINTER_DOWN or
                    // POINTER_UP.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            // Each gesture starts as a possible tap at the down point.
                            m_start.set(event.getX(),event.getY());
                            m_bDragging = false;
                            break;
                        case MotionEvent.ACTION_POINTER_DOWN:
                            // A second finger cancels only once a drag has begun; before that it
                            // is ignored and the gesture can still end as a tap.
                            if (m_bDragging) {
                                m_view1x1.clearFeedback(0);                  // clear for no animation
                                m_bCancelling = true;
                            }
                            break;
                        case MotionEvent.ACTION_POINTER_UP:
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            // The gesture ends only when the last finger lifts: with two fingers
                            // down, POINTER_UP reports a count of 2 and is skipped, and the final
                            // UP reports 1.
                            if (event.getPointerCount() == 1) {
                                // A cancelled drag sends nothing; a too-small drag falls back to a
                                // tap at its end point, and no drag at all to a tap at its start
                                // point.
                                if (!m_bCancelling) {
                                    if (m_bDragging) {
                                        m_end.set(event.getX(), event.getY());
                                        CGRect rect = currentRect();
                                        if (isMinimumBounds(rect))
                                            handleDrag(rect);
                                        else
                                            handleTap(m_end);
                                    } else
                                        handleTap(m_start);
                                }
                                // State is reset for the next gesture whether or not a command was
                                // sent, and the drawn feedback is cleared with the argument 2000.
                                m_bDragging = false;
                                m_bCancelling = false;
                                m_start.set(0, 0);
                                m_end.set(0, 0);
                                m_view1x1.clearFeedback(2000);
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (!m_bCancelling) {
                                // The drag starts once the finger leaves the neighbourhood of the
                                // start point as judged by isPointNearPointF, after which the
                                // feedback box follows every move.
                                if (!m_bDragging && !isPointNearPointF(m_start, event.getX(), event.getY()))
                                    m_bDragging = true;
                                if (m_bDragging) {
                                    m_end.set(event.getX(), event.getY());
                                    CGRect rect = currentRect();
                                    m_view1x1.setFeedback(rect);
                                }
                            }
                            break;
                    }
                    return true;
                }
            });

            // The hint screen opens on each gesture-mode start until PTZHintActivity records that
            // it was shown.
            if (!MainController.getSettings().getDisplayedGesturePtzHint()) {
                Intent i = new Intent(this, PTZHintActivity.class);
                startActivity(i);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        updateStatusBarVisibilityForOrientation(newConfig);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if ( m_view1x1 != null )
        {
            m_view1x1.stop();
        }

        // Paired with onResume, which restarts the video and sets edit mode back on.
        m_editMode = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        stopHideActionBar(); // Don't hide the action bar while the PTZ activity is active.

        if ( m_view1x1 != null )
        {
            m_view1x1.start();
        }

        m_editMode = true;
    }

    private boolean isEnabled() {
        // All four checks must pass before either touch listener sends any PTZ command.
        return (m_view1x1 != null) &&
                !m_view1x1.isDisplayingError() &&
                !m_view1x1.isEmpty() &&
                !m_view1x1.isWaiting();
    }

    private void updatePtzButtonImageByRotating(ImageButton button, int rotation) {
        // createBitmap sizes the result to the rotated bounds, so a 100 by 100 arrow rotated 45
        // degrees becomes about 141 by 141; the true flag turns on filtering for smoother edges.
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        Bitmap image = Bitmap.createBitmap(m_bitmapPtzArrow, 0, 0, m_bitmapPtzArrow.getWidth(), m_bitmapPtzArrow.getHeight(), matrix, true );
        button.setImageBitmap(image);
    }

    /**
     * Matches the touched view's id against each button in turn; angles are clockwise degrees from
     * north, the same as the arrow rotations in onCreate, and full zoom-out is a one-shot command
     * rather than a start.
     */
    private void handlePress(int id) {
        if (m_buttonN.getId() == id) {
            // North 0 is North
            MainController.getNetwork().startPtzPanDirection(m_viewportCamera, 0);
        } else if (m_buttonNE.getId() == id) {
            // North East 45 is NE
            MainController.getNetwork().startPtzPanDirection(m_viewportCamera, 45);
        } else if (m_buttonE.getId() == id) {
            // East 90 is East.
            MainController.getNetwork().startPtzPanDirection(m_viewportCamera, 90);
        } else if (m_buttonSE.getId() == id) {
            // South East 135 is SE.
            MainController.getNetwork().startPtzPanDirection(m_viewportCamera, 135);
        } else if (m_buttonS.getId() == id) {
            // South 180 is South.
            MainController.getNetwork().startPtzPanDirection(m_viewportCamera, 180);
        } else if (m_buttonSW.getId() == id) {
            // South West 225 is SW.
            MainController.getNetwork().startPtzPanDirection(m_viewportCamera, 225);
        } else if (m_buttonW.getId() == id) {
            // West 270 is West.
            MainController.getNetwork().startPtzPanDirection(m_viewportCamera, 270);
        } else if (m_buttonNW.getId() == id) {
            // 315 is NW.
            MainController.getNetwork().startPtzPanDirection(m_viewportCamera, 315);
        } else if (m_buttonZoomIn.getId() == id) {
            MainController.getNetwork().startPtzZoom(m_viewportCamera, true /* zoom in */);
        } else if (m_buttonZoomOut.getId() == id) {
            MainController.getNetwork().startPtzZoom(m_viewportCamera, false /* zoom out */);
        } else if (m_buttonZoomOutFull.getId() == id) {
            MainController.getNetwork().setPtzZoomOut(m_viewportCamera);
        }
    }

    /**
     * Every direction button stops the pan the same way and both zoom buttons stop the zoom; any
     * other id, including full zoom-out, sends nothing.
     */
    private void handleRelease(int id) {
        if (m_buttonN.getId() == id) {
            MainController.getNetwork().stopPtzPan(m_viewportCamera);
        } else if (m_buttonNE.getId() == id) {
            MainController.getNetwork().stopPtzPan(m_viewportCamera);
        } else if (m_buttonE.getId() == id) {
            MainController.getNetwork().stopPtzPan(m_viewportCamera);
        } else if (m_buttonSE.getId() == id) {
            MainController.getNetwork().stopPtzPan(m_viewportCamera);
        } else if (m_buttonS.getId() == id) {
            MainController.getNetwork().stopPtzPan(m_viewportCamera);
        } else if (m_buttonSW.getId() == id) {
            MainController.getNetwork().stopPtzPan(m_viewportCamera);
        } else if (m_buttonW.getId() == id) {
            MainController.getNetwork().stopPtzPan(m_viewportCamera);
        } else if (m_buttonNW.getId() == id) {
            MainController.getNetwork().stopPtzPan(m_viewportCamera);
        } else if (m_buttonZoomIn.getId() == id) {
            MainController.getNetwork().stopPtzZoom(m_viewportCamera);
        } else if (m_buttonZoomOut.getId() == id) {
            MainController.getNetwork().stopPtzZoom(m_viewportCamera);
        }
    }

    /**
     * Sends nothing and draws no feedback when the view maps the point to no field of view.
     */
    private void handleTap(PointF point) {
        CGRect fov = m_view1x1.getFovRoiForPoint(point);
        if (fov != null) {
            // A copy is passed because the touch listener resets m_start and m_end to the origin
            // right after the gesture.
            m_view1x1.setFeedback(new PointF(point.x, point.y));
            MainController.getNetwork().setPtzRelativeFov(m_viewportCamera, fov);
        }
    }

    /**
     * No feedback is set here; the drag box drawn during ACTION_MOVE already shows the target.
     */
    private void handleDrag(CGRect bounds) {
        CGRect fov = m_view1x1.getFovRoiForRect(bounds);
        if (fov != null) {
            MainController.getNetwork().setPtzRelativeFov(m_viewportCamera, fov);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // super is not called, so only the PTZ menu is inflated.
        setupMenu(menu);
        return true;
    }

    private void setupMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.video_1x1_ptz_menu, menu);
    }

    /**
     * Set Gesture PTZ Presets button visibility based on presets being available on the camera
     */
    public void setPresetsVisibility() {
        // Presets count only when the camera exists, reports them available and returns a
        // non-empty list; every other case hides the button.
        ArrayList<PtzPreset> presets =
                m_updatedCamera == null ? null :
                        !m_updatedCamera.arePtzPresetsAvailable() ? null :
                                m_updatedCamera.getPtzPresets();
        if (presets != null && presets.size() > 0)
        {
            m_buttonPresets.setVisibility(View.VISIBLE);
        }
        else
        {
            m_buttonPresets.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // CLEAR_TOP with SINGLE_TOP returns to an existing Live1x1Activity in the task, finishing
        // the screens above it including this one, instead of stacking a new live view.
        if (item.getItemId() == R.id.done) {
            Intent i = new Intent(this, Live1x1Activity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onPresets(View view)
    {
        if ( m_updatedCamera != null )
        {
            // The list is kept in m_presets and the names are copied in its order, so the row
            // picked has the same index in m_presets.
            m_presets = m_updatedCamera.getPtzPresets();
            if ( m_presets != null )
            {
                String presets[] = new String[m_presets.size()];
                int idx = 0;
                for (PtzPreset preset : m_presets)
                {
                    presets[idx++] = preset.getName();
                }
                Intent i = new Intent(this, PresetsActivity.class);
                i.putExtra(PresetsActivity.kPresetsKey, presets);
                startActivityForResult(i, kPresetsResult);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == kPresetsResult) {
            if (resultCode != RESULT_CANCELED) {
                // PresetsActivity returns the row position plus one, so 0 stays RESULT_CANCELED:
                // result 3 selects index 2, while RESULT_OK (-1) gives -2 and is rejected by the
                // range check.
                int selectedIndex = resultCode - 1;
                if (m_presets != null && selectedIndex >= 0 && selectedIndex < m_presets.size())
                {
                    PtzPreset preset = m_presets.get(selectedIndex);
                    if ( m_viewportCamera != null && preset != null )
                    {
                        MainController.getNetwork().setPtzPreset(m_viewportCamera, preset);
                    }
                }
            }
        }
    }


}
