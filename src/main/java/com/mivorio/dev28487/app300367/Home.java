/*
 * Shows one list row per entry of the parallel home_activities, home_titles and home_subtitles
 * arrays and launches the tapped screen through ActivityLauncher. Each row's icon comes through a
 * shared IconLoader: getView clears the recycled image, tags the view with its position and queues
 * a LoadRequest that targets that view.
 */
package com.mivorio.dev28487.app300367;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;

/**
 * The app's start: lists the radio screens with their icons from activity_000_icons and opens
 * the tapped one by its class name. The radio screens name it as their parent.
 */
public class Home extends SherlockListActivity {
	private IconLoader iconLoader;
	private String[] activities;
	private String[] titles;
	private String[] subtitles;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The three arrays are read by the same position, so they must be equal in length;
		// getCount uses activities alone.
		activities = getResources().getStringArray(R.array.home_activities);
		titles = getResources().getStringArray(R.array.home_titles);
		subtitles = getResources().getStringArray(R.array.home_subtitles);
		// One loader and one drawable cache serve every row of the list.
		iconLoader = new IconLoader(new LruDrawableCache(this), this);

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.applyTheme(this, actionBar, ActionBarHelper.getThemeId(this));
		}
		setListAdapter(new RowAdapter());
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The class name and title of the tapped row go to ActivityLauncher.
		ActivityLauncher.launch(this, activities[position], titles[position]);
	}

	/**
	 * Queues the row's icon and starts a loader thread to drain the queue: the loader's own thread
	 * first, a new one on the same runnable once that has been started.
	 */
	private void loadIcon(ImageView iconView, int position) {
		final LoadRequest request = new LoadRequest(iconLoader);
		request.iconIndex = position;
		request.callback = new ImageViewTarget(iconView, position);
		// The add holds the loaderRunnable monitor, the lock this class takes around
		// pendingRequests.
		synchronized (iconLoader.loaderRunnable) {
			iconLoader.pendingRequests.add(request);
		}
		// Thread.start throws IllegalThreadStateException on a thread already started, so a used
		// thread is replaced by a fresh one on the same runnable.
		if (iconLoader.loaderThread.getState() != Thread.State.NEW) {
			iconLoader.loaderThread = new Thread(iconLoader.loaderRunnable);
		}
		iconLoader.loaderThread.start();
	}

	private final class RowAdapter extends BaseAdapter {
		public int getCount() {
			return activities.length;
		}

		public Object getItem(int position) {
			return activities[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.home_list_row, parent, false);
				holder = new ViewHolder();
				holder.iconView = (ImageView) convertView.findViewById(android.R.id.icon);
				holder.titleView = (TextView) convertView.findViewById(android.R.id.text1);
				holder.subtitleView = (TextView) convertView.findViewById(android.R.id.text2);
				convertView.setTag(holder);
			} else {
				// A recycled row keeps its holder in the tag, so findViewById runs once per row
				// view.
				holder = (ViewHolder) convertView.getTag();
			}
			holder.titleView.setText(titles[position]);
			holder.subtitleView.setText(subtitles[position]);
			// The tag tells ImageViewTarget which row's icon the view still wants.
			holder.iconView.setImageDrawable(null);
			holder.iconView.setTag(position);
			loadIcon(holder.iconView, position);
			return convertView;
		}
	}
}
