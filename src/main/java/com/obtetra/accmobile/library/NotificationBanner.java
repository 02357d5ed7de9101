/*
 * Shows alarms from NotificationBannerManager as a banner that slides up into view, pulses each
 * alarm's name and icon, then moves on or slides back down. The manager calls
 * pushNotificationToScreen. While the banner is hidden, that starts the slide-up, and the pulse
 * starts when the slide-up ends. When the pulse ends, a delayed step asks the manager for the next
 * queued alarm, or schedules the slide-down if the queue is empty. The manager's processing queue
 * holds the alarm on screen, and it is cleared here before each new dispatch. Horizontal swipes
 * throw the banner off screen, empty both manager queues and restore its position. A tap opens the
 * alarm's detail screen.
 */
package com.obtetra.accmobile.library;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtetra.accmobile.library.alarm.AlarmListingActivity;
import com.obtetra.accmobile.library.common.DeviceUtility;
import com.obtetra.accmobile.library.webservice.AlarmInfo;

/**
 * Listens to its own cancel button and to gestures from its GestureDetector, which receives every
 * touch event on the banner.
 */
public class NotificationBanner extends LinearLayout implements View.OnClickListener, GestureDetector.OnGestureListener  {	
	
	//Fields	
	private ImageView m_icon;
	/**
	 * Disabled as soon as it is clicked and enabled again when the next pulse starts, so one
	 * notification is not cancelled twice.
	 */
	private Button m_cancelButton;
	private TextView m_textView;
	
	private Context m_context;
	private AlarmInfo m_alarmInfo;
	/**
	 * Set true only when the slide-up ends and set false when any slide-out starts, so delayed
	 * runnables that run after a slide-out do nothing.
	 */
	private boolean m_bIsShown = false;	
	private AnimatorSet m_textAnimatorSet;	
	private GestureDetector m_gestureDetector;
	/**
	 * Set false by the manager when it unregisters this banner; while false, this banner never
	 * asks the manager to dispatch.
	 */
	private boolean m_bIsCurrentDisplayBanner = true;
	private ObjectAnimator m_slideUpAnimator, m_slideDownAnimator, m_slideLeftAnimator, m_slideRightAnimator;
	/**
	 * The default coordinates are where resetCoordinate puts the banner back after a swipe;
	 * m_destinationY adds to the slide-up distance.
	 */
	private float m_defaultCoordinateX, m_defaultCoordinateY, m_destinationY;
	
	/**
	 * Every delayed dismissal is posted here, so removeCallbacks can cancel all pending ones in
	 * one call.
	 */
	private final Handler m_handler = new Handler();
	
	// Static Fields
	private static int k_minSwipeDistance = 35;
	private static int k_maxSwipeDistance = 250;
	private static int k_swipeThresholdVelocity = 100;
	/**
	 * Times in milliseconds. For a single alarm: 1500 delay, 200 slide-up, 600 pulse (a 300 ms
	 * default animator run forward and back), 2000 wait, 3000 wait and 200 slide-down, which makes
	 * 7500 ms.
	 */
	private static int k_bannerPresentTime = 3000;	
	private static int k_bannerAnimationDuration = 200; 
	private static int k_bannerSlideUpDelay = 1500;
	private static int k_notificationTextPresentTime = 2000;
	
	// Runnables to remove the notification banner
	private Runnable dismissCurrentDisplayNotificationRunnable = new Runnable() {		
		public void run() {
			if (m_bIsShown) {
				dismissCurrentDisplayNotification();
			}
		}
	};
	
	/**
	 * Posted only when no alarm is waiting; it slides the banner down.
	 */
	private Runnable dismissBannerRunnable = new Runnable() {
		public void run() {
			if(m_bIsShown) {
				dismissNotificationBanner();
			}			
		}		
	};
	
