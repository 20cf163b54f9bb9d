/*
 * Holds one person's position: id, name, time and coordinates, all as strings, plus a drawable
 * that the constructor leaves null.
 */
package com.bradatix.showup.sections.event.Info.venue;

import android.graphics.drawable.Drawable;

public class PeopleLocation {
	public	String fbid;
	public	String name;
	public	String time;
	public	String lat;
	public	String lon;
	public	Drawable	drawable;

	public	PeopleLocation(String _fbid, String _name, String _time, String _lat, String _lon) {
		fbid = _fbid;
		lat = _lat;
		lon = _lon;
		name= _name;
		time= _time;
	}
}
