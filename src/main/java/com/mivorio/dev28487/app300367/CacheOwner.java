package com.mivorio.dev28487.app300367;

/**
 * Owner of CacheEntryData entries, the way IconLoader owns its IconLoadRunnable: each entry keeps
 * a reference to the owner that made it. Nothing in the app makes one yet.
 */
final class CacheOwner {
}
