/*
 * One icon request, holding the icon index to load and the callback to receive it.
 */
package com.mivorio.dev28487.app300367;

final class LoadRequest {
	final IconLoader owner;
	public int iconIndex;
	public DrawableCallback callback;

	LoadRequest(final IconLoader owner) {
		this.owner = owner;
	}
}
