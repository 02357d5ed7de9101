/*
 * Animates one margin of a view toward a target value. animateToMargin stores the target and
 * starts this Animation on the view. On each frame applyTransformation reads the view's layout
 * params, moves the chosen margin and sets the params back. The margin side is fixed at
 * construction, while the target can change with each animateToMargin call.
 */
package com.obtetra.accmobile.library.common;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * Animates the margin of one element in one direction (i.e left, right, top, or bottom)
 */
public class MarginAnimator extends Animation
{
    public enum MarginAnimatorType {
        LEFT_MARGIN,
        RIGHT_MARGIN,
        TOP_MARGIN,
        BOTTOM_MARGIN
    }

    private View m_view;
    private MarginAnimatorType m_type;
    private float m_margin;

    public MarginAnimator(View view, MarginAnimatorType type){
        m_view = view;
        m_type = type;

        m_margin = 0;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {

        // The view must sit in a LinearLayout, because its layout params are cast to
        // LinearLayout.LayoutParams; a view in another kind of parent makes this cast throw.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)m_view.getLayoutParams();

        configureAnimatedLayoutParams(params, interpolatedTime);

        // Setting the params back on the view is what makes the changed margin take effect in
        // layout on each frame.
        m_view.setLayoutParams(params);
    }

    public void animateToMargin(float margin){
        // The target must be stored before the animation starts, since every frame reads it.
        m_margin = margin;
        m_view.startAnimation(this);
    }

    private void configureAnimatedLayoutParams(LinearLayout.LayoutParams params, float interpolatedTimed){

        switch( m_type ){
            case LEFT_MARGIN:
                // Each frame moves from the margin's current value, not its starting value, by the
                // interpolated fraction of the remaining gap, and the int cast truncates: from 0
                // toward 100, time 0.5 gives 50, then time 0.75 gives 50 + 50 * 0.75 = 87, and
                // time 1 lands exactly on 100.
                params.leftMargin = (int)(params.leftMargin + (m_margin - params.leftMargin) * interpolatedTimed );
                break;
            case RIGHT_MARGIN:
                params.rightMargin = (int)(params.rightMargin + (m_margin - params.rightMargin) * interpolatedTimed);
                break;
            case TOP_MARGIN:
                params.topMargin = (int)(params.topMargin +(m_margin - params.topMargin) * interpolatedTimed);
                break;
            case BOTTOM_MARGIN:
                params.bottomMargin = (int)(params.bottomMargin + (m_margin - params.bottomMargin) * interpolatedTimed);
                break;
        }
    }
}
