/*
 * One event's details from the event details feed: its event_id plus the info, polls and people
 * parts, any of which EventProducerConsumerModel treats as not sent when null.
 */
package com.bradatix.showup.sections.event;

import com.bradatix.showup.ResponsePayload;
import com.bradatix.showup.sections.event.Info.EventInfo;
import com.bradatix.showup.sections.event.people.People;
import com.bradatix.showup.sections.event.poll.Poll;

import java.util.List;

public class EventDetail extends ResponsePayload{
	public String event_id;
	public EventInfo info;
	public List<Poll> polls;
	public List<People> people;
	public EventDetail(EventInfo info,List<Poll> polls,List<People> people)
	{
		this.info = info;
		this.polls = polls;
		this.people = people;
	}

}
