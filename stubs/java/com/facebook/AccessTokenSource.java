// Stand-in for the Facebook Android SDK's AccessTokenSource (no Facebook service here): only the type this app names.
package com.facebook;

public enum AccessTokenSource {
	WEB_VIEW
}
