/*
 * Adapts a Playlist to a ListView, inflating the screen's row layout and reusing rows through a
 * ViewHolder kept in each row's tag. The playlist can be swapped with setPlaylist, which asks the
 * list to redraw.
 */
package com.mivorio.dev28487.app300367;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * One row per playlist item, built from the row layout the screen gives: the item's title in
 * android:id/text1 and its description in android:id/text2.
 */
final class PlaylistAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final int rowLayout;
	private Playlist playlist;

	PlaylistAdapter(Context context, Playlist _playlist, int _rowLayout) {
		inflater = LayoutInflater.from(context);
		playlist = _playlist;
		rowLayout = _rowLayout;
	}

	void setPlaylist(Playlist _playlist) {
		playlist = _playlist;
		notifyDataSetChanged();
	}

	public int getCount() {
		// A null playlist shows as an empty list; getItem and getView are then not called, because
		// the list asks only for positions below the count.
		return playlist == null ? 0 : playlist.size();
	}

	public Object getItem(int position) {
		return playlist.getItem(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(rowLayout, parent, false);
			holder = new ViewHolder();
			holder.titleView = (TextView) convertView.findViewById(android.R.id.text1);
			holder.subtitleView = (TextView) convertView.findViewById(android.R.id.text2);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Only the title and subtitle views are filled, so the row layout must contain text1 and
		// text2.
		AudioItem item = playlist.getItem(position);
		holder.titleView.setText(item.getTitle());
		holder.subtitleView.setText(item.getDescription());
		return convertView;
	}
}
