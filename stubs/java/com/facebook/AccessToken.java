// Stand-in for the Facebook Android SDK's AccessToken (no Facebook service here): only the members this app calls.
package com.facebook;

import java.util.Date;
import java.util.List;

public class AccessToken {
	private final String token;
	private final Date expires;

	private AccessToken(String token, Date expires) {
		this.token = token;
		this.expires = expires;
	}

	public static AccessToken createFromExistingAccessToken(String accessToken, Date expirationTime,
			Date lastRefreshTime, AccessTokenSource accessTokenSource, List<String> permissions) {
		return new AccessToken(accessToken, expirationTime);
	}

	public String getToken() {
		return token;
	}

	public Date getExpires() {
		return expires;
	}
}
