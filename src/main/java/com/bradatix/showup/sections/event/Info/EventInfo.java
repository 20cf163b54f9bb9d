/*
 * Holds one event's data for passing around by Java serialization. Every value is a nullable
 * String except notification, which starts true.
 */
package com.bradatix.showup.sections.event.Info;

import java.io.Serializable;

public class EventInfo  implements Serializable{
	public String title		= null;
	public String description	= null;
	public String status	= null;
	public String event_id	= null;
	public String created_at	= null;
	public String created_by	= null;
	public String timeslot	= null;
	public String image_url	= null;
	public String static_map_url	= null;
	public String medium_thumbnail_url	= null;
	public String	thumbnail_url	= null;
	public String timeslot_string	= null;
	public String all_day	= null;
	
	public String venue	= null;	
	public String latitude	= null;
	public String longitude	= null;		
	public String google_ref	= null;
	public String rsvp	= null;

	
	public boolean notification = true;

	public EventInfo(){
		
	}
	
	/**
	 * Sets only the title, description, time, location and map-reference fields. All the others
	 * keep their null or true defaults.
	 */
	public EventInfo
	(
		String title,
		String description, 
		String timeslot,
		String timeslot_string,
		String all_day,
		
		String venue,
		String latitude, 
		String longitude,
		String google_ref
	)
	{
		this.title		        = title;
		this.description	    = description;
		this.timeslot	        = timeslot;
		this.all_day	    = all_day;
		this.timeslot_string	    = timeslot_string;
		this.venue	        = venue;
		this.latitude	        = latitude;
		this.longitude	    = longitude;		
		this.google_ref	    = google_ref;
	}

}
