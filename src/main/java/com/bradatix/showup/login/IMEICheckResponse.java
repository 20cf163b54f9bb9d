/*
 * Adds no fields of its own to ResponsePayload; it is the type IMEICheckHandler parses the reply
 * into.
 */
package com.bradatix.showup.login;

import com.bradatix.showup.ResponsePayload;

public class IMEICheckResponse extends ResponsePayload
{
}
