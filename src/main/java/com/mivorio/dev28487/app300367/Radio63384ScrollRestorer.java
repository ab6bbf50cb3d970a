/*
 * Runnable bound to one ScrollView that scrolls it to the Radio63384 scrollY offset when run.
 */
package com.mivorio.dev28487.app300367;

import android.widget.ScrollView;

final class Radio63384ScrollRestorer implements Runnable {
	final Radio63384 radio;
	final ScrollView view;

	Radio63384ScrollRestorer(Radio63384 _radio, ScrollView _view) {
		radio = _radio;
		view = _view;
	}

	public final void run() {
		// Restores the saved vertical offset; horizontal offset is always 0.
		view.scrollTo(0, radio.scrollY);
	}
}
