/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Every status change goes through setStatus,
 * which keeps it in a field and also in private SharedPreferences, so the static query methods can
 * read it without a service instance. The playlist itself sits in a static field shared with
 * getPlaylist and setPlaylist: LOAD fills it, EXPAND replaces it and may then save it, and SAVE
 * writes it out. A CANCEL intent is caught in onStartCommand on the main thread while the worker
 * may still be busy, and it flags the running loader and expander so the worker reports a
 * cancelled status.
 */
package com.weldero.nispeyhussle;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio512874_PlaylistManager extends IntentService {
	
	private static final String LOG_TAG = "Audio512874_PlaylistManager";
	
	/**
	 * Name of the preferences file that holds the last status; setStatus writes it and getStatus
	 * reads it.
	 */
	private static final String PREFS_NAME =
		"com.weldero.nispeyhussle.Audio512874.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	private LocalBroadcastManager broadcaster;
		
	public Audio512874_PlaylistManager() {
		super(LOG_TAG);
	}
	
	/**
	 * The MAX_AGE extra is always set here, so the one-day default read in onHandleIntent applies
	 * only to LOAD intents built without it.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent intent = new Intent(
			"com.weldero.nispeyhussle.Audio512874.PlaylistManager.action.LOAD",
			null,
			context,
			Audio512874_PlaylistManager.class);
		
		intent.putExtra(
			"com.weldero.nispeyhussle.PlaylistManager.extra.FILENAME",
			filename);
		
		// a max age of 0 disables the age check
		intent.putExtra(
			"com.weldero.nispeyhussle.PlaylistManager.extra.MAX_AGE_MILLISECS",
			0L);
		
		return intent;
	}
	
	/**
	 * The STATUS extra in error broadcasts comes from this field, so callers set the status before
	 * calling broadcastError.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Written on the main thread by a CANCEL in onStartCommand and read on the worker thread,
	 * hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives any one service instance and is shared by every caller of getPlaylist
	 * and setPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Held in fields, not locals, so onStartCommand and onDestroy can cancel work that is still
	 * running on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	// loads the playlist file; with a positive maxAge, a file older than
	// maxAge ms counts as stale
	private Playlist loadPlaylist(String filename, long maxAge) {

		// Returns null on any failure. The status is set to explain it (NOT_FOUND, STALE or
		// ERROR_LOADING), except after a plain cancellation, where the status is left for
		// onHandleIntent to set.
		Playlist p = null;

		this.loader = new Playlist.PlaylistLoader();
		if (this.loader == null) {

			return null;
		}

		try {
			// The clock is read before open, so the time spent opening does not add to the
			// computed age.
			long nowMillis = System.currentTimeMillis();

			this.loader.open(this, filename);

			// A cancelled loader that has not failed returns null without changing the status.
			if (this.loader.isCancelled() || this.loader.isFailed()) {
				
				if (this.loader.isFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}

			// age of the file in ms
			long ageMs = nowMillis - this.loader.timestamp;

			// Example: with maxAge 86400000 and a file written 25 hours ago, ageMs is 90000000,
			// which is above maxAge, so the file is STALE. A timestamp ahead of the clock gives a
			// negative age and also counts as stale.
			if (maxAge > 0 && (ageMs < 0 || ageMs > maxAge)) {
				// stale
				this.setStatus(PlaylistStatus.STALE);
				return null;
			}

			p = this.loader.read(this);
			
		} catch (FileNotFoundException fnfe) {
			// FileNotFoundException is a subclass of IOException, so it has to be caught first or
			// the generic handler would report ERROR_LOADING.
			this.setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException ie) {
			ie.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}

		this.setStatus(PlaylistStatus.FRESH);

		// AudioService hears about the new playlist on the worker thread, before onHandleIntent
		// stores it in currentPlaylist and broadcasts PLAYLIST_LOADED.
		AudioService.onPlaylistLoaded(p);

		return p;
	}
	
	/**
	 * Reads the stored status rather than the field, so it works from any context. It returns
	 * UNKNOWN when nothing is stored, and a stored name that matches no constant makes valueOf
	 * throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = cw.getSharedPreferences(
			PREFS_NAME,Context.MODE_PRIVATE);
		if (sp == null) {
			return ret;
		}
		
		if (sp.contains(PREF_STATUS) == true) {
			String retStr = sp.getString(PREF_STATUS, 
				PlaylistStatus.UNKNOWN.name());
			ret = PlaylistStatus.valueOf(retStr);	
		}
		
		return ret;
	}
	
	public static String getPrefsName() {
		return "com.weldero.nispeyhussle.Audio512874.PlaylistManager.";
	}
	
	static void setPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * A null playlist or an empty filename ends in ERROR_SAVING plus an ERROR broadcast. A
	 * successful write ends in SAVED plus a PLAYLIST_SAVED broadcast that carries the filename.
	 */
	private void savePlaylist(Playlist p, String filename) {

		if (p == null) {

			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}

		if (filename == null || "".equals(filename)) {

			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}

		this.setStatus(PlaylistStatus.SAVING);

		// Replaces any earlier loader. While the status is SAVING, onDestroy leaves this loader
		// alone.
		this.loader = new Playlist.PlaylistLoader(p);
		if (this.loader == null) {
			return;
		}

		try {
			this.loader.write(this, filename);
		} catch (IOException ie) {
			ie.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}

		this.setStatus(PlaylistStatus.SAVED);

		Intent bi = new Intent();
		bi.setAction(
			"com.weldero.nispeyhussle.Audio512874.PlaylistManager.broadcast.PLAYLIST_SAVED");
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra(
			"com.weldero.nispeyhussle.PlaylistManager.extra.FILENAME",
			filename);
		
		this.broadcaster.sendBroadcast(bi);
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made right after this returns already sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		SharedPreferences sp = getSharedPreferences(
			PREFS_NAME,Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(PREF_STATUS, status.name());
				spe.commit();
			}
		}		
	}
		
	/**
	 * The filename and id extras are added only when non-null, so receivers must allow for them
	 * being absent.
	 */
	private void broadcastError(String filename, String id) {
		
   		Intent bi = new Intent();
		bi.setAction(
			"com.weldero.nispeyhussle.Audio512874.PlaylistManager.broadcast.ERROR");
   		bi.addCategory(Intent.CATEGORY_DEFAULT);
   		bi.putExtra(
   			"com.weldero.nispeyhussle.PlaylistManager.extra.STATUS",
   			this.status.name());
   		
   		if (filename != null) {
   			bi.putExtra(
   				"com.weldero.nispeyhussle.PlaylistManager.extra.FILENAME",
   				filename);
   		}
   		
   		if (id != null) {
   			bi.putExtra(
   				"com.weldero.nispeyhussle.PlaylistManager.extra.PLAYLIST_ID",
   				id);
   		}

   		this.broadcaster.sendBroadcast(bi);
	}
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * This check and the two below read the persisted status, so they reflect the last status
	 * written even when no service instance is running.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus pbs = getStatus(cw);
		return (pbs == PlaylistStatus.LOADING 
			|| pbs == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus pbs = getStatus(cw);
		return (pbs == PlaylistStatus.SAVING 
			|| pbs == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();

		// Set before any intent is handled; savePlaylist, broadcastError and onHandleIntent all
		// send through it.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// A loader is cancelled only while it is opening or reading and no save is running, so a
		// write in progress is left to finish.
		if (this.status != PlaylistStatus.SAVING 
			&& this.loader != null && (this.loader.isOpening() 
			|| this.loader.isReading())) {
			
			// stop unfinished loading unless a save is in progress
			this.loader.state = 
				Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
				
		if (this.expander != null && (this.expander.isStarted() 
			|| this.expander.isExpanding())) {
			
			// stop unfinished expanding
			this.expander.cancel();
		}		

		super.onDestroy();
	}

	/**
	 * Actions that match no branch, including the CANCEL intent that onStartCommand passes on, are
	 * ignored.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if ("com.weldero.nispeyhussle.Audio512874.PlaylistManager.action.LOAD".equals(action)) {
			
			// LOADING is set before the filename is checked, so isLoadingOrExpanding reports it at
			// once.
			this.setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(
				"com.weldero.nispeyhussle.PlaylistManager.extra.FILENAME");

			// 86400000 ms is 24 hours.
			final long maxAge = intent.getLongExtra(
				"com.weldero.nispeyhussle.PlaylistManager.extra.MAX_AGE_MILLISECS",
				86400000L);

			if (filename == null || "".equals(filename)) {
				
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
				return;				
			}
						
			final Playlist p = this.loadPlaylist(filename, maxAge);
			
			// Any of the three cancel signals wins, even when loadPlaylist returned a playlist,
			// and it is reported as CANCELLED_LOADING.
			if (this.cancelled 
				|| (this.loader != null && this.loader.isCancelled())
				|| (this.expander != null && this.expander.isCancelled())) {
				
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(filename, null);				
				return;
			}
			
			// Here the status already holds the reason that loadPlaylist set, and it is sent in
			// the STATUS extra.
			if (p == null) {
			   		Intent bi = new Intent();
					bi.setAction(
						"com.weldero.nispeyhussle.Audio512874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			   		bi.addCategory(Intent.CATEGORY_DEFAULT);
			   		bi.putExtra(
			   			"com.weldero.nispeyhussle.PlaylistManager.extra.STATUS",
			   			this.status.name());
			   		bi.putExtra(
			   			"com.weldero.nispeyhussle.PlaylistManager.extra.FILENAME",
			   			filename);

			   		this.broadcaster.sendBroadcast(bi);
			   			   		
			   		return;
			}

			if (p != null) {
				Intent bi = new Intent();
				bi.setAction(
					"com.weldero.nispeyhussle.Audio512874.PlaylistManager.broadcast.PLAYLIST_LOADED");
				bi.addCategory(Intent.CATEGORY_DEFAULT);
				
				// The shared playlist is replaced before the broadcast, so receivers that call
				// getPlaylist get the new one.
				currentPlaylist = p;
				bi.putExtra(
					"com.weldero.nispeyhussle.PlaylistManager.extra.FILENAME",
					filename);
				bi.putExtra(
					"com.weldero.nispeyhussle.PlaylistManager.extra.PLAYLIST_ID",
					p.id);
				
				this.broadcaster.sendBroadcast(bi);
			}
			
		} else if ("com.weldero.nispeyhussle.Audio512874.PlaylistManager.action.EXPAND".equals(action)) {

			int filesResourceId = 0;
			int titlesResourceId = 0;
			int descriptionsResourceId = 0;
			int secondLineTitleResourceId = 0;
			
			String[] files;
			String[] titles;
			String[] descriptions;
			String[] secondLineTitles;
			
			String filename = "";
			
			Playlist p = null;
			boolean saveAfterExpanding = false;
			
			this.setStatus(PlaylistStatus.EXPANDING);
			
			// The original is captured once, so AudioService.onPlaylistReplaced receives the
			// pre-expansion playlist even after currentPlaylist changes.
			final Playlist original = currentPlaylist;
			if (original == null) {
				
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				return;
			}
			
			// The id is kept apart so cancel and error broadcasts can still name the playlist
			// after p is cleared.
			String id = original.id;
				
			// p starts as the current playlist and becomes the expanded one
			p = original;
			
			filesResourceId = intent.getIntExtra(
				"com.weldero.nispeyhussle.PlaylistManager.extra.FILES_RES_ID", 0);
			titlesResourceId = intent.getIntExtra(
				"com.weldero.nispeyhussle.PlaylistManager.extra.TITLES_RES_ID", 0);
			descriptionsResourceId = intent.getIntExtra(
				"com.weldero.nispeyhussle.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				0);
			secondLineTitleResourceId = intent.getIntExtra(
				"com.weldero.nispeyhussle.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			
			// save after expanding only when asked to and a filename is given
			filename = intent.getStringExtra(
				"com.weldero.nispeyhussle.PlaylistManager.extra.FILENAME");
			// Example: filename "list.m3u" with SAVE_AFTER_EXPANDING true gives a save. Filename
			// "" gives no save, whatever the flag says.
			saveAfterExpanding = 
				(!"".equals(filename) && intent.getBooleanExtra(
					"com.weldero.nispeyhussle.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
					false));

			// Cancellation is checked before any resources are read.
			if (this.cancelled) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, p.id);
				
				p = null;
				return;
			} else if (p != null) {

				// need resources to get list of strings to pass in
				// to expander (files, titles, descriptions, and
				// secondLineTitles)
				Resources r = this.getResources();
				if (r != null) {
					
					// The expander is stored in the field before expand runs, so a CANCEL can
					// reach it while it works.
					this.expander = new Playlist.PlaylistExpander(p.id, p.title);
					if (this.expander != null) {

						files = r.getStringArray(filesResourceId);
						titles = r.getStringArray(titlesResourceId);
						descriptions = r.getStringArray(descriptionsResourceId);
						secondLineTitles = r.getStringArray(secondLineTitleResourceId);
						
						// set the expander's copies of these attributes to the same
						// ones that the original playlist has
						this.expander.startTime = p.startTime;
						this.expander.format = p.format;
						this.expander.description = p.description;
						this.expander.author = p.author;
						
						p = this.expander.expand(
							files, titles, descriptions, secondLineTitles)
						.build();
						
					} else {
						p = null;
					}				

				} else {
					p = null;
				}

			} else {
				p = null;
			}
			
			// This is checked before the result, so a cancelled expand reports CANCELLED_EXPANDING
			// with the original id rather than ERROR_EXPANDING.
			if (this.expander != null && this.expander.isCancelled()) {
				
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, id);	
		   		
				return;
			}

			if (p != null) {
				
				this.setStatus(PlaylistStatus.EXPANDED);
			
		   		// AudioService is told about the old playlist before currentPlaylist points to the
		   		// new one.
		   		AudioService.onPlaylistReplaced(original);
		   		
			   	if (p != null) {
					Intent bi = new Intent();
					bi.setAction(
						"com.weldero.nispeyhussle.Audio512874.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					bi.addCategory(Intent.CATEGORY_DEFAULT);
					
					currentPlaylist = p;
					bi.putExtra(
						"com.weldero.nispeyhussle.PlaylistManager.extra.PLAYLIST_ID",
						p.id);
					
					this.broadcaster.sendBroadcast(bi);
				}
				
				// save to file system if called for and if there was not an error
				if (saveAfterExpanding) {

					// The save runs after the EXPANDED broadcast, so the status moves on from
					// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					this.savePlaylist(p, filename);
				}

			} else {
				
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);

				this.broadcastError(null, id);
			}
			
		} else if ("com.weldero.nispeyhussle.Audio512874.PlaylistManager.action.SAVE".equals(action)) {
			
			// A missing filename extra reaches savePlaylist as null and ends in ERROR_SAVING.
			this.setStatus(PlaylistStatus.SAVING);

			this.savePlaylist(
				currentPlaylist, 
				intent.getStringExtra("com.weldero.nispeyhussle.PlaylistManager.extra.FILENAME"));

		}		
	}
	
	/**
	 * Runs on the main thread, unlike onHandleIntent, so a CANCEL takes effect while the worker is
	 * still busy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// a cancel request marks this service instance as cancelled and
		// stops the running loader and expander
		
		if (intent != null && "com.weldero.nispeyhussle.Audio512874.PlaylistManager.action.CANCEL"
			.equals(intent.getAction())) {
			
			this.cancelled = true;
					
			if (this.loader != null) {
				this.loader.state = 
					Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (this.expander != null) {
				this.expander.cancel();
			}

			// super.onStartCommand still queues the CANCEL intent, but onHandleIntent has no
			// branch for it.
			this.stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
