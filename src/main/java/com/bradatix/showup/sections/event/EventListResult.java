/*
 * Serializable response whose EventInfo list is reachable only through getEventList, which returns
 * null unless parsing filled the field.
 */
package com.bradatix.showup.sections.event;

import com.bradatix.showup.ResponsePayload;
import com.bradatix.showup.sections.event.Info.EventInfo;

import java.io.Serializable;
import java.util.List;

/**
 * EventList API model.
 */
public class EventListResult extends ResponsePayload implements Serializable {
	
	private List<EventInfo> event_list = null;

	public List<EventInfo> getEventList() {
		return event_list;
	}
	
	
}
