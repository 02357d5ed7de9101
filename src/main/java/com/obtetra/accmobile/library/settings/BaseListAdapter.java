package com.obtetra.accmobile.library.settings;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.data.gids.Gid;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * Every item held by the adapter is observed. Any item change re-sorts the list and refreshes the
 * views. Items removed or cleared from the adapter are released.
 */
public class BaseListAdapter extends ArrayAdapter<BaseListItem> implements Observer
{
	private static final String           mk_logTag       = "BaseListAdapter";
	private static BaseListItemComparator mk_comparator   = new BaseListItemComparator();

	private IBaseListItemListener         m_itemListener;
	private Context                       m_context;
	private int                           m_thumbnailWidth = 0;
	private int                           m_thumbnailHeight = 0;

	public BaseListAdapter(Context context, ArrayList<BaseListItem> listItems)
	{
		this(context, listItems, null);
	}

	public BaseListAdapter(Context context, ArrayList<BaseListItem> listItems, IBaseListItemListener listener)
	{
		// The list is not given to super, so that items go through the overridden addAll() and are
		// observed.
		super(context, R.layout.base_list_fragment_cell);

		m_itemListener = listener;
		m_context = context;
		m_thumbnailWidth = (int)m_context.getResources().getDimension(R.dimen.settings_list_icon_width);
		m_thumbnailHeight = (int)m_context.getResources().getDimension(R.dimen.settings_list_icon_height);

		// Populate the given list. Use addAll( value) so that each item is observed.
		if(listItems != null)
		{
			addAll(listItems);
		}
	}

