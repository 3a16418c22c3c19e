package com.jalrarel.gat.common.lib;

/**
 * Read on every send() call, so changing it at runtime affects later events.
 */
public class Configuration {
	// true for customer release builds; disables usage tracking
	public static boolean CUSTOMER_RELEASE = false;
}
