/*
 * Payload type for the vote response, with poll_option defaulting to null.
 */
package com.bradatix.showup.sections.event.poll.edit;

import com.bradatix.showup.ResponsePayload;
import com.bradatix.showup.sections.event.poll.Option;

public class VotePollResult extends ResponsePayload
{
    public Option poll_option = null;
}
