/*
 * Base for outgoing payloads: the no-argument constructor gives each instance a key made of a
 * per-process random hex prefix and a shared counter.
 */
package com.quametro.api.data;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public class Outgoing {

	public final static AtomicInteger keyId = new AtomicInteger();
	public final static String keyBase = Integer.toHexString((new Random(System
			.currentTimeMillis())).nextInt()) + "-";
	public String key;
	public String chatid;

	public Outgoing() {
		key = getNextKey();
	} // Outgoing

	public final String getNextKey() {
		// Because the counter is atomic, every call gets a distinct key, even across threads.
		return keyBase + keyId.getAndIncrement();
	} // getNextKey

} // class