	public NotificationBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		commonInit(context, attrs);
	}
	
	@Override
	public void onClick(View v) {
		// Clearing the processing queue first is needed, because the manager's dispatcher only
		// takes a new alarm while that queue is empty.
		if(v.equals(m_cancelButton)) {
			
			m_cancelButton.setEnabled(false);
			
			removeCallbacks();				
			NotificationBannerManager.getInstance().removeNotificationFromProcessingQueue();
			
			if(!NotificationBannerManager.getInstance().isNotificationQueueEmpty()) {
				processNextNotification();
			}
			else {
				dismissNotificationBanner();		
			}			
		}		
	}	
	
	/**
	 * If the banner is hidden, the text is set only when the slide-up ends; if it is already up,
	 * the new name is pulsed at once.
	 */
	public void pushNotificationToScreen(AlarmInfo alarmInfo) {
		m_alarmInfo = alarmInfo;
		if(m_bIsShown == false){
			showNotificationBanner();
		}
		else {
			startDisplayingNotification();
		}	
	}
	
	/**
	 * Called on unregister; a hidden banner is left as it is.
	 */
	public void resetNotificationBanner() {
		if(m_bIsShown) { 
			dismissNotificationBanner();
		}
	}
	
	public void setCurrentDisplayBanner(boolean bIsCurrentDisplayBanner) {
		m_bIsCurrentDisplayBanner = bIsCurrentDisplayBanner;
	}
	
	/**
	 * Uses the last alarm pushed, which stays in m_alarmInfo after the banner is dismissed.
	 */
	private void showAlarmDetail() {
		final Intent intent = new Intent(m_context, AlarmListingActivity.class);
     	intent.putExtra("ShouldLaunchFragmentType", AlarmListingActivity.k_alarmDetailFragmentTag);
     	intent.putExtra("AlarmInfoId", m_alarmInfo.getGid().getBaseIdString());
     	m_context.startActivity(intent);
	}		
	
	private void commonInit(Context context, AttributeSet attrs) {		
		// With null attrs nothing below runs, so no views, animators or context are set up.
		if(attrs == null) {
			return;
		}
		
		TypedArray a = null;
		try {
			a = context.obtainStyledAttributes(attrs, R.styleable.NotificationBanner);
			m_destinationY = a.getDimension(R.styleable.NotificationBanner_notification_banner_destination_y, 30.0f);
		}
		finally {
			if(a != null) {
				// The TypedArray is recycled in finally even if reading the dimension throws.
				a.recycle();
			}
		}
			
		m_context = context;
	    // Inflating with attachToRoot true adds the layout's children to this view, so the
	    // findViewById calls below find them.
	    LayoutInflater.from(context).inflate(R.layout.notification_banner, this, true);
		m_gestureDetector = new GestureDetector(m_context, this);
		
		m_textView = (TextView) findViewById(R.id.textView1);
	    m_cancelButton = (Button) findViewById(R.id.button1);
	    m_icon = (ImageView) findViewById(R.id.imageView1);
	    
	    m_cancelButton.setOnClickListener(this);
	    
	    // Must run after the views, context and m_destinationY are set, because the animators
	    // target them.
	    configureAnimators();
	    
	    // Centers the banner horizontally: for a 1080 px wide screen and a 600 px banner, 540 -
	    // 300 gives an X of 240.
	    m_defaultCoordinateX = DeviceUtility.getCurrentDisplayMetrics(m_context).widthPixels/2 - m_context.getResources().getDimension(R.dimen.notification_banner_width)/2;
		m_defaultCoordinateY = m_context.getResources().getDimension(R.dimen.notification_banner_initial_margin);
	}

	private void startDisplayingNotification() {
		m_textView.setText(m_alarmInfo.getName());
		m_textAnimatorSet.start();
	}
	
	private void dismissCurrentDisplayNotification() {
		// If another alarm is queued, the banner stays up and only the text changes; clearing the
		// processing queue before dispatching lets the dispatcher take it.
		if(!NotificationBannerManager.getInstance().isNotificationQueueEmpty()) {					
			NotificationBannerManager.getInstance().removeNotificationFromProcessingQueue();
			processNextNotification();
		}
		else {
			// With nothing queued, the banner stays up for 3000 ms before sliding down.
			m_handler.postDelayed(dismissBannerRunnable, k_bannerPresentTime);	
		}			
	}
	
	private void dismissNotificationBanner() {
		m_slideDownAnimator.start();
	}					
	
	private void showNotificationBanner() {
		m_slideUpAnimator.start();
	}
	
	private void configureAnimators() {		
		configureSlidingAnimators();	
		configureContentAnimators();	    	    	
	}

	private void configureContentAnimators() {
		// Alpha goes from 1.0 to 0.4, then reverses back once, so the text ends fully opaque.
		final ObjectAnimator textAnimator = ObjectAnimator.ofFloat(m_textView, "alpha", 1.0f, 0.4f);
        textAnimator.setRepeatCount(1);
        textAnimator.setRepeatMode(ValueAnimator.REVERSE);	        
	    
        final ObjectAnimator iconAnimator = ObjectAnimator.ofFloat(m_icon, "alpha", 1.0f, 0.4f);
        iconAnimator.setRepeatCount(1);
        iconAnimator.setRepeatMode(ValueAnimator.REVERSE);        
        
        m_textAnimatorSet = new AnimatorSet();
        
        m_textAnimatorSet.playTogether(textAnimator, iconAnimator);
        
        m_textAnimatorSet.addListener(new Animator.AnimatorListener() {	            
            public void onAnimationCancel(Animator arg0) {}
            public void onAnimationRepeat(Animator arg0) {}
            
            public void onAnimationEnd(Animator animation) {
            	// This is the only place where the per-notification dismissal is scheduled.
            	m_handler.postDelayed(dismissCurrentDisplayNotificationRunnable, k_notificationTextPresentTime);
            }
            
            public void onAnimationStart(Animator arg0) {
            	m_cancelButton.setEnabled(true);
            }
        });
	}

	private void configureSlidingAnimators() {		
		configureSlideUpAnimator();
		configureSlideDownAnimator();
		configureSlideLeftAnimator();
		configureSlideRightAnimator();
	}

	private void configureSlideLeftAnimator() {
		// Moves the banner left by the full screen width, which takes it off screen.
		m_slideLeftAnimator = ObjectAnimator.ofFloat(this, "translationX", - DeviceUtility.getCurrentDisplayMetrics(m_context).widthPixels);
		m_slideLeftAnimator.setInterpolator(new AccelerateInterpolator());
    	m_slideLeftAnimator.setDuration(k_bannerAnimationDuration);    	
        m_slideLeftAnimator.addListener( new Animator.AnimatorListener() {	            
            public void onAnimationCancel(Animator arg0) {}
            public void onAnimationRepeat(Animator arg0) {}
            
            public void onAnimationEnd(Animator animation) {
            	// Resetting both manager queues drops every pending alarm, so a swipe dismisses
            	// all of them, not just this one.
            	m_textView.setText("");
            	resetNotificationManager();
            	resetCoordinate();
            }
            
            public void onAnimationStart(Animator arg0) {
            	// Pending dismissals are cancelled at the start of the slide so none of them acts
            	// while the banner is leaving.
            	m_bIsShown = false;  
				removeCallbacks();  
            }
        });		
	}

	private void configureSlideRightAnimator() {
		// Mirrors the left swipe, moving the banner off the right edge with the same queue reset.
		m_slideRightAnimator = ObjectAnimator.ofFloat(this, "translationX", DeviceUtility.getCurrentDisplayMetrics(m_context).widthPixels);
		m_slideRightAnimator.setInterpolator(new AccelerateInterpolator());
    	m_slideRightAnimator.setDuration(k_bannerAnimationDuration);    	
        m_slideRightAnimator.addListener( new Animator.AnimatorListener() {	            
            public void onAnimationCancel(Animator arg0) {}
            public void onAnimationRepeat(Animator arg0) {}
            
            public void onAnimationEnd(Animator animation) {
            	m_textView.setText("");
            	resetCoordinate();
            	resetNotificationManager();
            }
            
            public void onAnimationStart(Animator arg0) {
            	m_bIsShown = false;    
				removeCallbacks();
            }
        });		
	}

	private void configureSlideUpAnimator() {
		Resources rs = m_context.getResources();
		// Moves the banner up by banner height plus paging control size plus m_destinationY: 60 +
		// 40 + 30 gives a translationY of -130.
		m_slideUpAnimator = ObjectAnimator.ofFloat(this, "translationY", - (rs.getDimension(R.dimen.notification_banner_height) + rs.getDimension(R.dimen.pagingcontrol_size) + m_destinationY));
		m_slideUpAnimator.setInterpolator(new DecelerateInterpolator());
    	m_slideUpAnimator.setDuration(k_bannerAnimationDuration);
    	// The start delay postpones the slide-up by 1500 ms after each push to a hidden banner.
    	m_slideUpAnimator.setStartDelay(k_bannerSlideUpDelay);
        m_slideUpAnimator.addListener( new Animator.AnimatorListener() {	            
            public void onAnimationCancel(Animator arg0) {}
            public void onAnimationRepeat(Animator arg0) {}
            public void onAnimationStart(Animator arg0) {}
            
            public void onAnimationEnd(Animator animation) {
            	m_bIsShown = true;
            	startDisplayingNotification();
            }
        });
	}	

	private void configureSlideDownAnimator() {
		// Sliding back to translationY 0 returns the banner to its laid-out position.
		m_slideDownAnimator = ObjectAnimator.ofFloat(this, "translationY", 0);
		m_slideDownAnimator.setInterpolator(new AccelerateInterpolator());
    	m_slideDownAnimator.setDuration(k_bannerAnimationDuration);    	
        m_slideDownAnimator.addListener(new Animator.AnimatorListener() {	            
            public void onAnimationCancel(Animator arg0) {}
            public void onAnimationRepeat(Animator arg0) {}
            
            public void onAnimationEnd(Animator animation) {
            	// If more alarms are queued, the dispatched one finds m_bIsShown false, so the
            	// banner slides up again.
            	NotificationBannerManager.getInstance().removeNotificationFromProcessingQueue();
            	m_textView.setText("");
            	if(!NotificationBannerManager.getInstance().isNotificationQueueEmpty()) {
					processNextNotification();
				}
            }
            
            public void onAnimationStart(Animator arg0) {
            	m_bIsShown = false;
				removeCallbacks();
            }
        });
	}
	
	/**
	 * Dispatching is skipped after the manager has unregistered this banner.
	 */
	private void processNextNotification() {
		if(m_bIsCurrentDisplayBanner == true) {
			NotificationBannerManager.getInstance().triggerAnimationDispatcher();
		}
	}
	
	private void resetNotificationManager() {
		NotificationBannerManager.getInstance().clearNotificationQueue();
		NotificationBannerManager.getInstance().removeNotificationFromProcessingQueue();
	}
	
	private void removeCallbacks() {
		// A null token removes every runnable and message posted to this handler.
		m_handler.removeCallbacksAndMessages(null);
	}
	
	private void resetCoordinate() {
		setX(m_defaultCoordinateX);
		setY(m_defaultCoordinateY);
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// The detector sees every touch; returning its result keeps later move and up events
		// coming after onDown returns true.
		return m_gestureDetector.onTouchEvent(e);
	}	

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocity_y) {
		try {
            // A fling that drifts more than 250 px vertically is ignored.
            if (Math.abs(e1.getY() - e2.getY()) > k_maxSwipeDistance)
                return false;
            // For example, going from x 300 to x 200 at -800 px/s gives 100 > 35 and 800 > 100, so
            // the banner slides left.
            if(e1.getX() - e2.getX() > k_minSwipeDistance && Math.abs(velocityX) > k_swipeThresholdVelocity) {
            	m_slideLeftAnimator.start();                      	
            } else if (e2.getX() - e1.getX() > k_minSwipeDistance && Math.abs(velocityX) > k_swipeThresholdVelocity) {
            	m_slideRightAnimator.start();
            }
		} catch (Exception e) {		
			// Any exception while the fling is handled falls back to the normal slide-down.
			dismissNotificationBanner();
		}
        return false;
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// A single tap opens the detail screen of the shown alarm.
		showAlarmDetail();
		return false;
	}	
	
	@Override
	public boolean onDown(MotionEvent e) {	
		// Returning true claims the gesture, so taps and flings can be detected.
		return true;
	}	
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}	

	@Override
	public void onLongPress(MotionEvent e) {}
	
	@Override
	public void onShowPress(MotionEvent e) {}
}
