/*
 * Tracks audio downloads for one selected cache file at a time, holding that file's AudioCacheMap
 * in memory and handing downloading, saving, loading and cross-file updates to separate services
 * (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater). Clients call the public
 * methods through the binder or send action intents to onStartCommand. The answers come back as
 * local broadcasts to four inner receivers registered in onCreate. Those receivers update the map,
 * the pending-key set and the download counter, then rebroadcast AudioCache events. Maps are also
 * kept in a static registry keyed by cache file name, filled before each save. A foreground
 * notification stays up while downloads are counted, and the current map is saved when the count
 * returns to zero and on destroy.
 */
package com.weldero.nispeyhussle;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheConnectionTask
{
	/**
	 * Name of the cache file whose map is held in cache. While it is empty, the first
	 * setCurrentFile merges the unnamed map's entries into the newly selected map.
	 */
	private String currentFile = "";
	/**
	 * File handed to AudioCacheSaver whose result has not arrived yet. saveFile skips a second
	 * request for the same name. The saver receiver acts only on results naming this file, then
	 * resets it to an empty string.
	 */
	private String savingFile;
	/**
	 * File to load once the running save reports SAVED, CANCELLED or ERROR. It is cleared when
	 * loadCache or a LOADED broadcast handles that same file.
	 */
	private String pendingFile = "";
	/**
	 * File sent to AudioCacheLoader with no answer yet. loadCache skips a repeat request for the
	 * same name, and only results naming this file clear it or raise CANCELLED and ERROR.
	 */
	private String loadingFile;
	/**
	 * Keys started here or reported as DOWNLOADING. It is set back to null whenever it empties, so
	 * every reader checks for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Number of downloads holding the foreground notification. Each terminal broadcast for a
	 * counted key decrements it, clamped at 0. At 0 the current map is saved and the notification
	 * removed.
	 */
	private int activeDownloads;
	/**
	 * Millisecond stamps compared by hasUnsavedChanges. For example, a change stamped 1000 and a
	 * save confirmed at 1500 means nothing is unsaved; a further change at 2000 makes the map
	 * unsaved again.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Optional extra status listener, called after the STATUS_CHANGE broadcast when it is
	 * non-null.
	 */
	private CacheConnectionTask.StatusListener listener;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Process-wide registry shared by every instance of the service, created lazily as a
	 * ConcurrentHashMap by the first putCache.
	 */
	private static Map<String, AudioCacheMap> caches;

	/**
	 * Reports deletions started by the map itself: success becomes a DELETED broadcast and failure
	 * an ERROR broadcast with a formatted message. It is attached to each map that becomes
	 * current.
	 */
	private AudioCacheMap.OnDeleteListener cacheListener = new AudioCacheMap.OnDeleteListener() {

		@Override
		public final void onDeleteResult(String key, String path, boolean result)
		{
			if(result)
				broadcastDeleted(key, path);
			else
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * Map for currentFile. It gets its status listener only in onCreate or switchCache, and it is
	 * null after onDestroy.
	 */
	AudioCacheMap cache = new AudioCacheMap(cacheListener);
	/**
	 * Stamps lastChangeTime, so every state change marks the map as unsaved. It then broadcasts
	 * STATUS_CHANGE with the state's enum name and the key.
	 */
	private CacheConnectionTask.StatusListener callback = new CacheConnectionTask.StatusListener() {

		@Override
		public final void onStatusChanged(String key, CacheItem.CacheState status)
		{
			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("com.weldero.nispeyhussle.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.weldero.nispeyhussle.extra.STATUS", status.name());
			intent.putExtra("com.weldero.nispeyhussle.extra.FILE", key);
			broadcastManager.sendBroadcast(intent);
			if(listener != null) listener.onStatusChanged(key, status);
		}
	};

	/**
	 * A null map unregisters the name. A null or empty name is ignored, so nothing is ever stored
	 * under an empty key.
	 */
	public static void putCache(String file, AudioCacheMap map)
	{
		if(file != null && file.length() > 0)
		{
			if(caches == null) caches = new ConcurrentHashMap<>();
			if(caches != null)
			{
				if(map != null) caches.put(file, map);
				else caches.remove(file);
			}
		}
	}

	/**
	 * Returns null for a null or empty name, or before anything has been registered.
	 */
	public static AudioCacheMap getCache(String file)
	{
		if(file != null && file.length() > 0 && caches != null)
			return caches.get(file);

		return null;
	}

	/**
	 * Saves only when a status change is newer than the last confirmed save. saveFile still skips
	 * the request if a save of this same file is already running.
	 */
	private void saveCurrent()
	{
		if(hasUnsavedChanges())
		{
			System.currentTimeMillis();
			saveFile(currentFile, cache);
		}
	}

	/**
	 * Stores a flag named "notfound_" plus the name in the service's private preferences, which
	 * loadCacheQuietly checks before asking the loader again. apply() writes to disk
	 * asynchronously.
	 */
	private static void markNotFound(Context context, String path)
	{
		if(path != null && path.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if(prefsEditor != null)
				{
					prefsEditor.putBoolean("notfound_" + path, true);
					prefsEditor.apply();
				}
			}
		}
	}

	/**
	 * The map is registered under the file name before the saver starts, and the intent carries
	 * only the name. A save of a different file replaces savingFile: while saving A, saveFile(B)
	 * sets savingFile to B, so A's later result no longer matches and the receiver ignores it.
	 */
	private void saveFile(String file, AudioCacheMap cache)
	{
		if(file != null && file.length() > 0 && cache != null)
		{
			if(!file.equals(savingFile))
			{
				Intent intent = new Intent(this, AudioCacheSaver.class);
				putCache(file, cache);
				intent.putExtra("com.weldero.nispeyhussle.extra.FILENAME", file);
				savingFile = file;
				// ContextCompat uses startForegroundService on Android 8 and later and plain
				// startService before that.
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	private void switchCache(String file, boolean merge)
	{
		// A registered map is reused at once; otherwise a fresh map (empty, or holding the merged
		// entries) becomes current straight away and the real contents arrive asynchronously
		// through loadCache and the LOADED broadcast.
		AudioCacheMap map = getCache(file);
		if(map == null)
		{
			// The outgoing map is kept so its entries can be merged into the fresh one when merge
			// is set.
			AudioCacheMap anonymous = cache;
			cache = new AudioCacheMap(cacheListener);
			if(merge && anonymous != null) cache.merge(anonymous);
			cache.statusListener = callback;
			putCache(file, cache);
			loadCache(file);
		}
		else
		{
			// A registered map may have had its listeners cleared by onDestroy, so both listeners
			// are attached before it becomes current.
			map.deleteListener = cacheListener;
			map.statusListener = callback;
			// The identity check keeps a map from being merged into itself.
			if(merge && cache != null && map != cache) map.merge(cache);
			cache = map;
		}
		currentFile = file;
	}

	/**
	 * file must not be null. Selecting the current file again does nothing. Before switching, the
	 * outgoing map is registered and saved under its own name. With no current name, its entries
	 * are merged into the new map instead of being saved. When cache is null, as after onDestroy,
	 * it switches with no merge.
	 */
	public final void setCurrentFile(String file)
	{
		if(file.length() > 0)
		{
			boolean merge = false;
			if(cache != null)
			{
				if(file.equals(currentFile)) return;
				if(currentFile != null && currentFile.length() > 0)
				{
					putCache(currentFile, cache);
					saveCache(currentFile);
				}
				else
				{
					merge = true;
				}
			}
			switchCache(file, merge);
		}
	}

	/**
	 * True once a status change is stamped later than the last SAVED confirmation.
	 */
	private boolean hasUnsavedChanges()
	{
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * One builder is created lazily and reused, so content text and progress set by earlier calls
	 * stay until overwritten. Its channel id matches the channel created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if(notificationBuilder == null)
		{
			Context context = getApplicationContext();
			notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * The broadcast helpers send through LocalBroadcastManager, so only receivers in this process
	 * see them. broadcastManager must already be set by onCreate.
	 */
	final void broadcastLoaded(String file)
	{
		Intent intent = new Intent();
		intent.setAction("com.weldero.nispeyhussle.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.weldero.nispeyhussle.extra.FILENAME", file);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String file)
	{
		Intent intent = new Intent();
		intent.setAction("com.weldero.nispeyhussle.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.weldero.nispeyhussle.extra.FILENAME", file);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String file, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.weldero.nispeyhussle.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.weldero.nispeyhussle.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.weldero.nispeyhussle.extra.FILE", file);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Used when no specific file applies, so the FILE extra is an empty string.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.weldero.nispeyhussle.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.weldero.nispeyhussle.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.weldero.nispeyhussle.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.weldero.nispeyhussle.extra.FROM_URI", key);
		intent.putExtra("com.weldero.nispeyhussle.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.weldero.nispeyhussle.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.weldero.nispeyhussle.extra.FROM_URI", key);
		intent.putExtra("com.weldero.nispeyhussle.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns true for any cached key. Either a background delete starts and its result arrives
	 * later as DELETED or ERROR, or the file is already gone and the entry is reset to
	 * cached-false and READY at once. A cached key with an empty path returns true unchanged. It
	 * returns false for an uncached or empty key, a null map, or unready storage.
	 */
	public final boolean deleteCachedFile(final String key)
	{
		if(cache != null && key != null && key.length() > 0 && CacheSettings.isStorageReady())
		{
			if(cache.isCached(key))
			{
				final String path = cache.getPath(key);
				if(path != null && path.length() > 0)
				{
					File file = new File(path);
					if(file.exists())
					{
						new FileDeleteTask(new FileDeleteTask.Callback() {
							@Override
							public final void onComplete(boolean result)
							{
								// The map entry changes only after the file really was deleted.
								if(result)
								{
									cache.setCached(key, false);
									cache.setState(key, CacheItem.CacheState.READY);
									broadcastDeleted(key, path);
								}
								else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
							}
						}).execute(path);
						return true;
					}
					else
					{
						cache.setCached(key, false);
						cache.setState(key, CacheItem.CacheState.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Plain download: no overwrite, no autoplay, no play intent.
	 */
	public final boolean queueDownload(String key)
	{
		return startDownload(key, false, false, null);
	}

	/**
	 * Returns true if the key is already pending, already cached with its file present (an
	 * ALREADY_IN_CACHE broadcast is sent), or a download was started. It returns false with no
	 * map, an empty key or unready storage. force skips the cache check, and a cached entry whose
	 * file has vanished falls through to a new download.
	 */
	public final boolean startDownload(String key, boolean force, boolean autoplay, PendingIntent playIntent)
	{
		if(isPending(key)) return true;

		if(cache != null)
		{
			if(key != null && key.length() > 0)
			{
				if(!force && cache.isCached(key))
				{
					String path = cache.getPath(key);
					if(new File(path).exists())
					{
						cache.setState(key, CacheItem.CacheState.READY);
						Intent intentAlready = new Intent();
						intentAlready.setAction("com.weldero.nispeyhussle.AudioCache.broadcast.ALREADY_IN_CACHE");
						intentAlready.addCategory(Intent.CATEGORY_DEFAULT);
						intentAlready.putExtra("com.weldero.nispeyhussle.extra.FROM_URI", key);
						intentAlready.putExtra("com.weldero.nispeyhussle.extra.TO_PATH", path);
						broadcastManager.sendBroadcast(intentAlready);
						return true;
					}
				}
				if(CacheSettings.isStorageReady())
				{
					// The foreground notification is raised and activeDownloads counted only for a
					// download that starts; DOWNLOADED, CANCELLED and ERROR broadcasts bring it back
					// down.
					Notification notification = getNotificationBuilder().setContentText("").build();
					activeDownloads++;

					startForeground(R.id.audio_download_notification, notification);
					cache.setState(key, CacheItem.CacheState.QUEUED);
					// Creates the cache directory if needed; the result of mkdirs is not checked.
					new File(cache.getDirectory()).mkdirs();
					// A new file name is stored before getPath is read, so TO_PATH points at that
					// name.
					String fileName = cache.createFileName(key);
					cache.setFileName(key, fileName);
					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.weldero.nispeyhussle.extra.FROM_URI", key);
					intent.putExtra("com.weldero.nispeyhussle.extra.TO_PATH", cache.getPath(key));
					intent.putExtra("com.weldero.nispeyhussle.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.weldero.nispeyhussle.extra.AUTOPLAY", autoplay);
					// The downloader echoes this name back, and FileDownloaderReceiver compares it
					// with currentFile to decide whether a result belongs to the current map.
					intent.putExtra("com.weldero.nispeyhussle.extra.AUDIO_CACHE_FILENAME", currentFile);
					intent.putExtra("com.weldero.nispeyhussle.extra.TIMESTAMP", System.currentTimeMillis());
					if(playIntent != null)
					{
						intent.putExtra("com.weldero.nispeyhussle.extra.AUTOPLAY_INTENT", playIntent);
					}
					intent.putExtra("com.weldero.nispeyhussle.extra.OVERWRITE", false);
					ArrayList<String> mimeTypes = new ArrayList<>();
					mimeTypes.add("text/html");
					intent.putStringArrayListExtra("com.weldero.nispeyhussle.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
					startService(intent);
					addPending(key);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Only QUEUED or DOWNLOADING entries send a cancel request. The pending set and counter change
	 * only when a CANCELLED broadcast comes back.
	 */
	public final void cancelDownload(String key)
	{
		if(cache != null && key != null && key.length() > 0)
		{
			CacheItem.CacheState state = cache.getState(key);
			if(state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
			{
				Intent intent = new Intent("com.weldero.nispeyhussle.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.weldero.nispeyhussle.extra.FROM_URI", key);
				intent.putExtra("com.weldero.nispeyhussle.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.weldero.nispeyhussle.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(intent);
			}
		}
	}

	/**
	 * After onDestroy has cleared the map, it returns CacheItem.empty() instead of null.
	 */
	public final CacheItem getCacheItem(String key)
	{
		if(cache != null) return cache.getItem(key);
		return CacheItem.empty();
	}

	public final boolean containsItem(String key)
	{
		if(cache != null) return cache.contains(key);
		return false;
	}

	public final void updateProgress(String key, int progress)
	{
		if(cache != null) cache.setProgress(key, progress);
	}

	public final void updateStatus(String key, CacheItem.CacheState status)
	{
		if(cache != null)
		{
			cache.setState(key, status);
		}
	}

	public final boolean isCached(String fileName)
	{
		if(cache != null) return cache.isCached(fileName);
		return false;
	}

	public final String getPath(String fileName)
	{
		if(cache != null) return cache.getPath(fileName);
		return "";
	}

	/**
	 * Absolute path of a file name (CacheItem.fileName) in the cache directory; unlike getPath it
	 * takes the file name, not the URL key.
	 */
	public final String getFilePath(String fileName)
	{
		if(cache != null) return new File(cache.getDirectory(), fileName).getAbsolutePath();
		return "";
	}

	/**
	 * Writes the entry's cached flag directly, without touching its state.
	 */
	public final void setMerged(String key, boolean merged)
	{
		if(cache != null) cache.setCached(key, merged);
	}

	/**
	 * Safe to call while the set is null or with a null key.
	 */
	final boolean isPending(String key)
	{
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	/**
	 * The ArraySet is created on first use. Adding a key twice leaves one entry.
	 */
	private void addPending(String key)
	{
		if(pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(key);
	}

	/**
	 * A request for the file already loading is skipped. The result is applied by the LOADED
	 * handler only if the file is still current by then. Loading the deferred pendingFile here
	 * clears it.
	 */
	final void loadCache(String file)
	{
		if(file != null && file.length() > 0)
		{
			if(!file.equals(loadingFile))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.weldero.nispeyhussle.extra.FILENAME", file);
				loadingFile = file;
				startService(intent);
				if(file.equals(pendingFile)) pendingFile = "";
			}
		}
	}

	/**
	 * file must not be null. It asks the loader to load another cache file with MERGE_AND_DELETE,
	 * unless that file is current or was flagged as not found. The LOADED handler then folds it
	 * into the current map.
	 */
	public final void loadCacheQuietly(String file)
	{
		if(file.length() > 0)
		{
			boolean nf = false;
			if(file.length() > 0)
			{
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if(prefs != null) nf = prefs.getBoolean("notfound_" + file, false);
			}
			if(!nf && !file.equals(currentFile))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.weldero.nispeyhussle.extra.FILENAME", file);
				intent.putExtra("com.weldero.nispeyhussle.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * Saves the current map under the given name, which may differ from currentFile.
	 */
	private void saveCache(String file)
	{
		if(file != null && file.length() > 0) saveFile(file, cache);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// A new binder wrapping this service is returned for every bind.
		return new ServiceBinder<>(this);
	}

	/**
	 * Set in onCreate; every broadcast helper and receiver registration depends on it.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Sets up the notification channel (required on Android 8 and later), ensures a live map
	 * carrying the status listener, and registers each receiver once. The saving and loading
	 * markers are reset so old names cannot block new requests.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel notificationChannel = new NotificationChannel(
					"audio_cache", getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// A missing map or the shared EMPTY placeholder is replaced by a fresh map.
		if(cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(cacheListener);
		cache.statusListener = callback;
		if(downloaderReceiver == null)
		{
			IntentFilter downloaderFilter = new IntentFilter("com.weldero.nispeyhussle.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.weldero.nispeyhussle.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.weldero.nispeyhussle.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.weldero.nispeyhussle.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.weldero.nispeyhussle.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
		}
		if(saverReceiver == null)
		{
			IntentFilter saverFilter = new IntentFilter("com.weldero.nispeyhussle.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.weldero.nispeyhussle.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.weldero.nispeyhussle.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				savingFile = "";
			}
		}
		if(loaderReceiver == null)
		{
			IntentFilter loaderFilter = new IntentFilter("com.weldero.nispeyhussle.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.weldero.nispeyhussle.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.weldero.nispeyhussle.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.weldero.nispeyhussle.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFile = "";
			}
		}
		if(updaterReceiver == null)
		{
			IntentFilter updaterFilter = new IntentFilter("com.weldero.nispeyhussle.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.weldero.nispeyhussle.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.weldero.nispeyhussle.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
		}
	}

	/**
	 * The receivers are unregistered first, so late results no longer reach the map. Then the map
	 * is saved if it has unsaved changes, its listeners are detached and the field is cleared.
	 */
	@Override
	public void onDestroy()
	{
		if(downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if(loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if(updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveCurrent();
		if(cache != null)
		{
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Returning true makes the system call onRebind for later binds instead of onBind.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	/**
	 * Dispatches on the action string; the intent and its action must be non-null. START and
	 * SET_ITEM only start the service. Unknown actions are ignored. START_NOT_STICKY stops the
	 * system from restarting the service after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if(action.equals("com.weldero.nispeyhussle.AudioCache.action.START"))
		{
		}
		else if(action.equals("com.weldero.nispeyhussle.AudioCache.action.SAVE_CACHE"))
		{
			String file = intent.getStringExtra("com.weldero.nispeyhussle.extra.FILENAME");
			if(file == null || file.length() == 0) // then default to current audio filename
				if(currentFile != null && currentFile.length() > 0) file = currentFile;
			// With ONLY_IF_CHANGED set, the save happens only when hasUnsavedChanges is true.
			if(!intent.getBooleanExtra("com.weldero.nispeyhussle.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
				saveCache(file);
		}
		else if(action.equals("com.weldero.nispeyhussle.AudioCache.action.LOAD_CACHE"))
		{
			String file = intent.getStringExtra("com.weldero.nispeyhussle.extra.FILENAME");
			if(file == null || file.length() == 0) // then default to current audio filename
				if(currentFile != null && currentFile.length() > 0) file = currentFile;
			loadCache(file);
		}
		else if(action.equals("com.weldero.nispeyhussle.AudioCache.action.SET_ITEM"))
		{
		}
		else if(action.equals("com.weldero.nispeyhussle.AudioCache.action.DOWNLOAD"))
		{
			// OVERWRITE becomes startDownload's force flag, so an existing cached file is fetched
			// again.
			String url = intent.getStringExtra("com.weldero.nispeyhussle.extra.FROM_URI");
			boolean force = intent.getBooleanExtra("com.weldero.nispeyhussle.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.weldero.nispeyhussle.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent =
					intent.getParcelableExtra("com.weldero.nispeyhussle.extra.AUTOPLAY_INTENT");
			startDownload(url, force, autoplay, autoplayIntent);
		}
		else if(action.equals("com.weldero.nispeyhussle.AudioCache.action.DELETE"))
		{
			String url = intent.getStringExtra("com.weldero.nispeyhussle.extra.FROM_URI");
			deleteCachedFile(url);
		}

		return START_NOT_STICKY;
	}


	/**
	 * A result counts as mine when its AUDIO_CACHE_FILENAME equals currentFile. Otherwise it is
	 * applied only if the key exists in the current map. DOWNLOADED results for other files are
	 * also passed on to the updater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String audioDataFileName = intent.getStringExtra("com.weldero.nispeyhussle.extra.AUDIO_CACHE_FILENAME");
			boolean mine = audioDataFileName != null && audioDataFileName.equals(currentFile);
			if("com.weldero.nispeyhussle.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String key = intent.getStringExtra("com.weldero.nispeyhussle.extra.FROM_URI");
				if(key != null && key.length() > 0)
				{
					if(mine || cache.contains(key))
					{
						String path = intent.getStringExtra("com.weldero.nispeyhussle.extra.TO_PATH");
						cache.setState(key, CacheItem.CacheState.DOWNLOADING);
						// Adding the key here means a later terminal broadcast also decrements the
						// counter for downloads started elsewhere.
						addPending(key);
						Intent intentQueued = new Intent();
						intentQueued.setAction("com.weldero.nispeyhussle.AudioCache.broadcast.DOWNLOADING");
						intentQueued.addCategory(Intent.CATEGORY_DEFAULT);
						intentQueued.putExtra("com.weldero.nispeyhussle.extra.FROM_URI", key);
						intentQueued.putExtra("com.weldero.nispeyhussle.extra.TO_PATH", path);
						broadcastManager.sendBroadcast(intentQueued);
					}
				}
			}
			if("com.weldero.nispeyhussle.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String key = intent.getStringExtra("com.weldero.nispeyhussle.extra.FROM_URI");
				if(key != null && key.length() > 0)
				{
					if(mine || cache.contains(key))
					{
						String path = intent.getStringExtra("com.weldero.nispeyhussle.extra.TO_PATH");
						// The cached flag is set before the state change, so listeners reacting to
						// DOWNLOADED already see the entry as cached.
						cache.setCached(key, true);
						cache.setState(key, CacheItem.CacheState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.weldero.nispeyhussle.extra.AUTOPLAY", false);
						if(autoplay)
						{
							PendingIntent playIntent =
									intent.getParcelableExtra("com.weldero.nispeyhussle.extra.AUTOPLAY_INTENT");
							if(playIntent != null)
							{
								try
								{
									playIntent.send();
								}
								catch(PendingIntent.CanceledException ignored)
								{
								}
							}
						}
						// Must be read before the key is removed from the pending set below.
						boolean exists = mine || isPending(key);
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(key, path);
						// Only counted downloads decrement. With two started, the counter reads 2;
						// the first DOWNLOADED leaves 1 and keeps the notification, and the second
						// reaches 0, saves the map and drops the notification.
						if(exists)
						{
							activeDownloads--;
							if(activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}
					if(!mine)
					{
						// the download belongs to another cache file, so let the updater record it there
						String path = intent.getStringExtra("com.weldero.nispeyhussle.extra.TO_PATH");
						// All four values must be non-empty, or the updater is not started.
						if(audioDataFileName != null && !audioDataFileName.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty())
						{
							Intent intentUpdater = new Intent("com.weldero.nispeyhussle.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							// All original extras, including AUTOPLAY and AUTOPLAY_INTENT, are
							// copied before the updater's own keys are added.
							if(intent != null) intentUpdater.putExtras(intent.getExtras());
							intentUpdater.putExtra("com.weldero.nispeyhussle.extra.AUDIO_CACHE_FILENAME", audioDataFileName);
							intentUpdater.putExtra("com.weldero.nispeyhussle.extra.KEY", key);
							intentUpdater.putExtra("com.weldero.nispeyhussle.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, intentUpdater);
						}
					}
				}
			}
			else if("com.weldero.nispeyhussle.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String key = intent.getStringExtra("com.weldero.nispeyhussle.extra.FROM_URI");
				if(key != null && key.length() > 0)
				{
					if(mine || cache.contains(key))
					{
						// Missing extras default to 0, and the byte counts are cast to int for
						// setProgress.
						long bytesRead = intent.getLongExtra("com.weldero.nispeyhussle.extra.PROGRESS_BYTES", 0);
						long bytesTotal = intent.getLongExtra("com.weldero.nispeyhussle.extra.TOTAL_BYTES", 0);
						String path = intent.getStringExtra("com.weldero.nispeyhussle.extra.TO_PATH");
						if(path == null) path = "";
						// show only the file name in the notification
						int n = path.lastIndexOf('/');
						// Backslash is tried only when no forward slash is present. For example,
						// "dir/song.mp3" becomes "song.mp3", and a name with no separator is kept
						// whole.
						if(n < 0) n = path.lastIndexOf('\\');
						if(n >= 0)
						{
							n++;
							path = path.substring(n);
						}
						Notification notification = getNotificationBuilder()
								.setContentText(path)
								.setProgress((int) bytesTotal, (int) bytesRead,
										false)
								.build();
						// Posting with the foreground notification's id replaces that notification
						// in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if("com.weldero.nispeyhussle.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.weldero.nispeyhussle.extra.FROM_URI");
				if(key != null && key.length() > 0)
				{
					if(mine || cache.contains(key))
					{
						// The state becomes CANCELLED even for an uncounted key, but only counted
						// keys touch the pending set and counter.
						cache.setState(key, CacheItem.CacheState.CANCELLED);
						boolean exists = mine || isPending(key);
						if(exists)
						{
							if(pendingDownloads != null)
							{
								pendingDownloads.remove(key);
								if(pendingDownloads.isEmpty()) pendingDownloads = null;
							}
							activeDownloads--;
							if(activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if("com.weldero.nispeyhussle.FileDownloader.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.weldero.nispeyhussle.extra.FROM_URI");
				if(key != null && key.length() > 0)
				{
					if(mine || cache.contains(key))
					{
						cache.setState(key, CacheItem.CacheState.ERROR);
						String errorMessage = intent.getStringExtra("com.weldero.nispeyhussle.extra.ERROR_MESSAGE");
						// A non-empty downloader message is passed on in a new ERROR broadcast;
						// otherwise the generic broadcastError is sent.
						if(errorMessage != null && errorMessage.length() > 0)
						{
							Intent intentError = new Intent();
							intentError.setAction("com.weldero.nispeyhussle.AudioCache.broadcast.ERROR");
							intentError.addCategory(Intent.CATEGORY_DEFAULT);
							intentError.putExtra("com.weldero.nispeyhussle.extra.FILE", errorMessage);
							broadcastManager.sendBroadcast(intentError);
						}
						else broadcastError();
						boolean exists = mine || isPending(key);
						if(exists)
						{
							if(pendingDownloads != null)
							{
								pendingDownloads.remove(key);
								if(pendingDownloads.isEmpty()) pendingDownloads = null;
							}
							activeDownloads--;
							if(activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Acts only on results for savingFile. SAVED stamps lastSaveTime and rebroadcasts SAVED;
	 * CANCELLED and ERROR rebroadcast their own events. All three clear savingFile and start the
	 * deferred load of pendingFile, if any.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.weldero.nispeyhussle.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String file = intent.getStringExtra("com.weldero.nispeyhussle.extra.FILENAME");
				if(file != null && file.equals(savingFile))
				{
					// Stamped at confirmation time, so hasUnsavedChanges stays false until the
					// next status change.
					lastSaveTime = System.currentTimeMillis();
					Intent intentSaved = new Intent();
					intentSaved.setAction("com.weldero.nispeyhussle.AudioCache.broadcast.SAVED");
					intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
					intentSaved.putExtra("com.weldero.nispeyhussle.extra.FILENAME", file);
					broadcastManager.sendBroadcast(intentSaved);
					savingFile = "";
					if(pendingFile != null && pendingFile.length() > 0)
					{
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if("com.weldero.nispeyhussle.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String file = intent.getStringExtra("com.weldero.nispeyhussle.extra.FILENAME");
				if(file != null && file.equals(savingFile))
				{
					broadcastCancelled(file);
					savingFile = "";
					if(pendingFile != null && pendingFile.length() > 0)
					{
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if("com.weldero.nispeyhussle.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String file = intent.getStringExtra("com.weldero.nispeyhussle.extra.FILENAME");
				if(file != null && file.equals(savingFile))
				{
					broadcastError();
					savingFile = "";
					if(pendingFile != null && pendingFile.length() > 0)
					{
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Quiet loads (MERGE_AND_DELETE) fold another file's registered map into the current one and
	 * retire that file. Normal loads are applied only if their file is still current. Failures of
	 * quiet loads raise no ERROR broadcast.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.weldero.nispeyhussle.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String file = intent.getStringExtra("com.weldero.nispeyhussle.extra.FILENAME");
				if(file != null && file.length() > 0)
				{
					if(intent.getBooleanExtra("com.weldero.nispeyhussle.extra.MERGE_AND_DELETE", false))
					{
						boolean loaded = false;
						// The map must already be registered under the loaded name; if it is not,
						// nothing changes and no LOADED broadcast is sent.
						if(file.length() > 0 && !file.equals(currentFile))
						{
							AudioCacheMap map = getCache(file);
							if(map != null)
							{
								map.deleteListener = cacheListener;
								map.statusListener = callback;
								if(map != cache && cache != null)
									map.merge(cache);
								cache = map;
								// The merged map replaces the old one under the current name. With
								// an empty currentFile, putCache ignores this call.
								putCache(currentFile, cache);
								// the merged cache file is no longer needed
								File fileStreamPath = getFileStreamPath(file);
								String absolutePath = fileStreamPath.getAbsolutePath();
								if(fileStreamPath.exists())
								{
									// The delete runs in the background, and its result is not
									// used.
									new FileDeleteTask(new FileDeleteTask.Callback() {
										@Override
										public final void onComplete(boolean result)
										{
										}
									}).execute(absolutePath);
								}
								// Flagged so loadCacheQuietly never requests this file again.
								markNotFound(AudioCacheService.this, file);
								if(caches != null) caches.remove(file);
								loaded = true;
							}
						}
						if(loaded)
						{
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(file);
						}
					}
					else
					{
						// A load that finished after the user moved to another file is ignored,
						// but no longer counts as running.
						if(file.equals(currentFile))
						{
							// switchCache takes the map registered under this name and merges the
							// current entries into it. If none is registered, a fresh map is made,
							// and because loadingFile still names this file, the loadCache inside
							// it sends no second request.
							switchCache(file, true);
							if(file.equals(pendingFile)) pendingFile = "";
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(file);
							// Cleared only after switchCache, so the nested loadCache still sees
							// the load as running.
							loadingFile = "";
						}
						else if(file.equals(loadingFile)) loadingFile = "";
					}
				}
			}
			else if("com.weldero.nispeyhussle.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String file = intent.getStringExtra("com.weldero.nispeyhussle.extra.FILENAME");
				if(file != null && file.equals(loadingFile))
				{
					broadcastCancelled(file);
					loadingFile = "";
				}
			}
			else if("com.weldero.nispeyhussle.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String file = intent.getStringExtra("com.weldero.nispeyhussle.extra.FILENAME");
				// A missing file for a quiet load is flagged so it is not retried. For a normal
				// load still running, it becomes an ERROR broadcast.
				if(intent.getBooleanExtra("com.weldero.nispeyhussle.extra.MERGE_AND_DELETE", false))
					markNotFound(AudioCacheService.this, file);
				else if(file != null && file.equals(loadingFile))
				{
					broadcastError();
					loadingFile = "";
				}
			}
			else if("com.weldero.nispeyhussle.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String file = intent.getStringExtra("com.weldero.nispeyhussle.extra.FILENAME");
				if(!intent.getBooleanExtra("com.weldero.nispeyhussle.extra.MERGE_AND_DELETE", false))
					if(file != null && file.equals(loadingFile))
					{
						broadcastError();
						loadingFile = "";
					}
			}
		}
	}

	/**
	 * Handles updater results for downloads that belonged to another cache file. SAVED fires the
	 * autoplay intent and sends DOWNLOADED either way. All three actions remove the key from the
	 * pending set and decrement the counter only for keys counted here.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.weldero.nispeyhussle.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.weldero.nispeyhussle.extra.KEY");
				if(key != null && key.length() > 0)
				{
					String path = intent.getStringExtra("com.weldero.nispeyhussle.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.weldero.nispeyhussle.extra.AUTOPLAY", false);
					if(autoplay)
					{
						PendingIntent playIntent =
								intent.getParcelableExtra("com.weldero.nispeyhussle.extra.AUTOPLAY_INTENT");
						if(playIntent != null)
						{
							try
							{
								playIntent.send();
							}
							catch(PendingIntent.CanceledException ignored)
							{
							}
						}
					}
					// A key counts as pending only if this service started it or saw its
					// DOWNLOADING broadcast.
					boolean exists = isPending(key);
					if(exists)
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						if(activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
					else broadcastDownloaded(key, path);
				}
			}
			else if("com.weldero.nispeyhussle.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.weldero.nispeyhussle.extra.KEY");
				if(key != null && key.length() > 0)
				{
					boolean exists = isPending(key);
					if(exists)
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						activeDownloads--;
						if(activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}
			else if("com.weldero.nispeyhussle.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.weldero.nispeyhussle.extra.KEY");
				if(key != null && key.length() > 0)
				{
					boolean exists = isPending(key);
					if(exists)
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						activeDownloads--;
						if(activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
