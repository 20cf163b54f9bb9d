/*
 * Payload type for the poll-option detail response; poll_option stays null until it is filled.
 */
package com.bradatix.showup.sections.event.poll.edit;

import com.bradatix.showup.ResponsePayload;
import com.bradatix.showup.sections.event.poll.QueryOption;

public class VotePollQueryResult extends ResponsePayload
{
    public QueryOption poll_option = null;
}
