/*
 * Manages the audio cache map in use. It starts services that download tracks and that load, save
 * and update cache files, and it turns their local broadcasts into map updates and app-wide
 * broadcasts. The current map sits in cacheMap, while a static registry keyed by cache file name
 * holds maps shared across loads and saves. download, the pending set and activeCount keep the
 * service in the foreground with a progress notification until the last tracked download ends.
 * Change and save stamps decide whether a save is due. onCreate must run before anything
 * broadcasts, since it creates the broadcast manager and registers the receivers.
 */
package com.melratia.fullsongwalkeraladin;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works as a started service, driven by the actions in onStartCommand, and as a bound one that
 * returns itself through LocalBinder, so callers reach the same instance either way.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
	/**
	 * Map of the cache file in use; every item query, download and delete goes through it, and
	 * setCurrentFile and mergeAndDelete replace it.
	 */
	AudioCacheMap cacheMap;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * listener gets each status change after the STATUS_CHANGE broadcast, when one is set;
	 * statusListener is the listener attached to maps.
	 */
	private StatusListener listener;
	private StatusListener statusListener;
	/**
	 * Static registry of maps by cache file name, created on the first put; being static, it is
	 * shared by every instance of the service in the process.
	 */
	private static Map<String,AudioCacheMap> cacheMaps;
	/**
	 * Name of the save in progress, or empty; a second save of the same name is dropped until the
	 * saver reports SAVED, CANCELLED or ERROR.
	 */
	private String savingFile;
	/**
	 * Name of the load in progress, or empty; a second load of the same name is dropped until the
	 * loader's result clears it.
	 */
	private String loadingFile;
	/**
	 * When non-empty, a load of this name starts as soon as the current save ends.
	 */
	private String queuedFile;
	/**
	 * Change and save stamps in milliseconds; the map needs saving only while the change stamp is
	 * the later one.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Empty until setCurrentFile names a cache file; downloads and load results are matched
	 * against it.
	 */
	String currentFile = "";
	/**
	 * URIs whose download result this service waits for; null when empty, so read it through
	 * isPending.
	 */
	private Set<String> pending;
	/**
	 * Downloads counted since the service entered the foreground; onDownloadFinished never lets it
	 * go below zero.
	 */
	private int activeCount;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private AudioCacheMap.DeleteListener deleteListener;
	android.support.v4.content.LocalBroadcastManager localBroadcast;
	
	/**
	 * Builds both listeners before any map uses them. The map made here has only the delete
	 * listener; onCreate adds the status listener.
	 */
	public AudioCacheService()
	{
		super();
		cacheMap = null;
		downloaderReceiver = null;
		saverReceiver = null;
		loaderReceiver = null;
		updaterReceiver = null;
		queuedFile = "";
		
		// Turns the result of a map delete into a DELETED broadcast, or into an ERROR broadcast
		// that carries the formatted message.
		deleteListener = new AudioCacheMap.DeleteListener(){
			@Override
			public final void onDeleteResult(String from, String to, boolean deleted)
			{
				if (deleted) {
					broadcastDeleted(from,to);
				} else {
					broadcastErrorMessage(from,getString(R.string.unable_to_delete_file,to));
				}
			}
		};
		
		cacheMap = new AudioCacheMap(deleteListener);	
		
		// Every status change stamps lastChangeTime, so a later saveIfChanged writes the map. The
		// change then goes out as STATUS_CHANGE with the status name and the URI.
		statusListener = new StatusListener() {
			@Override
			public final void onStatusChanged(String fromUri, CacheItem.Status status) {
				AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
				Intent i = new Intent();
				i.setAction("com.melratia.fullsongwalkeraladin.AudioCache.broadcast.STATUS_CHANGE");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.melratia.fullsongwalkeraladin.extra.STATUS", status.name());
				i.putExtra("com.melratia.fullsongwalkeraladin.extra.FILE", fromUri);
				
				// localBroadcast is set in onCreate, so status changes must not arrive here before
				// it runs.
				AudioCacheService.this.localBroadcast.sendBroadcast(i); 
				if (AudioCacheService.this.listener != null) {
					AudioCacheService.this.listener.onStatusChanged(fromUri, status);
				}
			}
		};
	}

    /**
     * Saves the current map under the given name, which need not be currentFile; startSave ignores
     * empty names and a save already running for that name.
     */
    final void saveCache(String file) {
		startSave(file, cacheMap);
    }

	/**
	 * Detaches the map of file from this service, so its changes no longer reach it. The map stays
	 * registered for a save that still runs.
	 */
	void closeCache(String file) {
		AudioCacheMap map = getCacheMap(file);
		if (map != null) {
			// Only the registered map loses its listeners. If that map is also cacheMap, the
			// service's own map stops reaching statusListener too.
			map.statusListener = null;
			map.deleteListener = null;
		}
	}

	/**
	 * Where a file of the cache directory lies.
	 */
	String getCacheFilePath(String fileName) {
		// Uses the static directory of AudioCacheMap, not one taken from the current map.
		return new File(AudioCacheMap.getDirectory(), fileName).getPath();
	}

	/**
	 * Stores where playback of a track stands; the map counts as changed.
	 */
	final void setPlayPosition(String fromUri, int position) {
		// A null URI or a missing map changes nothing and leaves the change stamp as it was.
		if (cacheMap != null && fromUri != null) {
			cacheMap.setPlayPosition(fromUri, position);
			lastChangeTime = System.currentTimeMillis();
		}
	}
    
	/**
	 * Asks AudioCacheUpdater to record fromUri as downloaded at toPath inside a stored cache file
	 * other than the current one; any empty argument cancels the request.
	 */
	private void startSetDownloaded(String currentFile, String fromUri, String toPath, Intent intent) {
		if (currentFile == null || currentFile.isEmpty()) return;
		if (fromUri == null || fromUri.isEmpty()) return;
		if (toPath == null || toPath.isEmpty()) return;

		Intent setIntent = new Intent("com.melratia.fullsongwalkeraladin.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
		// The triggering intent's extras are copied first, so the three puts below override copied
		// values with the same keys, while autoplay data travels along.
		if (intent != null) setIntent.putExtras(intent.getExtras());
    	setIntent.putExtra("com.melratia.fullsongwalkeraladin.extra.AUDIO_CACHE_FILENAME", currentFile);
    	setIntent.putExtra("com.melratia.fullsongwalkeraladin.extra.KEY", fromUri);
    	setIntent.putExtra("com.melratia.fullsongwalkeraladin.extra.PATH", toPath);
    	// Start service as foreground, in case Android O or later
    	android.support.v4.content.ContextCompat.startForegroundService(this,setIntent);
	}
	
	/**
	 * Null or empty names are skipped, and a null map removes the entry instead, because
	 * ConcurrentHashMap accepts neither null keys nor null values. The registry is created lazily
	 * on the first valid call.
	 */
	public static void putCacheMap(String fromFile, AudioCacheMap map)
	{
		if (fromFile == null || fromFile.length() <= 0) return;
		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
		}
		if (map != null) {
			cacheMaps.put(fromFile, map);
		} else {
			cacheMaps.remove(fromFile);
		}
	}
	
	public static AudioCacheMap getCacheMap(String fromFile)
	{
		// Returns null for empty names and before anything has been registered.
		if (fromFile == null || fromFile.length() <= 0 || cacheMaps == null) return null;
		return cacheMaps.get(fromFile);
	}
	
	/**
	 * Records in private preferences that a cache file was not found, under the key notfound_
	 * followed by the file name; apply writes the change in the background.
	 */
	private static void markNotFound(Context context, String fromFile)
	{
		if (fromFile == null || fromFile.length() <= 0) return;
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putBoolean("notfound_"+fromFile, true);
		editor.apply();
	}
	
	static boolean isNotFound(Context context, String fromFile)
	{
		// Empty names are never marked, so they report false without a lookup.
		if (fromFile.length() <= 0) return false;
		boolean notFound = false;
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs != null) {
			notFound = prefs.getBoolean("notfound_"+fromFile, false);
		}
		return notFound;
	}
	
	/**
	 * Example: a change at 1000 and a save at 1200 give false, and a later change at 1300 gives
	 * true. Both stamps start at 0, so a fresh service reports no change.
	 */
	private boolean hasChanged()
	{
		return this.lastChangeTime>this.lastSaveTime;
	}
	
	private void saveIfChanged()
	{
		if (hasChanged()) {
			startSave(this.currentFile, cacheMap);
		}
	}
	
	/**
	 * Switches to the map registered for file. Without one, a new empty map is registered and a
	 * load is started, and the previous map stops being current. With one, that map takes over
	 * this service's listeners and, when checkCacheMap is set, first absorbs the previous map. For
	 * an empty name nothing is registered and no load starts, but the new map still becomes
	 * current.
	 */
	void setCurrentFile(String file, boolean checkCacheMap) {
		AudioCacheMap map = getCacheMap(file);
		if (map == null) { 
			cacheMap = new AudioCacheMap(deleteListener);
			cacheMap.statusListener = this.statusListener;
			putCacheMap(file, cacheMap);
			startLoad(file);
		} else {
			map.deleteListener = deleteListener;
			map.statusListener = this.statusListener;
			if (checkCacheMap) {
				if (cacheMap != null && map != cacheMap) {
					map.merge(cacheMap); // merges in any currently downloaded items
				}
			}
			cacheMap = map;
		}
		currentFile = file;
	}
	    
	/**
	 * Starts AudioCacheLoader for file unless the name is empty or a load of the same name is
	 * running; loadingFile stays set until a loader result clears it.
	 */
	void startLoad(String file) {
		if (file == null || file.length() <= 0) return;
		if (file.equals(loadingFile)) return;
		Intent i = new Intent(this, AudioCacheLoader.class);
		i.putExtra("com.melratia.fullsongwalkeraladin.extra.FILENAME",file);
		loadingFile = file;
		startService(i);
		// The load of this name has now started, so a queue entry for it is dropped.
		if (file.equals(queuedFile)) queuedFile = "";
	}
	
	/**
	 * Puts map into the static registry under file before starting AudioCacheSaver, then marks the
	 * save as running; a null map or an empty name starts nothing.
	 */
	private void startSave(String file, AudioCacheMap map) {
		if (file == null || file.length() <= 0) return;
		if (map == null) return;
		if (file.equals(savingFile)) return;
		Intent i = new Intent(this, AudioCacheSaver.class);
		putCacheMap(file, map);
		i.putExtra("com.melratia.fullsongwalkeraladin.extra.FILENAME",file);
		savingFile = file;
		// Start service as foreground, in case Android O or later
		android.support.v4.content.ContextCompat.startForegroundService(this,i);
	}

	/**
	 * Folds a loaded cache file into the current one. The current map is merged into the loaded
	 * map, which becomes current and is registered under currentFile. The stored file is then
	 * deleted from the app's files directory, marked not found, and removed from the registry.
	 * Returns false and changes nothing for an empty name, for the current file itself, or when no
	 * map is registered for it.
	 */
	private boolean mergeAndDelete(String file)
	{
		if (file == null || file.length() <= 0) return false;
		if (file.equals(currentFile)) return false; // not a merge
		
		// Look up the loaded cache map
		AudioCacheMap map = getCacheMap(file);
		if (map == null) return false; // not found
		
		// Merge the current cache map into the loaded one
		map.deleteListener = deleteListener;
		map.statusListener = this.statusListener;
		if (map != cacheMap) {
			if (cacheMap != null) map.merge(cacheMap);
		}
		cacheMap = map; // use the loaded cache map now
		// Registering under currentFile makes a later save of currentFile write the merged map.
		putCacheMap(currentFile, cacheMap); // store the current map
		
		// Delete the file from cache on disk
		File storedFile = getFileStreamPath(file);
		String toPath = storedFile.getAbsolutePath();
		if (storedFile.exists()) {
			// The delete runs through FileDeleter with an empty callback, so its result is not
			// reported anywhere.
			FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback(){
				@Override
				public final void onResult(boolean success)
				{
					// nothing more to do
				}
			});
			deleter.execute(new String[] {toPath});
		}
		// Marked even when no stored file existed, so isNotFound reports true for this name from
		// now on.
		markNotFound(this,file); // mark for future
		
		// release loaded cache map
		if (cacheMaps != null) {
			cacheMaps.remove(file);
		}
		
		return true;
	}
	
	/**
	 * Keeps the part after the last '/', or after the last backslash when the path has no '/'.
	 * Example: /a/b/song.mp3 gives song.mp3, C:\x\y.mp3 gives y.mp3, a bare name comes back
	 * unchanged, and null gives an empty string.
	 */
	private static String getFileName(String toPath)
	{
		if (toPath == null) return "";
		int idx = toPath.lastIndexOf('/');
		if (idx < 0) idx = toPath.lastIndexOf('\\');
		if (idx >= 0) {
			toPath = toPath.substring(idx+1);
		}
		return toPath;
	}
	
	/**
	 * This method, setStatus and setDownloaded pass straight to the current map; without a map
	 * they do nothing.
	 */
	public final void setMode(String fromUri, int mode) {
		if (cacheMap != null) {
			cacheMap.setMode(fromUri, mode);
		}
	}
	
	public final void setStatus(String fromUri, CacheItem.Status status) {
		if (cacheMap != null) {
			cacheMap.setStatus(fromUri,status);
		}
	}
	
	/**
	 * Returns true when the URI is already pending, when its file is already cached, or when a
	 * download was started. Returns false with no map, with an empty URI, or with no connection. A
	 * downloaded item whose file has vanished, or a call with overwrite set, falls through to a
	 * fresh download.
	 */
	public final boolean download(
			String fromUri,
			boolean overwrite,
			boolean autoplay,
			PendingIntent autoplayIntent)
	{
		// Checked before the map and the URI, so a repeated request for a running download
		// succeeds without side effects.
		if (isPending(fromUri)) return true;

		if (cacheMap == null) return false;
		
		if (fromUri == null || fromUri.length() <= 0) return false;
		// Nothing is fetched while the cached file still exists; the item is set READY and
		// ALREADY_IN_CACHE carries the stored path.
		if (!overwrite && cacheMap.isDownloaded(fromUri)) {
			String toPath = cacheMap.getPath(fromUri);
			File file = new File(toPath);
			if (file.exists()) {
				// File already in cache
				cacheMap.setStatus(fromUri,CacheItem.Status.READY);
				
				// Send broadcast instead
				Intent i = new Intent();
				i.setAction("com.melratia.fullsongwalkeraladin.AudioCache.broadcast.ALREADY_IN_CACHE");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.melratia.fullsongwalkeraladin.extra.FROM_URI",fromUri);
				i.putExtra("com.melratia.fullsongwalkeraladin.extra.TO_PATH",toPath);
				
				localBroadcast.sendBroadcast(i);
				return true;
			}
		}
		// Without a connection nothing is queued and the call ends with false.
		if (ConnectivityUtil.isConnected()) {
			Notification notification = getNotificationBuilder().setContentText("").build();

			// activeCount is decremented by onDownloadFinished, which leaves the foreground state
			// only when the count reaches zero, so it counts only a download that is started.
			activeCount++;
			// Set service as foreground
			startForeground(R.id.audio_download_notification, notification);

			// QUEUED is set before the file name is chosen; DOWNLOADING follows when the
			// downloader reports it.
			cacheMap.setStatus(fromUri,CacheItem.Status.QUEUED);
			
			// Make sure directory exists
			File toDir = new File(cacheMap.getDirectory());
			toDir.mkdirs();
			
			// A new file name is made and stored on the item, so getPath below returns the full
			// target path.
			String toFileName = cacheMap.createFileName(fromUri);
			cacheMap.setFileName(fromUri,toFileName);
    		Intent intent = new Intent(this, FileDownloader.class);
    		intent.putExtra("com.melratia.fullsongwalkeraladin.extra.FROM_URI", fromUri);
    		intent.putExtra("com.melratia.fullsongwalkeraladin.extra.TO_PATH", cacheMap.getPath(fromUri));
    		intent.putExtra("com.melratia.fullsongwalkeraladin.extra.ACCEPT_HEADER", "audio/*");
    		intent.putExtra("com.melratia.fullsongwalkeraladin.extra.AUTOPLAY", autoplay);
    		// This file name lets the receiver tell downloads of the current map from those of
    		// another file, which are then recorded through AudioCacheUpdater.
    		intent.putExtra("com.melratia.fullsongwalkeraladin.extra.AUDIO_CACHE_FILENAME",currentFile);
    		intent.putExtra("com.melratia.fullsongwalkeraladin.extra.TIMESTAMP",System.currentTimeMillis());
    		if (autoplayIntent != null) {
    			intent.putExtra("com.melratia.fullsongwalkeraladin.extra.AUTOPLAY_INTENT",autoplayIntent);
    		}
    		intent.putExtra("com.melratia.fullsongwalkeraladin.extra.OVERWRITE",false);
    		
    		// Unacceptable content types
    		ArrayList<String> unacceptableTypes = new ArrayList<String>();
    		unacceptableTypes.add("text/html");
    		intent.putStringArrayListExtra("com.melratia.fullsongwalkeraladin.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
    		
	        startService(intent);
	        // The URI is marked pending after the start call, and isPending then makes repeat
	        // calls return early.
	        addPending(fromUri);
	        return true;
		}
		return false;
	}
	
	/**
	 * False for a null URI or when nothing is pending.
	 */
	final boolean isPending(String fromUri)
	{
		if (pending == null) return false;
		if (fromUri == null) return false;
		return pending.contains(fromUri);
	}
	
    /**
     * Built once and reused. Callers change its text and progress before each build, so each
     * notification carries the last values set. Its channel id matches the channel that onCreate
     * creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
	    	notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
		        .setContentTitle(getString(R.string.status_downloading))
		        .setCategory(NotificationCompat.CATEGORY_SERVICE)
		        .setSmallIcon(android.R.drawable.stat_sys_download)
		        .setTicker("")
		        .setOnlyAlertOnce(true)
		        .setOngoing(true)
		        .setShowWhen(false);
		}
		return notificationBuilder;
	}
	
	/**
	 * Creates the set on first use.
	 */
	private void addPending(String fromUri) {
		if (pending == null) pending = new android.support.v4.util.ArraySet<String>();
		pending.add(fromUri);
	}
	
	/**
	 * Drops the set once it is empty, so pending is either null or holds at least one URI.
	 */
	private void removePending(String fromUri) {
		if (pending == null) return;
		pending.remove(fromUri);
		if (pending.isEmpty()) {
			pending = null;
		}
	}
	
	/**
	 * Each tracked end lowers the count. At zero, a save starts if the map changed, and the
	 * notification is removed along with the foreground state. Example: two downloads give 2; the
	 * first end gives 1 and keeps the foreground, and the second gives 0. An extra call leaves the
	 * count at zero.
	 */
	private void onDownloadFinished() {
		activeCount--;
		if (activeCount <= 0) {
			activeCount = 0;
			// Tell Android we are no longer in foreground
			saveIfChanged();
			stopForeground(true);
		}
	}
	
	/**
	 * Reports a cancelled load or save of a cache file by its name.
	 */
	final void broadcastCancelled(String file) {
		Intent i = new Intent();
		i.setAction("com.melratia.fullsongwalkeraladin.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.melratia.fullsongwalkeraladin.extra.FILENAME", file);
		
		localBroadcast.sendBroadcast(i);
	}
	
	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent i = new Intent();
		i.setAction("com.melratia.fullsongwalkeraladin.AudioCache.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.melratia.fullsongwalkeraladin.extra.FROM_URI", fromUri);
		i.putExtra("com.melratia.fullsongwalkeraladin.extra.TO_PATH", toPath);
		
		localBroadcast.sendBroadcast(i);
	}
	
	final void broadcastDeleted(String fromUri, String toPath) {
		Intent i = new Intent();
		i.setAction("com.melratia.fullsongwalkeraladin.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.melratia.fullsongwalkeraladin.extra.FROM_URI", fromUri);
		i.putExtra("com.melratia.fullsongwalkeraladin.extra.TO_PATH", toPath);
		
		localBroadcast.sendBroadcast(i);
	}

	final void broadcastLoaded(String file) {
		Intent i = new Intent();
		i.setAction("com.melratia.fullsongwalkeraladin.AudioCache.broadcast.LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.melratia.fullsongwalkeraladin.extra.FILENAME", file);
		
		localBroadcast.sendBroadcast(i);
	}

	/**
	 * Generic ERROR with an empty FILE extra and no message, for failures that carry no text.
	 */
	final void broadcastError() {
		Intent i = new Intent();
		i.setAction("com.melratia.fullsongwalkeraladin.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.melratia.fullsongwalkeraladin.extra.FILE", "");
		
		localBroadcast.sendBroadcast(i);
	}

	/**
	 * Same ERROR action as broadcastError, with a message and the URI it concerns.
	 */
	final void broadcastErrorMessage(String fromUri, String errorMessage) {
		Intent i = new Intent();
		i.setAction("com.melratia.fullsongwalkeraladin.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.melratia.fullsongwalkeraladin.extra.ERROR_MESSAGE",errorMessage);
		i.putExtra("com.melratia.fullsongwalkeraladin.extra.FILE", fromUri);
		
		localBroadcast.sendBroadcast(i);
	}

	public final void setDownloaded(String fromUri, boolean downloaded) {
		if (cacheMap != null) {
			cacheMap.setDownloaded(fromUri, downloaded);
		}
	}
	
	/**
	 * Shorthand for a download without overwrite or autoplay.
	 */
	public final boolean download(String fromUri) {
		return download(fromUri,false,false,null);
	}
	
    /**
     * Turns FileDownloader broadcasts into map updates, pending bookkeeping, notification progress
     * and app broadcasts. Downloads for the current cache file are always handled. Those of
     * another file are handled only when the current map has an item for the URI, and a finished
     * one is also written into its own file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Re-broadcast to local application
			final String action = intent.getAction();
			
			final String audioCacheFile = intent.getStringExtra("com.melratia.fullsongwalkeraladin.extra.AUDIO_CACHE_FILENAME");
			// A missing cache file name counts as another file.
			boolean isCurrentFile = (audioCacheFile != null && audioCacheFile.equals(currentFile));
			boolean updateFile = true;
			// Items of another cache file are only handled if known to the current map
			if (!isCurrentFile) updateFile = false;
	        if ("com.melratia.fullsongwalkeraladin.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
	        	final String fromUri = intent.getStringExtra("com.melratia.fullsongwalkeraladin.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (updateFile || cacheMap.hasItem(fromUri)) {
						String toPath = intent.getStringExtra("com.melratia.fullsongwalkeraladin.extra.TO_PATH");
						cacheMap.setStatus(fromUri,CacheItem.Status.DOWNLOADING);
						// Marks the URI pending, so a new download call for it returns at once.
						addPending(fromUri);
						
						Intent i = new Intent();
						i.setAction("com.melratia.fullsongwalkeraladin.AudioCache.broadcast.DOWNLOADING");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.melratia.fullsongwalkeraladin.extra.FROM_URI", fromUri);
						i.putExtra("com.melratia.fullsongwalkeraladin.extra.TO_PATH", toPath);
						
						localBroadcast.sendBroadcast(i);
					}
				}
	        }
	        if ("com.melratia.fullsongwalkeraladin.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.melratia.fullsongwalkeraladin.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (updateFile || cacheMap.hasItem(fromUri)) {
						String toPath = intent.getStringExtra("com.melratia.fullsongwalkeraladin.extra.TO_PATH");
						// The map records the download before any broadcast, so listeners that
						// read it see the new state.
						cacheMap.setDownloaded(fromUri,true);
						cacheMap.setStatus(fromUri,CacheItem.Status.DOWNLOADED);
						
			    		// Autoplay fires only when it was requested and an intent was passed; a
			    		// cancelled PendingIntent is ignored.
			    		if (intent.getBooleanExtra("com.melratia.fullsongwalkeraladin.extra.AUTOPLAY",false)) {
				    		PendingIntent autoplayIntent = intent.getParcelableExtra("com.melratia.fullsongwalkeraladin.extra.AUTOPLAY_INTENT");
				    		if (autoplayIntent != null) {
				    			try{autoplayIntent.send();}catch(PendingIntent.CanceledException e){}
				    		}
			    		}
			    		
			    		// Read before removePending, which would make isPending false. For another
			    		// file's download, the count only drops if this service had the URI
			    		// pending.
			    		boolean finished = updateFile || isPending(fromUri);
						removePending(fromUri);
						broadcastDownloaded(fromUri,toPath);
						
						if (finished) onDownloadFinished();
					}
					
					// Runs even when the current map has no item for the URI, so the other cache
					// file is updated either way.
					if (!isCurrentFile) {
						// Update the stored cache file this download belongs to
						String toPath = intent.getStringExtra("com.melratia.fullsongwalkeraladin.extra.TO_PATH");
						startSetDownloaded(audioCacheFile,fromUri,toPath,intent);
					}
				}
	        }
	        if ("com.melratia.fullsongwalkeraladin.FileDownloader.broadcast.PROGRESS".equals(action)) {
	        	final String fromUri = intent.getStringExtra("com.melratia.fullsongwalkeraladin.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (updateFile || cacheMap.hasItem(fromUri)) {
						// Missing extras read as 0.
						long bytesRead = intent.getLongExtra("com.melratia.fullsongwalkeraladin.extra.PROGRESS_BYTES",0);
						long totalBytes = intent.getLongExtra("com.melratia.fullsongwalkeraladin.extra.TOTAL_BYTES",0);
						String toPath = intent.getStringExtra("com.melratia.fullsongwalkeraladin.extra.TO_PATH");
						if (toPath != null) {
							toPath = getFileName(toPath);
						} else {
							toPath = "";
						}
						
						// Total and read bytes become the bar's maximum and value. Example: 300 of
						// 1000 bytes for /x/a.mp3 shows a.mp3 with the bar at 30 percent.
						Notification notification = getNotificationBuilder().setContentText(toPath).setProgress((int)totalBytes, (int)bytesRead, false).build();
				        
				        // Update notification
				        notificationManager.notify(R.id.audio_download_notification, notification);
					}
	        	}
	        }
	        if ("com.melratia.fullsongwalkeraladin.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.melratia.fullsongwalkeraladin.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (updateFile || cacheMap.hasItem(fromUri)) {
						cacheMap.setStatus(fromUri,CacheItem.Status.CANCELLED);
						// The status changes for any known item, but the count drops only when the
						// download was tracked, as for DOWNLOADED.
						if (updateFile || isPending(fromUri)) {
				    		removePending(fromUri);
				    		
				    		onDownloadFinished();
						}
					}
	        	}
	        }
	        if ("com.melratia.fullsongwalkeraladin.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.melratia.fullsongwalkeraladin.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (updateFile || cacheMap.hasItem(fromUri)) {
						cacheMap.setStatus(fromUri,CacheItem.Status.ERROR);
						final String errorMessage = intent.getStringExtra("com.melratia.fullsongwalkeraladin.extra.ERROR_MESSAGE");
						// A non-empty message is forwarded with the URI; otherwise the generic
						// error without a message goes out.
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent i = new Intent();
							i.setAction("com.melratia.fullsongwalkeraladin.AudioCache.broadcast.ERROR");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("com.melratia.fullsongwalkeraladin.extra.ERROR_MESSAGE", errorMessage);
							i.putExtra("com.melratia.fullsongwalkeraladin.extra.FILE", fromUri);
							
							localBroadcast.sendBroadcast(i);
						} else {
							broadcastError();
						}
						
						if (updateFile || isPending(fromUri)) {
				    		removePending(fromUri);
				    		
				    		onDownloadFinished();
						}
					}
	        	}
	        }
		}
    	
    }

	/**
	 * Handles saver results only for the save this service started, matched through savingFile.
	 * Each result clears it so the next save of that name can start, then runs a queued load if
	 * one is waiting.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Re-broadcast to local application
			final String action = intent.getAction();
			
	        if ("com.melratia.fullsongwalkeraladin.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String file = intent.getStringExtra("com.melratia.fullsongwalkeraladin.extra.FILENAME");
				if (file != null && file.equals(savingFile)) {
					// Stamped when the result arrives, which makes hasChanged false until the next
					// change.
					lastSaveTime = System.currentTimeMillis();
					
					Intent i = new Intent();
					i.setAction("com.melratia.fullsongwalkeraladin.AudioCache.broadcast.SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.melratia.fullsongwalkeraladin.extra.FILENAME", file);
					
					localBroadcast.sendBroadcast(i);
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						startLoad(queuedFile);
						queuedFile = "";
					}
				}
	        }
	        if ("com.melratia.fullsongwalkeraladin.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String file = intent.getStringExtra("com.melratia.fullsongwalkeraladin.extra.FILENAME");
				if (file != null && file.equals(savingFile)) {
					broadcastCancelled(file);
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						startLoad(queuedFile);
						queuedFile = "";
					}
	        	}
	        }
	        if ("com.melratia.fullsongwalkeraladin.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String file = intent.getStringExtra("com.melratia.fullsongwalkeraladin.extra.FILENAME");
				if (file != null && file.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						startLoad(queuedFile);
						queuedFile = "";
					}
	        	}
	        }
		}
    	
    }

	/**
	 * Handles loader results in two modes. With MERGE_AND_DELETE, the loaded file is folded into
	 * the current map. Without it, only a result for the current file or for the running load
	 * counts.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Re-broadcast to local application
			final String action = intent.getAction();
			
	        if ("com.melratia.fullsongwalkeraladin.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String file = intent.getStringExtra("com.melratia.fullsongwalkeraladin.extra.FILENAME");
				if (file != null && file.length() > 0) {
					if (intent.getBooleanExtra("com.melratia.fullsongwalkeraladin.extra.MERGE_AND_DELETE",false)) {
						// merge and delete, so track the change
						if (mergeAndDelete(file)) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(file); // allow to be handled elsewhere
						}
					} else {
						// only use the loaded map if this is the current file
						if (file.equals(currentFile)) {
							// keep the items of the map in use
							setCurrentFile(file,true);
							// A queued load of this file is no longer needed.
							if (file.equals(queuedFile)) queuedFile = "";
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(file);
							loadingFile = "";
						}
					}
				}
	        }
	        if ("com.melratia.fullsongwalkeraladin.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String file = intent.getStringExtra("com.melratia.fullsongwalkeraladin.extra.FILENAME");
				if (file != null && file.equals(loadingFile)) {
					broadcastCancelled(file);
					loadingFile = "";
	        	}
	        }
	        if ("com.melratia.fullsongwalkeraladin.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String file = intent.getStringExtra("com.melratia.fullsongwalkeraladin.extra.FILENAME");
				// In merge mode a missing file is only remembered through markNotFound; no error
				// is broadcast and loadingFile is left as it is.
				if (intent.getBooleanExtra("com.melratia.fullsongwalkeraladin.extra.MERGE_AND_DELETE",false)) {
					// mark the cache map as not found
					markNotFound(AudioCacheService.this,file);
				} else {
					// the file being loaded was not found, trigger error
					if (file != null && file.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
	        }
	        if ("com.melratia.fullsongwalkeraladin.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String file = intent.getStringExtra("com.melratia.fullsongwalkeraladin.extra.FILENAME");
				// Errors in merge mode are dropped without any broadcast.
				if (!intent.getBooleanExtra("com.melratia.fullsongwalkeraladin.extra.MERGE_AND_DELETE",false)) {
					// the file being loaded failed, trigger error
					if (file != null && file.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
	        }
		}
    	
    }

	/**
	 * Handles AudioCacheUpdater results, keyed by the KEY extra. SAVED may fire autoplay and
	 * always broadcasts DOWNLOADED. For each of the three results, a pending URI is removed and
	 * ends its tracked download.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
            if ("com.melratia.fullsongwalkeraladin.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.melratia.fullsongwalkeraladin.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					final String toPath = intent.getStringExtra("com.melratia.fullsongwalkeraladin.extra.PATH");
		    		if (intent.getBooleanExtra("com.melratia.fullsongwalkeraladin.extra.AUTOPLAY",false)) {
			    		PendingIntent autoplayIntent = intent.getParcelableExtra("com.melratia.fullsongwalkeraladin.extra.AUTOPLAY_INTENT");
			    		if (autoplayIntent != null) {
			    			try{autoplayIntent.send();}catch(PendingIntent.CanceledException e){}
			    		}
		    		}
		    		
					if (isPending(fromUri)) {
						removePending(fromUri);
			    		broadcastDownloaded(fromUri,toPath);
			    		onDownloadFinished();
		    		} else {
			    		broadcastDownloaded(fromUri,toPath);
		    		}
				}
	        }
            if ("com.melratia.fullsongwalkeraladin.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.melratia.fullsongwalkeraladin.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						removePending(fromUri);
			    		onDownloadFinished();
		    		}
				}
            }
            if ("com.melratia.fullsongwalkeraladin.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.melratia.fullsongwalkeraladin.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						removePending(fromUri);
			    		onDownloadFinished();
		    		}
				}
            }
		}
		
	}
	
	/**
	 * Sets up broadcasting, connectivity checks, the notification channel, the map and the four
	 * receivers. Each receiver is registered only if it is not yet present, and registering the
	 * saver or loader receiver resets savingFile or loadingFile to empty.
	 */
	@Override
    public void onCreate() {
        super.onCreate();
        localBroadcast = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        ConnectivityUtil.init(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Set up notification channel on Android O or later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        	NotificationChannel channel = new NotificationChannel("audio_cache",
        			getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
        	// The channel stays hidden on the lock screen and shows no badge, light or vibration,
        	// at low importance.
        	channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        	channel.setShowBadge(false);
        	channel.enableLights(false);
        	channel.enableVibration(false);		
        	notificationManager.createNotificationChannel(channel);
        }
        // A map from the constructor is kept; only a missing map or the shared EMPTY map is
        // replaced. The status listener is then attached either way.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) cacheMap = new AudioCacheMap(deleteListener);
		cacheMap.statusListener = this.statusListener;
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melratia.fullsongwalkeraladin.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.melratia.fullsongwalkeraladin.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.melratia.fullsongwalkeraladin.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.melratia.fullsongwalkeraladin.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.melratia.fullsongwalkeraladin.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            localBroadcast.registerReceiver(downloaderReceiver, intentFilter); 
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melratia.fullsongwalkeraladin.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.melratia.fullsongwalkeraladin.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.melratia.fullsongwalkeraladin.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            localBroadcast.registerReceiver(saverReceiver, intentFilter);
            savingFile = "";
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melratia.fullsongwalkeraladin.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.melratia.fullsongwalkeraladin.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.melratia.fullsongwalkeraladin.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.melratia.fullsongwalkeraladin.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            localBroadcast.registerReceiver(loaderReceiver, intentFilter);
            loadingFile = "";
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melratia.fullsongwalkeraladin.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.melratia.fullsongwalkeraladin.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.melratia.fullsongwalkeraladin.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            localBroadcast.registerReceiver(updaterReceiver, intentFilter);
        }
    }
    
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent); 
	}

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    
	/**
	 * Each bind gets a new LocalBinder wrapping this service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true; // return true, to enable rebind
	}

    /**
     * Unregisters the receivers first, clearing the running save and load names, then starts a
     * save if the map changed. Because the saver receiver is already gone, that save's result does
     * not reach this instance. Listeners are detached last, so a map still held in the registry no
     * longer calls into the destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
        	localBroadcast.unregisterReceiver(downloaderReceiver);
        	downloaderReceiver = null;
        }
        if (saverReceiver != null) {
        	localBroadcast.unregisterReceiver(saverReceiver);
        	saverReceiver = null;
        	savingFile = "";
        }
        if (loaderReceiver != null) {
        	localBroadcast.unregisterReceiver(loaderReceiver);
        	loaderReceiver = null;
        	loadingFile = "";
        }
        if (updaterReceiver != null) {
        	localBroadcast.unregisterReceiver(updaterReceiver);
        	updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
        	cacheMap.statusListener = null;
        	cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }
	
	//int startId: unique integer representing this specific request to start.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each action is one branch, and unknown actions do nothing. START and SET_ITEM do no work
		// here beyond having the service running.
		final String action = intent.getAction();
        if (action.equals("com.melratia.fullsongwalkeraladin.AudioCache.action.START")) {
        	// nothing to do
        } else
        if (action.equals("com.melratia.fullsongwalkeraladin.AudioCache.action.SAVE_CACHE")) {
			String file = intent.getStringExtra("com.melratia.fullsongwalkeraladin.extra.FILENAME");
			// Without a name the current file is used; if that is empty too, startSave ignores the
			// request.
			if (file == null || file.length() == 0) {
				if (currentFile != null && currentFile.length() > 0) {
					file = currentFile;
				}
			}
			// With ONLY_IF_CHANGED the save runs only when hasChanged is true; without it, the
			// save always runs. The current map is saved under the given name.
			if (!intent.getBooleanExtra("com.melratia.fullsongwalkeraladin.extra.ONLY_IF_CHANGED",false) || hasChanged()) {
				this.saveCache(file);
			}
        } else
        if (action.equals("com.melratia.fullsongwalkeraladin.AudioCache.action.LOAD_CACHE")) {
			String file = intent.getStringExtra("com.melratia.fullsongwalkeraladin.extra.FILENAME");
			if (file == null || file.length() == 0) {
				if (currentFile != null && currentFile.length() > 0) {
					file = currentFile;
				}
			}
			// startLoad ignores empty names and a load of the same name that is already running.
			this.startLoad(file);
        } else
        if (action.equals("com.melratia.fullsongwalkeraladin.AudioCache.action.SET_ITEM")) {
        	// nothing to do
        } else
        if (action.equals("com.melratia.fullsongwalkeraladin.AudioCache.action.DOWNLOAD")) {
        	download(intent.getStringExtra("com.melratia.fullsongwalkeraladin.extra.FROM_URI"),
        	  intent.getBooleanExtra("com.melratia.fullsongwalkeraladin.extra.OVERWRITE",false),
        	  intent.getBooleanExtra("com.melratia.fullsongwalkeraladin.extra.AUTOPLAY",false),
        	  intent.getParcelableExtra("com.melratia.fullsongwalkeraladin.extra.AUTOPLAY_INTENT"));
        }else
        if (action.equals("com.melratia.fullsongwalkeraladin.AudioCache.action.DELETE")) {
        	delete(intent.getStringExtra("com.melratia.fullsongwalkeraladin.extra.FROM_URI"));
        }
		// START_NOT_STICKY: if the process is killed, the system does not recreate the service
		// just to resend these commands.
		return Service.START_NOT_STICKY;
	}

	/**
	 * Returns false with no map, an empty URI, no connection, or an item that is not downloaded,
	 * and true otherwise. An existing file is deleted asynchronously, and the callback updates the
	 * map and broadcasts. A missing file is marked not downloaded and READY at once, without a
	 * broadcast. A downloaded item with no path returns true and changes nothing.
	 */
	public final boolean delete(final String fromUri) {
		if (cacheMap == null) return false;

		if (fromUri == null || fromUri.length() <= 0) return false;
		if (ConnectivityUtil.isConnected()) {
			if (cacheMap.isDownloaded(fromUri)) {
				final String toPath = cacheMap.getPath(fromUri);
				if (toPath != null && toPath.length() > 0) {
					File file = new File(toPath);
					if (file.exists()) {
						FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback(){
							@Override
							public final void onResult(boolean success)
							{
								// Runs when FileDeleter reports back; success clears the
								// downloaded flag and sets READY before the DELETED broadcast.
								if (success) {
									cacheMap.setDownloaded(fromUri,false);
									cacheMap.setStatus(fromUri, CacheItem.Status.READY);
									broadcastDeleted(fromUri,toPath);
								} else {
						    		broadcastErrorMessage(fromUri,getString(R.string.unable_to_delete_file,toPath));
								}
							}
						});
						deleter.execute(new String[] {toPath});
						return true;
					} else {
						cacheMap.setDownloaded(fromUri,false);
						cacheMap.setStatus(fromUri, CacheItem.Status.READY);
					}
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Without a map an empty item is returned rather than null; the queries below likewise fall
	 * back to false or an empty path.
	 */
	public final CacheItem getItem(String fromUri) {
		if (cacheMap == null) return CacheItem.empty();
		return cacheMap.getItem(fromUri);
	}

	public final boolean hasItem(String fromUri) {
		if (cacheMap == null) return false;
		return cacheMap.hasItem(fromUri);
	}
	
	public final boolean isDownloaded(String fromUri) {
		if (cacheMap == null) return false;
		return cacheMap.isDownloaded(fromUri);
	}

	public final String getPath(String fromUri) {
		if (cacheMap == null) return "";
		return cacheMap.getPath(fromUri);
	}

}
