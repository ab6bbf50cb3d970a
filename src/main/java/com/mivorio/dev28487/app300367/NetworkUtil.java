package com.mivorio.dev28487.app300367;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Network checks that need no Context.
 */
final class NetworkUtil {
	/** True when a network interface other than loopback is up with a routable address. */
	static boolean isAvailable() {
		try {
			for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!nic.isUp() || nic.isLoopback()) continue;
				for (InetAddress address : Collections.list(nic.getInetAddresses())) {
					if (!address.isLinkLocalAddress() && !address.isLoopbackAddress()) return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}
}