	@Override
	public void finalize()
	{
		try
		{
			super.finalize();
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}

		// Unregisters this adapter from every remaining item.
		clear();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		// Get the inflater.
		LayoutInflater inflater = (LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.base_list_fragment_cell, parent, false);

		// Find controls.
		FrameLayout iconLayout = (FrameLayout)view.findViewById(R.id.cell_row_icon_layout);
		TextView title = (TextView)view.findViewById(R.id.cell_row_title);
		TextView subTextView = (TextView)view.findViewById(R.id.cell_row_sub_text);
		ImageView icon = (ImageView)view.findViewById(R.id.cell_row_icon);
		ProgressBar spinner = (ProgressBar)view.findViewById(R.id.cell_row_spinner);
		View editButton = view.findViewById(R.id.cell_row_right_button);

		// Set content.
		final BaseListItem item = getItem(position);

		// No item at this position, return null.
		if(item == null)
		{
			return null;
		}

		//================
		// Title and sub text.
		title.setText(item.getTitle());
		if(item.getSubTitle() != null && item.getSubTitle().length() != 0)
		{
			subTextView.setVisibility(View.VISIBLE);
			subTextView.setText(item.getSubTitle());
		}
		else
		{
			subTextView.setVisibility(View.GONE);
			subTextView.setText("");
		}

		//===============
		// Icon and spinner.
		boolean sizeChanged = false;
		// The fields hold truncated ints, while getDimension() returns a float. A dimension of
		// 48.5 stored as 48 therefore always counts as changed, and the layout is resized on every
		// call.
		if(m_thumbnailWidth != m_context.getResources().getDimension(R.dimen.settings_list_icon_width) ||
			m_thumbnailHeight != m_context.getResources().getDimension(R.dimen.settings_list_icon_height))
		{
			sizeChanged = true;
		}

		// Set the layout's fixed size. FrameLayout is the one with a fixed size.
		if(sizeChanged)
		{
			iconLayout.getLayoutParams().width = m_thumbnailWidth;
			iconLayout.getLayoutParams().height = m_thumbnailHeight;
			iconLayout.requestLayout();
		}

		// In case the icon changed, reset it.
		item.refreshIcon();

		// Update the spinner visibility.
		if(item.getShowSpinner())
		{
			icon.setVisibility(View.INVISIBLE);
			spinner.setVisibility(View.VISIBLE);
		}
		else
		{
			// Hide both until we know there is an icon to show.
			icon.setVisibility(View.INVISIBLE);
			spinner.setVisibility(View.INVISIBLE);

			// Apply icon background color.
			icon.setBackgroundColor(item.getIconBackgroundColor());

			// Apply image.
			if(item.getIcon() != null)
			{
				// Show the icon.
				icon.setVisibility(View.VISIBLE);

				icon.setImageDrawable(item.getIcon());
			}
		}

		// Ask the imageview to re-draw itself.
		if(sizeChanged)
		{
			icon.requestLayout();
			spinner.requestLayout();
		}

		//================
		// Edit button.
		if(editButton != null)
		{
			if(item.getShowEditButton())
			{
				editButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View view)
					{
						Log.d(mk_logTag, "Settings button clicked! " + item.getTitle());
						if(m_itemListener != null)
						{
							m_itemListener.onListItemEditClicked(item);
						}
					}
				});
			}
			else
			{
				// Hide the edit button if it is still visible.
				if(editButton.getVisibility() != View.GONE)
				{
					editButton.setVisibility(View.GONE);
				}
			}
		}

		return view;
	}

	@Override
	public void add(BaseListItem baseListItem)
	{
		// Null items are ignored, and nothing is added or sorted.
		if(baseListItem == null)
		{
			return;
		}

		super.add(baseListItem);
		startTrackingItem(baseListItem);
		// Every insertion re-sorts, so the list is always kept in comparator order.
		sort(mk_comparator);
	}

	@Override
	public void addAll(Collection<? extends BaseListItem> collection)
	{
		super.addAll(collection);

		// Observe each item.
		for(BaseListItem item : collection)
		{
			startTrackingItem(item);
		}
		sort(mk_comparator);
	}

	@Override
	public void addAll(BaseListItem... items)
	{
		super.addAll(items);

		// Observe each item.
		for(BaseListItem item : items)
		{
			startTrackingItem(item);
		}
		sort(mk_comparator);
	}

	@Override
	public void remove(BaseListItem baseListItem)
	{
		// Stops observing before removal, so a later change to the removed item does not re-sort
		// this list.
		stopTrackingItem(baseListItem);
		super.remove(baseListItem);
	}

	@Override
	public void clear()
	{
		// Use getItem() to get entries so we can call stopTrackingItem().
		for(int i = 0; i < this.getCount(); i++)
		{
			stopTrackingItem(getItem(i));
		}
		super.clear();
	}

	private void startTrackingItem(BaseListItem item)
	{
		if(item != null)
		{
			Log.v(mk_logTag, "Started tracking item: " + item.getTitle());
			item.addObserver(this);
		}
	}

	private void stopTrackingItem(BaseListItem item)
	{
		if(item != null)
		{
			Log.v(mk_logTag, "Stopped tracking item: " + item.getTitle());
			item.deleteObserver(this);
			item.release();
		}
	}

	// ObserverImplementation.
	public void update(Observable observable, Object data)
	{
		Log.d(mk_logTag, "data has been changed, calling notifyDataSetChanged()");
		sort(mk_comparator);
		notifyDataSetChanged();
	}

	/**
	 * Values are truncated to ints. They take effect on the next getView() call, when they differ
	 * from the resource dimensions.
	 */
	public void setThumbnailDimensions(float width, float height)
	{
		m_thumbnailHeight = (int)height;
		m_thumbnailWidth = (int)width;
	}

	static class BaseListItemComparator implements Comparator<BaseListItem>
	{
		public int compare(BaseListItem item, BaseListItem otherItem)
		{
			Collator collator = Collator.getInstance(Locale.getDefault());

			// Primary strength ignores case and accent differences when comparing titles.
			collator.setStrength(Collator.PRIMARY);

			// Compare the item titles.
			int result = collator.compare(item.getTitle(), otherItem.getTitle());

			// If they are the same use the gid in order to provide a permanent order for identically titled items in the list.
			if(result == 0)
			{
				if(item.getGid() == null)
				{
					// An item with a null gid sorts before one with a gid. Two null gids compare
					// equal.
					return otherItem.getGid() == null ? 0 : -1;
				}
				else
				{
					Gid gid = item.getGid();
					result = otherItem.getGid() == null ? 1 : gid.compareTo(otherItem.getGid());
				}
			}

			return result;
		}
	}
}
