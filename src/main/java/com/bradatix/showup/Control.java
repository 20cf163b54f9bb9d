/*
 * Holds a server response's status, message and numeric code; the code is 999 until something sets
 * it.
 */
package com.bradatix.showup;

import java.io.Serializable;

public class Control implements Serializable {
	
	private String status = null;
	private String message = null;
	public int code = 999;

	

	public String getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}
}
