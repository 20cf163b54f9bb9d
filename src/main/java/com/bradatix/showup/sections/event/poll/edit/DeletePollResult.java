/*
 * Payload type for the delete-poll response, holding a poll_id string.
 */
package com.bradatix.showup.sections.event.poll.edit;

import com.bradatix.showup.ResponsePayload;

public class DeletePollResult extends ResponsePayload
{
    public String poll_id;
}
