package com.obtetra.accmobile.library.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.common.MarginAnimator;

/**
 * Push-to-talk control: a microphone button between two bars whose outer margins shrink as the
 * level rises and reset when the button is released.
 */
public class MicrophoneUtilityView extends LinearLayout {
	public enum MicrophoneUtilityState{
		ENABLE,
		DISABLE,
		ERROR
	}
	private Button  m_micButton;
	private View 	m_leftBar;
	private View 	m_rightBar;
	private float 	m_maximumBarWidth 	= 0;
	private	float   m_horizontalPadding	= 0;
	private float 	m_defaultMargin 	= 0;
	private MicrophoneUtilityListener m_listener;
	private MarginAnimator m_leftMarginAnimation;
	private MarginAnimator m_rightMarginAnimation;
	
	private static final long k_animationDuration = 45;
	
	public MicrophoneUtilityView(Context context) {
		this(context, null);
	}
	public MicrophoneUtilityView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.microphone_utility_view, this, true);
		m_micButton 				= (Button) findViewById(R.id.mic_button);
		m_leftBar 					= findViewById(R.id.mic_left_bar);
		m_rightBar 					= findViewById(R.id.mic_right_bar);
		
		init(context);
	}
	
	public void setListener(MicrophoneUtilityListener listener){
		this.m_listener = listener;
	}

	@Override
	protected void	onLayout (boolean changed, int l, int t, int r, int b){
		super.onLayout(changed,l,t,r,b);
		// Computed only on the first layout; later size changes do not recompute it. Example:
		// width 1000, button 200, padding 10 gives (1000 - 200) / 2 - 40 = 360.
		if(m_maximumBarWidth == 0){
			m_maximumBarWidth = (this.getWidth() - m_micButton.getWidth()) / 2;
				//apply horizontal padding
				m_maximumBarWidth = (m_maximumBarWidth - (m_horizontalPadding * 4));	
			// Puts both bars at the resting margin that holdingOnMicButtonEnded also returns them
			// to.
			setDefaultBarMargin();
		}
	}
	
	public void setState(MicrophoneUtilityState state){
		switch(state){
		case DISABLE:
			this.setVisibility(View.GONE);
			break;
		case ENABLE:
			setVisibility(View.VISIBLE);
			break;
		// ERROR leaves visibility unchanged.
		case ERROR:
			break;
		}
	}
	
	/**
	 * @param level value to send to level meter
	 * 0 <= level <= 1
	 */
	public void updateLevelMeter(float level){
		
		//clamp value in case an invalid value was accidentally passed in
		if(level < 0){
			level = 0;
		}else if(level > 1){
			level = 1;
		}
		
		// Both bars get the same margin so the meter stays symmetric.
		float newMargin = configureAnimatedMargin(level);
		m_leftMarginAnimation.animateToMargin(newMargin);
		m_rightMarginAnimation.animateToMargin(newMargin);
	}
	
	private void setDefaultBarMargin(){
		LayoutParams leftParams = (LayoutParams) m_leftBar.getLayoutParams();
		leftParams.leftMargin = (int) m_maximumBarWidth;
		m_leftBar.requestLayout();

		LayoutParams rightParams = (LayoutParams) m_rightBar.getLayoutParams();
		rightParams.rightMargin = (int) m_maximumBarWidth;
		m_rightBar.requestLayout();
	}
	
	//#################################################################
	//					Initialization Methods
	//#################################################################
	private void init(Context context) {
		initButton();
		initMarginAnimator();
		initLevelMeter();
		// Read before the first layout, because onLayout and configureAnimatedMargin use them.
		m_horizontalPadding = context.getResources().getDimension(R.dimen.mic_util_horizontal_padding);
		m_defaultMargin = context.getResources().getDimension(R.dimen.mic_util_default_margin);
	}
	
	@SuppressLint("ClickableViewAccessibility")
    private void initButton(){
		m_micButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getActionMasked();
				
				switch(action){
				case MotionEvent.ACTION_DOWN:
				{
					// Selected marks the button as held for as long as the finger is down.
					v.setSelected(true);
					holdingOnMicButtonBegin();
				}
					break;
				//if the gesture is cancelled (i.e. the action_up event was not received)
				//treat it as if the user released their finger
				case MotionEvent.ACTION_CANCEL:
					v.setSelected(false);
					holdingOnMicButtonEnded();
					break;
				
				case MotionEvent.ACTION_UP:
					v.setSelected(false);
					holdingOnMicButtonEnded();
					break;
					
				//indicates that the user is holding down on the button
				case MotionEvent.ACTION_MOVE:
					break;
				}
				// Returning true consumes every event, so this listener sees the whole gesture,
				// including UP and CANCEL, and no click is fired.
				return true;
			}
		});
	}
	
	private void initLevelMeter(){
		// The bars start hidden.
		setLevelMeterVisibility(View.INVISIBLE);
	}
	
	private void initMarginAnimator(){
		m_leftMarginAnimation = new MarginAnimator(m_leftBar, MarginAnimator.MarginAnimatorType.LEFT_MARGIN);
		// Each margin change animates over 45 ms.
		m_leftMarginAnimation.setDuration(k_animationDuration);
		
		m_rightMarginAnimation = new MarginAnimator(m_rightBar, MarginAnimator.MarginAnimatorType.RIGHT_MARGIN);
		m_rightMarginAnimation.setDuration(k_animationDuration);
	}
	
	//value received will be between 0 and 1; if the computed margin is greater than
	//the default margin, the default margin is taken off it
	/**
	 * calculate the margin for the left and right side of level meter
	 * @param value level between 0 and 1
	 * @return the margin for each bar
	 */
	private float configureAnimatedMargin(float value){
		// Example: maximum 360, default 20, value 0.25 gives 340 * 0.75 = 255, which is above 20,
		// so 235 is returned. Value 1 gives 0.
		float margin = (m_maximumBarWidth  - m_defaultMargin) * (1 - value);
		
		if(margin > m_defaultMargin){
			margin -= m_defaultMargin;
		}
		return margin;
	}
	
	//#################################################################
	//					Action Listener Methods
	//#################################################################
	private void holdingOnMicButtonBegin(){
		// The bars show only while the button is held.
		setLevelMeterVisibility(View.VISIBLE);
		if(m_listener != null){
			m_listener.holdingMicrophoneButtonBegan();
		}
	}
	//returns that the user has let go of the microphone icon
	private void holdingOnMicButtonEnded(){
		if(m_listener != null){
			m_listener.holdingMicrophoneButtonEnded();
		}
		
		//set back to default
		m_rightMarginAnimation.animateToMargin(m_maximumBarWidth);
		m_leftMarginAnimation.animateToMargin(m_maximumBarWidth);
		setLevelMeterVisibility(View.INVISIBLE);
	}
	
	private void setLevelMeterVisibility(int visibility){
		m_leftBar.setVisibility(visibility);
		m_rightBar.setVisibility(visibility);
	}
}
