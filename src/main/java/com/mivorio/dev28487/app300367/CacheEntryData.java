/*
 * Holds one cache entry's text fields and item list for an owner, starting with empty strings and
 * an empty list.
 */
package com.mivorio.dev28487.app300367;

import java.util.ArrayList;
import java.util.List;

final class CacheEntryData {
	final CacheOwner owner;
	String name;
	String label;
	String iconPath;
	String url;
	List items;

	private CacheEntryData(final CacheOwner owner) {
		this.owner = owner;
		name = "";
		label = "";
		iconPath = "";
		url = "";
		items = new ArrayList();
	}

	/**
	 * The byte is ignored and only forwards to the private constructor.
	 */
	@SuppressWarnings("unused")
	CacheEntryData(final CacheOwner owner, final byte b) {
		this(owner);
	}
}
