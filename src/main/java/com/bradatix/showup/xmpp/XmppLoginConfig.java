/*
 * Holds the host, service name, port and credentials for an XMPP login, passed to the service
 * worker as a login request's object.
 */
package com.bradatix.showup.xmpp;

public class XmppLoginConfig {
	String host;
	String service_name;
	int port;
	String username;
	String password;
	
	public XmppLoginConfig(String host, String service_name, int port, String username, String password) {
		this.host = host;
		this.service_name = service_name;
		this.port = port;
		this.username = username;
		this.password = password;
	}
}
