/*
 * Defines a preference row with an optional icon, a progress spinner and a detail-disclosure
 * image, drawn from the preference_icon layout. Setters store state and call notifyChanged so the
 * row is rebound, and onBindView then applies that state to the views. getView fires the create
 * listener on the first request after a listener is set. A tap on the disclosure image passes the
 * object from setPrefContext to the callback.
 */
package com.obtetra.accmobile.library.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.obtetra.accmobile.library.R;

public class IconPreference extends Preference
{

	private Drawable m_icon = null;
	/**
	 * -1 means no minimum width; onBindView applies only positive values.
	 */
	private int m_minWidth = -1;
	private boolean m_showProgress = false;
	private boolean m_showImage = true;
	private boolean m_showDetailDisclosure = false;
	private IconPreferenceCallback m_callback = null;
	private Object m_context = null;
	private IconPreferenceCreateListener m_createListener = null;
	private boolean m_created = false;

	public IconPreference( Context context )
	{
		this( context, null );
	}
	
	public IconPreference( Context context, AttributeSet attrs )
	{
		this( context, attrs, 0 );
	}
	
	public IconPreference( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );

		setLayoutResource( R.layout.preference_icon );
		
		// The icon comes from the XML icon attribute and stays null when that attribute is absent.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconPreference, defStyle, 0);
		m_icon = a.getDrawable(R.styleable.IconPreference_icon);
		a.recycle();
	}


	@Override
	public void onBindView( View view )
	{
		super.onBindView( view );

		ImageView image = (ImageView) view.findViewById( R.id.prefIconImage );
		if( image != null )
		{
			if( m_icon != null )
				image.setImageDrawable( m_icon );
		}
		
		// INVISIBLE rather than GONE keeps the image's space, so the row layout does not shift
		// when it is hidden.
		if( m_showImage )
			image.setVisibility( View.VISIBLE );
		else
			image.setVisibility( View.INVISIBLE );

		if( m_minWidth > 0 )
		{
			RelativeLayout layout = (RelativeLayout) view.findViewById( R.id.prefIconImageLayout );
			layout.setMinimumWidth( m_minWidth );
		}

		ProgressBar pb = (ProgressBar) view.findViewById( R.id.prefIconProgress );
		if( m_showProgress )
			pb.setVisibility( View.VISIBLE );
		else
			pb.setVisibility( View.INVISIBLE );

		ImageView dd = (ImageView) view.findViewById( R.id.prefDetailDisclosure );
		if( m_showDetailDisclosure )
		{
			dd.setVisibility( View.VISIBLE );
			// The callback is read at click time, so a callback set after binding still receives
			// taps.
			dd.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View v )
				{
					if( m_callback != null )
						m_callback.detailDisclosureClicked( m_context );
				}
			} );
		}
		else
			dd.setVisibility( View.INVISIBLE );

	}


	@Override
	public View getView( View convertView, ViewGroup parent )
	{
		// m_created is set only when a listener exists, so the listener fires on the first getView
		// after it is set and never again for this preference.
		if( m_createListener != null && m_created == false )
		{
			m_created = true;
			m_createListener.onIconPreferenceCreate( this );
		}
		return super.getView( convertView, parent );
	}

	public void setIcon( Drawable drawable )
	{
		// notifyChanged runs only on a real change: null to null, or a drawable equal to the
		// current one, causes no rebind.
		if( ( drawable == null && m_icon != null ) || ( drawable != null && drawable.equals( m_icon ) == false ) )
		{
			m_icon = drawable;
			notifyChanged();
		}
	}

	public void setIcon( Bitmap bitmap )
	{
		Drawable drawable = null;
		if( bitmap != null )
		{
			// Wrapping with the context's resources gives the drawable the screen density; a null
			// bitmap clears the icon.
			drawable = new BitmapDrawable( getContext().getResources(), bitmap );
		}

		setIcon( drawable );
	}

	public Drawable getIcon()
	{
		return m_icon;
	}

	public void setImageMinWidth( int width )
	{
		m_minWidth = width;
		notifyChanged();
	}

	public void setShowProgress( boolean show )
	{
		m_showProgress = show;
		notifyChanged();
	}
	
	public void setShowImage( boolean show )
	{
		m_showImage = show;
		notifyChanged();
	}

	public void setShowDetailDisclosure( boolean show )
	{
		m_showDetailDisclosure = show;
		notifyChanged();
	}

	public void setCallback( IconPreferenceCallback callback )
	{
		// No notifyChanged is needed, since the click handler looks the callback up when tapped.
		m_callback = callback;
	}

	public void setOnCreateListener( IconPreferenceCreateListener createListener )
	{
		m_createListener = createListener;
	}

	public Object getPrefContext()
	{
		return m_context;
	}

	public void setPrefContext( Object context )
	{
		this.m_context = context;
	}
}
