/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * CANCEL requests are caught earlier, in onStartCommand on the main thread, where they flip
 * volatile flags that the worker checks. Every step records a PlaylistStatus in the status field
 * and in a private preferences file, so the static isLoading, isSaving and isExpanding checks can
 * read progress from any context. Results reach other components as broadcasts, and a loaded or
 * expanded playlist is stored in the static currentPlaylist before its broadcast goes out. LOAD
 * fills currentPlaylist from a file, EXPAND rebuilds it with tracks from string-array resources,
 * and SAVE writes it back.
 */
package com.mivorio.dev28487.app300367;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio63079_PlaylistManager extends IntentService {
	
	/**
	 * Shared by every instance and by callers of getCurrentPlaylist; LOAD and EXPAND replace it,
	 * while EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Written on the worker thread but read and cancelled from onStartCommand and onDestroy on the
	 * main thread; store holds whichever reader or writer ran last, expander the builder from the
	 * last EXPAND.
	 */
	private volatile PlaylistFileStore store;
	private volatile PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared in this class, so once set, every
	 * later LOAD or EXPAND handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value given to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast read it, so the status must be set before those are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads filename into a fresh store and returns a playlist only when the read neither failed
	 * nor was cancelled and the file is young enough; every other outcome returns null. With
	 * maxage 86400000 and a timestamp 90000000 ms before now, age exceeds maxage, so the status
	 * becomes STALE and null is returned. A maxage of zero or less skips the age check, and a
	 * timestamp in the future (negative age) also counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxage) {
		Playlist p = null;
		store = new PlaylistFileStore();
		if (store != null) {
			try {
				// Taken before the read, so time spent reading does not add to the file's age.
				long now = System.currentTimeMillis();
				store.read(this, filename);
				// A cancelled or failed read that throws nothing returns null. A failed one sets
				// ERROR_LOADING; a cancelled one leaves the status to the caller.
				if (! (store.isCancelled() || store.isFailed())) {
					long age = now - store.timestamp;
					if (maxage > 0 && (age < 0 || age > maxage)) {
						// Too old to use
						setStatus(PlaylistStatus.STALE);
					} else {
		       			// Expand the loaded tracks into a playlist
		       			p = store.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (store.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// No saved playlist file yet
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
	/**
	 * Returns the last status written by setStatus, or UNKNOWN when nothing has been stored yet;
	 * it needs no instance, only a ContextWrapper to open the preferences. valueOf works because
	 * setStatus only ever stores a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev28487.app300367.Radio63079.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}	
	
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
	/**
	 * Writes playlist to filename and broadcasts PLAYLIST_SAVED, returning early on success. A
	 * null playlist, a null or empty filename, or an IOException falls through to ERROR_SAVING and
	 * an ERROR broadcast that carries the filename, if any, but no playlist ID.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			// Nothing to save; reported as an error below
		} else {
			// Needed here because EXPAND with save-after calls this method directly after
			// EXPANDED; while status is SAVING, onDestroy does not mark the store cancelled.
			setStatus(PlaylistStatus.SAVING);
			// Save playlist to file
			store = new PlaylistFileStore(playlist);
			if (store != null) {
				try {
					store.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent i = new Intent();
					i.setAction("com.mivorio.dev28487.app300367.Radio63079.PlaylistManager.broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.mivorio.dev28487.app300367.PlaylistManager.extra.FILENAME", filename);
					this.sendBroadcast(i);
					
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, 
				null);
	}
	
	/**
	 * Updates the field before persisting so broadcastError, which reads the field, reports the
	 * new value; commit writes synchronously, so the stored status is current before the next
	 * broadcast.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev28487.app300367.Radio63079.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Sends the ERROR broadcast with the current status; filename and playlist_id are added only
	 * when non-null, so receivers must treat both extras as optional.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev28487.app300367.Radio63079.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev28487.app300367.PlaylistManager.extra.STATUS", status.name());		
		if (filename != null) {
			intent.putExtra("com.mivorio.dev28487.app300367.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlist_id != null) {
			intent.putExtra("com.mivorio.dev28487.app300367.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		}
		this.sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving, so while an expansion runs, isLoading and
	 * isSaving both return true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	/**
	 * The name passed to super names the IntentService worker thread.
	 */
	public Radio63079_PlaylistManager() {
		super("Radio63079_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Runs on the main thread and may overlap a request still on the worker. The store is marked
	 * cancelled only when status is not SAVING, while the builder is cancelled whenever it is
	 * pending or running.
	 */
	@Override
	public void onDestroy() {

		if (status != PlaylistStatus.SAVING) {
			if (store != null && (store.isPending() || store.isRunning())) {
				store.state = TaskState.CANCELLED;
			}			
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
	
		super.onDestroy();

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		// Intents handled here run on the worker thread one after another in arrival order; a
		// CANCEL also lands here but has already taken effect in onStartCommand.
		if (intent != null) {
			String action = intent.getAction();
	
			if ("com.mivorio.dev28487.app300367.Radio63079.PlaylistManager.action.LOAD".equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev28487.app300367.PlaylistManager.extra.FILENAME");
				// Max age - by default 1 day (86400000)
				long maxage = intent.getLongExtra("com.mivorio.dev28487.app300367.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);				
				
				// A null or empty filename skips loading entirely and ends in ERROR_LOADING.
				if (filename != null && ! "".equals(filename)) {
	            	
	            	Playlist loaded = loadPlaylist(filename, maxage);
	
		            // Cancellation overrides whatever loadPlaylist produced: even a FRESH result
		            // is overwritten with CANCELLED_LOADING, and only an ERROR broadcast is sent.
		            if (cancelled || 
	            			(store != null && store.isCancelled()) || 
	            			(expander != null && expander.isCancelled())) {
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);
		            	
						broadcastError(filename, null);
		            	
		            } else {
		            	if (loaded == null) {					
		            		
	            			Intent i = new Intent();
	            			i.setAction("com.mivorio.dev28487.app300367.Radio63079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	            			i.addCategory(Intent.CATEGORY_DEFAULT);
	            			// STATUS tells receivers why nothing loaded: STALE, NOT_FOUND or
	            			// ERROR_LOADING.
	            			i.putExtra("com.mivorio.dev28487.app300367.PlaylistManager.extra.STATUS", status.name());
	            			i.putExtra("com.mivorio.dev28487.app300367.PlaylistManager.extra.FILENAME", filename);
	            			this.sendBroadcast(i);
	    		           
		            	} else {
	    		            if (loaded != null) {
		    		            
	    		            	Intent i = new Intent();
		    		        	i.setAction("com.mivorio.dev28487.app300367.Radio63079.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    		        	i.addCategory(Intent.CATEGORY_DEFAULT);
		    					// currentPlaylist is set before the broadcast so receivers that
		    					// call getCurrentPlaylist in response see the new playlist.
		    					this.setCurrentPlaylist(loaded);								
		    		        	i.putExtra("com.mivorio.dev28487.app300367.PlaylistManager.extra.FILENAME", filename);
		    	           		this.sendBroadcast(i);
		    		        }		
	    		            
		            	}		
		            }
		        
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Let any waiting activities know that loading has failed (THE BROADCAST SPECIFIES THE `FILENAME` BUT NOT THE `PLAYLIST_ID`!)
					broadcastError(filename, 
							null);
				}
	            
			} else if ("com.mivorio.dev28487.app300367.Radio63079.PlaylistManager.action.EXPAND".equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works from whatever LOAD or an earlier EXPAND left in currentPlaylist;
				// without one, it goes straight to ERROR_EXPANDING with an ERROR broadcast naming
				// neither file nor playlist.
				Playlist p = currentPlaylist;
				Playlist expanded = null;			
				String original_id = null;
				boolean saveAfter = false;
				
				if (p != null) {
					
					// Kept separately so cancellation and error broadcasts can name the playlist
					// even when expansion produced nothing.
					original_id = p.getId();
					
					// Each of the four resource IDs defaults to 0 when its extra is missing and is
					// passed unchanged to getStringArray.
					int files_id = intent.getIntExtra("com.mivorio.dev28487.app300367.PlaylistManager.extra.FILES_RES_ID", 0);
					int titles_id = intent.getIntExtra("com.mivorio.dev28487.app300367.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptions_id = intent.getIntExtra("com.mivorio.dev28487.app300367.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int track_types_id = intent.getIntExtra("com.mivorio.dev28487.app300367.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev28487.app300367.PlaylistManager.extra.FILENAME");
					// Only an empty filename suppresses the save flag; a null filename still reads
					// it, and the later savePlaylist call then ends in ERROR_SAVING.
					if (! "".equals(filename)) {
						saveAfter = intent.getBooleanExtra("com.mivorio.dev28487.app300367.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					
					// A CANCEL seen before building starts reports CANCELLED_EXPANDING at once and
					// skips the build; the !cancelled guard further down keeps this path from also
					// reporting ERROR_EXPANDING.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, p.getId());
	            	
					} else if (p != null) {						
						Resources res = getResources();
						if (res != null) {
							// The builder keeps the current playlist's ID and name, and the
							// chained setters copy its description, current index, playlist mode
							// and repeat mode before the resource tracks are added.
							expander = new PlaylistBuilder(p.getId(), p.getName());	
							// A CANCEL that came before this builder existed still cancels it.
							if (cancelled) {
								expander.cancel();
							}
							if (expander != null) {
								
								String[] files = res.getStringArray(files_id);
								String[] titles = res.getStringArray(titles_id);
								String[] descriptions = res.getStringArray(descriptions_id);
								String[] track_types = res.getStringArray(track_types_id);

								expanded = expander
					                	   .setDescription(p.getDescription())
					                	   .setCurrentIndex(p.getCurrentIndex())
					                	   .setPlaylistMode(p.getPlaylistMode())
					                	   .setRepeatMode(p.getRepeatMode())
					                	   .addTracks(files, titles, descriptions, track_types)
					                	   .build();
							}
						}
					}            	
					
					// Checked before the result, so a builder cancelled mid-build reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, original_id);
						
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
				    	// Registered activities need to know the new playlist has been expanded
		            	if (expanded != null) {
			            	Intent i = new Intent();
			            	i.setAction("com.mivorio.dev28487.app300367.Radio63079.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			            	i.addCategory(Intent.CATEGORY_DEFAULT);
							// As with LOAD, currentPlaylist is replaced before PLAYLIST_EXPANDED
							// goes out.
							this.setCurrentPlaylist(expanded);								
			            	i.putExtra("com.mivorio.dev28487.app300367.PlaylistManager.extra.PLAYLIST_ID", expanded.getId());
			            	this.sendBroadcast(i);
		            	}			            
		            	
		            	// Saving moves the status on from EXPANDED to SAVING and then to SAVED or
		            	// ERROR_SAVING, and sends its own broadcast.
		            	if (saveAfter) {
		            		savePlaylist(expanded, filename);
			            }
						
					} else if (! cancelled) {
						// Reached only when the build gave nothing and no cancellation was seen.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, original_id);
					}            	

				} else {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
				
			} else if ("com.mivorio.dev28487.app300367.Radio63079.PlaylistManager.action.SAVE".equals(action)) { 
				
				// savePlaylist sets SAVING again only for a valid playlist and filename; a null
				// currentPlaylist or a missing filename goes from here to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(currentPlaylist, 
						intent.getStringExtra("com.mivorio.dev28487.app300367.PlaylistManager.extra.FILENAME"));
				
			} else if ("com.mivorio.dev28487.app300367.Radio63079.PlaylistManager.action.CANCEL".equals(action)) { 				
				// Cancellation is handled in onStartCommand()
			}
		}    
	}
	
	/**
	 * Runs on the main thread for each start request, before the intent is queued, so a CANCEL
	 * takes effect while an earlier request is still being handled. It marks the flag, the store
	 * and the builder as cancelled and calls stopSelf. The intent still goes to super, which
	 * queues it, and onHandleIntent then does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();
	
			if ("com.mivorio.dev28487.app300367.Radio63079.PlaylistManager.action.CANCEL".equals(action)) { 
				
				cancelled = true;		
				if (store != null) {
					store.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}			
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
