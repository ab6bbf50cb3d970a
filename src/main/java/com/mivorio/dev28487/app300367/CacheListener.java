/*
 * Callback that receives a key and its CacheState when an item is cached.
 */
package com.mivorio.dev28487.app300367;

public interface CacheListener {
	public void onItemCached(String key, CacheState state);
}
