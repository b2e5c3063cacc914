/*
 * Builds a DefaultHttpClient over a pooling connection manager, so concurrent threads can execute
 * requests on it. It allows 20 connections in all and 10 per route, 20 s to connect and 30 s
 * between reads.
 */
package com.qihoo360.union.net;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;

/**
 * An HTTP client that several threads (image loads, reports, downloads) can share.
 */
public class UnionHttpClient extends DefaultHttpClient {
	public UnionHttpClient() {
		super(newManager());
		HttpConnectionParams.setConnectionTimeout(getParams(), 20000);
		HttpConnectionParams.setSoTimeout(getParams(), 30000);
	}

	private static PoolingClientConnectionManager newManager() {
		PoolingClientConnectionManager manager = new PoolingClientConnectionManager();
		manager.setMaxTotal(20);
		manager.setDefaultMaxPerRoute(10);
		return manager;
	}
}
