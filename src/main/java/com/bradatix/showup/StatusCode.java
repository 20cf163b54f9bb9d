/*
 * Groups three int status codes, SUCCESS, UNLOGIN_FAIL and NOEVENT_FAIL, as non-final static
 * fields.
 */
package com.bradatix.showup;

public class StatusCode {
public static int SUCCESS=100; 
public static int UNLOGIN_FAIL=200; 
public static int NOEVENT_FAIL=300; 
}
