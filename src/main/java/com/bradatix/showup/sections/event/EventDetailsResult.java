/*
 * Parsed event details response, holding the list of EventDetail entries.
 */
package com.bradatix.showup.sections.event;

import com.bradatix.showup.ResponsePayload;

import java.util.ArrayList;

public class EventDetailsResult extends ResponsePayload{

	public ArrayList<EventDetail> event_details;
	
}
