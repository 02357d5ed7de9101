/*
 * Names the alarm screens a fragment can ask its host to show.
 */
package com.obtetra.accmobile.library.alarm;

enum AlarmFragmentType {
	AlarmListing,
	AlarmDetail,
	AlarmPlayback
};
