/*
 * Shows one live camera stream full screen and leaves when that camera, its server or that
 * server's gateway is reported by the shared controller. onCreate attaches the stream from the
 * inherited video parameters, wires single tap, double tap and long press, and registers as an
 * observer of MainController; onDestroy unregisters. onResume and onPause start and stop the view,
 * and on pause the audio is reset as well. The options menu offers settings, recorded video and
 * PTZ, the last two shown only when the updated camera reports recorded data or PTZ support.
 */
package com.obtetra.accmobile.library.video;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.NotificationBanner;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.webservice.Camera;
import com.obtetra.accmobile.library.webservice.CameraStream;
import com.obtetra.accmobile.library.webservice.Gateway;
import com.obtetra.accmobile.library.webservice.Server;

import java.util.Observable;
import java.util.Observer;

public class Live1x1Activity extends SingleVideoActivity implements Observer
{
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate so any view lookups made during the superclass
        // setup already find this layout's views.
        setContentView(R.layout.video_1x1);

        super.onCreate(savedInstanceState);

        m_notificationBanner = (NotificationBanner)findViewById(R.id.notification_banner1x1);
        // Without a video view nothing below is wired up, including the observer registration, so
        // update is never called for this instance.
        if (m_view1x1 == null) {
            return;
        }

        m_view1x1.setStream(m_activity1x1VideoParams.getCameraStream(), true);

        m_view1x1.setViewportClickListener(new Viewport.onViewportClickListener() {
            @Override
            public void onSingleClickOnViewport(Viewport viewport) {
                onSingleClick();
            }

            @Override
            public void onDoubleClickOnViewport(Viewport viewport) {
                // A double tap drops fullscreen on the viewport and then leaves with the zoom-out
                // animation.
                viewport.setFullscreen(false);
                exitActivityWithZoomOutAnimation();
            }
        });

        enableLongPressGesture(m_view1x1, this);
        MainController.getInstance().addObserver(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        updateStatusBarVisibilityForOrientation(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with addObserver in onCreate; without it the controller would keep holding and
        // notifying a destroyed activity.
        MainController.getInstance().deleteObserver(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super has finished the activity so the zoom-down animations replace the
        // default exit transition.
        overridePendingTransition(getZoomDownEnterAnimation(), getZoomDownExitAnimation());
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (m_view1x1 != null)
        {
            m_view1x1.checkAudioSupport(this);
            m_view1x1.start();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if (m_view1x1 != null)
        {
            // Mirrors onResume, which rechecks audio support: here the audio view is reset and
            // audio streaming ends before the video stops.
            m_view1x1.resetAudioView();
            m_view1x1.stopStreamingAudio();
            m_view1x1.stop();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.video_1x1_menu, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem mRecordedMenu = menu.findItem(R.id.recorded);
        MenuItem mPTZMenu = menu.findItem(R.id.ptz);

        // With no updated camera both items are hidden; otherwise each is shown or hidden by that
        // camera's own capability flag.
        if( m_updatedCamera != null ) {
            if (mRecordedMenu != null) {
                if (m_updatedCamera.hasRecordedData()) {
                    mRecordedMenu.setVisible(true);
                } else {
                    mRecordedMenu.setVisible(false);
                }
            }

            if (mPTZMenu != null) {
                if (m_updatedCamera.isPtzAvailable()) {
                    mPTZMenu.setVisible(true);
                } else {
                    mPTZMenu.setVisible(false);
                }
            }
        } else {
            mRecordedMenu.setVisible(false);
            mPTZMenu.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            showSettings();
            return true;
        }

        if (item.getItemId() == R.id.recorded) {
            Intent i = new Intent(Live1x1Activity.this, RecordedVideoActivity.class);
            startActivity(i);
            return true;
        }

        if (item.getItemId() == R.id.ptz) {
            Intent i = new Intent(Live1x1Activity.this, PTZActivity.class);
            startActivity(i);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void update(Observable observable, Object data) {
        if ((m_view1x1 == null) || (m_view1x1.getStream() == null))
            return;

        CameraStream stream = m_view1x1.getStream();
        // Finishes only when the notified object is this stream's camera, its server or that
        // server's gateway, compared by identity; the null checks end the chain early, e.g. a
        // Server notice while the stream has no camera is ignored.
        if ((data instanceof Camera && stream.getCamera() == data) ||
                (data instanceof Server && stream.getCamera() != null &&
                        stream.getCamera().getServer() == data) ||
                (data instanceof Gateway && stream.getCamera() != null &&
                        stream.getCamera().getServer() != null &&
                        stream.getCamera().getServer().getGateway() == data)) {
            // Records LiveVideoActivity as the last video class before closing this screen.
            MainController.getInstance().setLastVideoClass(LiveVideoActivity.class);
            finish();
        }
    }

}
