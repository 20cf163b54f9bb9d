package com.bradatix.showup.sections.event.viewevent;

import com.bradatix.showup.ResponsePayload;
import com.bradatix.showup.sections.event.EventDetail;

/**
 * One event as the view-event screen holds it: read from the local row, or returned whole by the
 * edit-poll call.
 */
public class ViewEventResult extends ResponsePayload {
	public String event_id;
	public EventDetail event_detail;
}
