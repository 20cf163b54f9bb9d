/*
 * Serializable response payload that echoes a device name and device token, both set through the
 * constructor.
 */
package com.bradatix.showup.pushnotification;

import com.bradatix.showup.ResponsePayload;

import java.io.Serializable;

public class RegisterPushResult extends ResponsePayload implements Serializable {

  public String device;
  public String device_token;

  public RegisterPushResult(String device, String device_token) {
    super();
    this.device = device;
    this.device_token = device_token;
  }

}
