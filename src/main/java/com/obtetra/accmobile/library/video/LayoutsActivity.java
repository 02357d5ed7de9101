/*
 * Shows one image button per selectable layout type, marks the caller's current layout as
 * selected, and returns the picked type's ordinal as the activity result before fading out.
 * onCreate builds m_layouts in enum order and adds buttons to layouts_group in that same order,
 * which layoutSelected relies on to map a child index back to a type. onTouch tracks one button at
 * a time in m_touchedButton and selects it when the finger lifts inside it.
 */
package com.obtetra.accmobile.library.video;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.common.DeviceUtility;
import com.obtetra.accmobile.library.common.Utility;
import com.obtetra.accmobile.library.video.Layout.LayoutTypes_t;

import java.util.ArrayList;

import static com.obtetra.accmobile.library.video.Layout.lookUpDrawableResIdByLayoutType;
import static com.obtetra.accmobile.library.video.Layout.lookUpLayoutOrdinalByLayoutType;
import static com.obtetra.accmobile.library.video.Layout.lookUpLayoutTypeByOrdinal;

public class LayoutsActivity extends ACCVideoPauseResumeActivity implements View.OnTouchListener, View.OnClickListener
{
	/**
	 * Set on ACTION_DOWN and cleared on up or cancel; an ACTION_DOWN on another button while one
	 * is tracked is ignored.
	 */
	private ImageButton m_touchedButton;
	/**
	 * Index i matches the i-th child added to layouts_group.
	 */
	private ArrayList<LayoutTypes_t> m_layouts = new ArrayList<LayoutTypes_t>(LayoutTypes_t.values().length);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Lookup the current layout.
		Bundle extras = getIntent().getExtras(); 
		// A missing key reads as 0 and an out-of-range value also becomes unspecified, which
		// matches no button, so none starts selected.
		int currentLayout = extras.getInt("com.obtetra.accmobile.CurrentLayout");
		LayoutTypes_t currentLayoutType = lookUpLayoutTypeByOrdinal(currentLayout);
		
		// Populate layouts.
		for (int i = 0; i < LayoutTypes_t.values().length; i++)
		{
			LayoutTypes_t layout = LayoutTypes_t.values()[i];
			// These three have no drawable, since lookUpDrawableResIdByLayoutType returns 0 for
			// them, and are never offered.
			if (layout == LayoutTypes_t.type1x1 || layout == LayoutTypes_t.unspecified || layout == LayoutTypes_t.custom)
			{
				continue;
			}
			
			// 5x5 and 6x6 are offered only on tablet-sized displays.
			if ((layout != LayoutTypes_t.type5x5 && layout != LayoutTypes_t.type6x6) || DeviceUtility.isTabletSizedDisplay(this))
			{
				m_layouts.add(layout);
			}
		}
		
		setContentView(R.layout.layouts_list);

		ViewGroup layoutsGroup = (ViewGroup)findViewById(R.id.layouts_group);
		Drawable drawables[] = new Drawable [m_layouts.size()];
		Drawable rotatedDrawables[] = null;
		int index = 0;

