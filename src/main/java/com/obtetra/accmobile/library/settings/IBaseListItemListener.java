/*
 * Receives the list item whose edit button was tapped.
 */
package com.obtetra.accmobile.library.settings;

public interface IBaseListItemListener
{
	public abstract void onListItemEditClicked( BaseListItem info );
}
