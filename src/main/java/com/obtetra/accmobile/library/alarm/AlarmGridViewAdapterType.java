/*
 * Chooses how AlarmGridViewAdapter sizes cells: fixed resources or screen-width columns.
 */
package com.obtetra.accmobile.library.alarm;

enum AlarmGridViewAdapterType 
{
	AlarmListing,
	AlarmDetail;
}
