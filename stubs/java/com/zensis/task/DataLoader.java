// Replacement for com.zensis.task.DataLoader: only the members this app calls.
package com.zensis.task;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class DataLoader {
	private static DefaultHttpClient sHttpClient;

	/**
	 * One client for the whole app, so its cookie store keeps the session. It is built on a
	 * SchemeRegistry with the three-argument https Scheme, which also works where the platform's
	 * legacy org.apache.http.conn.ssl classes take the place of httpclient's.
	 */
	public static synchronized HttpClient getHttpClient() {
		if (sHttpClient == null) {
			HttpParams params = new BasicHttpParams();
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			sHttpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
		}
		return sHttpClient;
	}
}
