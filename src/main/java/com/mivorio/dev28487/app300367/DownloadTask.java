/*
 * Lets a screen cancel any running track-info task without knowing its concrete type.
 */
package com.mivorio.dev28487.app300367;

/**
 * A running track-info task the screens keep so they can cancel it; AsyncTask's cancel satisfies it.
 */
public interface DownloadTask {
	boolean cancel(boolean mayInterruptIfRunning);
}
