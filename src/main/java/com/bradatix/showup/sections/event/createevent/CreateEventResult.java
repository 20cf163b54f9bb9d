/*
 * Server reply to event creation, parsed by CreateEventHandler and passed back to the caller as a
 * Serializable extra, with people and polls replaced by the local lists.
 */
package com.bradatix.showup.sections.event.createevent;

import com.bradatix.showup.ResponsePayload;
import com.bradatix.showup.sections.event.Info.EventInfo;
import com.bradatix.showup.sections.event.people.People;
import com.bradatix.showup.sections.event.poll.Poll;

import java.io.Serializable;
import java.util.List;

public class CreateEventResult extends ResponsePayload implements Serializable {
	public String event_id = null;
	public EventInfo info = null;
	public List<People> people = null;
	public List<Poll> polls = null;
}
