/*
 * Lazily creates one UnionHttpClient per name and hands the same instance to every later caller.
 * Both methods are synchronized, so concurrent first calls cannot create two clients for one name.
 */
package com.qihoo360.union.net;

import java.util.HashMap;

/**
 * One shared UnionHttpClient per name.
 */
public class HttpClientManager {
	private static HttpClientManager instance;
	private final HashMap clients = new HashMap();

	public synchronized static HttpClientManager getInstance() {
		if (instance == null)
			instance = new HttpClientManager();
		return instance;
	}

	public synchronized UnionHttpClient getClient(String name) {
		UnionHttpClient client = (UnionHttpClient) clients.get(name);
		if (client == null) {
			client = new UnionHttpClient();
			clients.put(name, client);
		}
		return client;
	}
}
