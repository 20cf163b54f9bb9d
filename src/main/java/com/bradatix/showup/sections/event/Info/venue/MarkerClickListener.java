/*
 * Callback that marker overlays accept through addListener; MapAct uses it to raise tapped
 * overlays.
 */
package com.bradatix.showup.sections.event.Info.venue;

public interface MarkerClickListener {
	void markerClick(PeopleLocation mPeopleLocation);
}
