/*
 * Groups an icon image view with title and subtitle text views.
 */
package com.mivorio.dev28487.app300367;

import android.widget.ImageView;
import android.widget.TextView;

final class ViewHolder {

	ImageView iconView;
	TextView titleView;
	TextView subtitleView;
}
