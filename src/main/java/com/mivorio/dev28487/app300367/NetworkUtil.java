/*
 * Scans the device's network interfaces directly, matching interface names by prefix and requiring
 * a non-loopback, non-link-local address; any exception while scanning counts as no connection.
 */
package com.mivorio.dev28487.app300367;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Network checks that need no Context. Wi-Fi and mobile data are told apart by the interface
 * names Android gives them (wlan; rmnet, ccmni or pdp).
 */
final class NetworkUtil {
	/** True when a network interface other than loopback is up with a routable address. */
	static boolean isAvailable() {
		// Every name starts with the empty string, so any interface that is up qualifies.
		return isConnected("");
	}

	static boolean isWifiConnected() {
		return isConnected("wlan");
	}

	static boolean isMobileConnected() {
		return isConnected("rmnet", "ccmni", "pdp");
	}

	/** True when an interface named with one of the prefixes is up with a routable address. */
	private static boolean isConnected(String... namePrefixes) {
		try {
			for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// Prefixes are matched case-sensitively; interfaces that are down or loopback are
				// skipped first.
				if (!nic.isUp() || nic.isLoopback() || !hasPrefix(nic.getName(), namePrefixes)) continue;
				for (InetAddress address : Collections.list(nic.getInetAddresses())) {
					// Example: a wlan0 holding only a fe80:: link-local address is not counted as
					// connected.
					if (!address.isLinkLocalAddress() && !address.isLoopbackAddress()) return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	private static boolean hasPrefix(String name, String[] prefixes) {
		for (String prefix : prefixes) {
			if (name.startsWith(prefix)) return true;
		}
		return false;
	}
}