		for (LayoutTypes_t layout : m_layouts)
		{
			int resId = lookUpDrawableResIdByLayoutType(layout);
			
			drawables[index] = getResources().getDrawable(resId);
			
			ImageButton imageButton = new ImageButton(this);
			
			if (DeviceUtility.isLandscape(this))
			{
				if (rotatedDrawables == null)
				{
					rotatedDrawables = new Drawable [m_layouts.size()];
				}
				
				// In landscape the preview is redrawn rotated 90 degrees counter-clockwise about
				// its centre into a bitmap of the same width and height, which replaces the
				// drawable.
				Bitmap srcBitmap = BitmapFactory.decodeResource(getResources(), resId);
				Bitmap rotatedBitmap = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), Bitmap.Config.ARGB_8888); 
				Canvas canvas = new Canvas(rotatedBitmap);
				canvas.rotate(-90.0f, srcBitmap.getWidth()/2, srcBitmap.getHeight()/2);
				canvas.drawBitmap(srcBitmap, 0, 0, null);
				imageButton.setImageBitmap(rotatedBitmap);
			}
			else
			{
				imageButton.setImageDrawable(drawables[index]);
			}
			
			imageButton.setOnClickListener(this);
			imageButton.setOnTouchListener(this);
			// FILL_PARENT with weight 1 gives every button an equal share of the group.
			imageButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1));
			
			if (layout == currentLayoutType)
			{
				selectButton(imageButton);
			}

			layoutsGroup.addView(imageButton);
			index++;
		}
	}
	
	private void selectButton(ImageButton button)
	{
		// Disabling also stops touches reaching onTouch, because View calls an OnTouchListener
		// only on enabled views; the half-transparent black filter dims the image.
		button.setClickable(false);
		button.setEnabled(false);
		button.setColorFilter(Color.parseColor("#80000000"));
		button.setBackgroundColor(Color.BLACK);
	}
	
	private void unselectButton(ImageButton button)
	{
		button.setClickable(true);
		button.setEnabled(true);
		button.clearColorFilter();
		
		// Restores the default button background through Utility's version-dependent setter,
		// undoing selectButton's black background.
		Drawable drawable = getResources().getDrawable(android.R.drawable.btn_default);
		Utility.setBackgroundDrawableWithRespectToAndroidVersion(button, drawable);

	}
	
	private void unselectAllButtons()
	{
		ViewGroup layoutsGroup = (ViewGroup)findViewById(R.id.layouts_group);
		for (int i = 0; i < layoutsGroup.getChildCount(); i++)
		{
			View view = layoutsGroup.getChildAt(i);
			if (view instanceof ImageButton)
			{
				unselectButton((ImageButton)view);
			}
		}
	}
	
	public void layoutSelected(View view)
	{
		// Make the selected button stand out.
		unselectAllButtons();
		selectButton((ImageButton)view);
		
		// Lookup the index.
		ViewGroup layoutsGroup = (ViewGroup)findViewById(R.id.layouts_group);
		// Used as an index into m_layouts, which holds only while the group's children are exactly
		// the buttons added in onCreate.
		int index = layoutsGroup.indexOfChild(view);
		
		// Convert the index to the layout model.
		LayoutTypes_t layout = m_layouts.get(index);
		
		// Return it as the result.
		int layoutOrdinal = lookUpLayoutOrdinalByLayoutType(layout);
		// Listed types have ordinals 2 to 11, so the result never equals RESULT_CANCELED (0) or
		// RESULT_OK (-1); closing without a pick leaves RESULT_CANCELED, which
		// lookUpLayoutTypeByOrdinal maps to unspecified.
		setResult(layoutOrdinal);
		
		finish();
		
		// Fade out when closing.
		overridePendingTransition(0, android.R.anim.fade_out);
	}

	// ----------------------------------------------------------------------------
	// OnClickListener
	// ----------------------------------------------------------------------------
	@Override
	public void onClick(View v) 
	{
		// Touches never reach this because onTouch consumes them; it serves clicks raised by other
		// means, such as keys.
		layoutSelected(v);
	}

	// ----------------------------------------------------------------------------
	// OnTouchListener
	// ----------------------------------------------------------------------------
	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		ImageButton button = (ImageButton)v;
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			{
				if (m_touchedButton == null)
				{
					m_touchedButton = button;
					m_touchedButton.setPressed(true);
					
					// 0xFF444444 is opaque dark gray.
					m_touchedButton.setColorFilter(0xFF444444);
				}
			}
			break;
			
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			{
				if (m_touchedButton != null)
				{
					// Find the rectangle of the view.
					int x = (int)event.getRawX();
					int y = (int)event.getRawY();
					int[] location = new int[2];
					m_touchedButton.getLocationOnScreen(location);
					Rect buttonRect = new Rect(location[0], location[1], location[0] + m_touchedButton.getWidth(), location[1] + m_touchedButton.getHeight());
					Rect eventPointRect = new Rect(x, y, x + 1, y + 1);
					
					// If the up location is inside the original view, then select it. A cancelled
					// touch only clears the state.
					if (event.getAction() == MotionEvent.ACTION_UP && Rect.intersects(buttonRect, eventPointRect))
					{
						layoutSelected(v);		
					}
					
					// Clear state.
					m_touchedButton.setColorFilter(0);
					m_touchedButton.setPressed(false);
					m_touchedButton = null;
				}
			}
			break;
		}
		
		// Returning true consumes every event, moves included, so the button gets no default press
		// handling; its pressed look comes from setPressed above.
		return true;
	}
}
