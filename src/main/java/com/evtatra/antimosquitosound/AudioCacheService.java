/*
 * Keeps one in-memory audio cache map as the current cache and coordinates the worker services
 * that load, save, download into and update cache files. It starts those workers with intents and
 * hears their results through local broadcasts. Requests arrive either as start intents in
 * onStartCommand or as direct calls through the bound API. The service records which file is being
 * saved or loaded, and the receivers registered in onCreate update item status in the current
 * cache and rebroadcast results as AudioCache events. A static registry shares cache maps by file
 * name. A download counter keeps a foreground progress notification up; when the counter reaches
 * zero, changes are saved if the change time is newer than the last save, and the service leaves
 * the foreground.
 */
package com.evtatra.antimosquitosound;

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

import com.evtatra.antimosquitosound.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients receive a ServiceBinder wrapping this instance. Started clients send action
 * intents, and the service answers them only through local broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

  /**
   * Static map of registered caches, keyed by cache file name. Holds caches while they wait to be loaded or saved.
   */
  private static Map<String, AudioCacheMap> caches;

  /**
   * The current cache map in use and its file name.
   */
  String currentFilename = "";
  /**
   * Replaced by selectFile and by the merge branch of the loader receiver, and set to null in
   * onDestroy. onDestroy unregisters every receiver before nulling it, which matters because the
   * download receiver reads it without a null check.
   */
  AudioCacheMap currentCache;

  /**
   * Cache file to load once the running save has finished.
   */
  private String pendingFilename = "";

  /**
   * Internally track the filename of the cache that is currently being saved and/or loaded. This prevents duplicate actions.
   */
  private String savingFilename;
  /**
   * Both fields start null and are set to an empty string in onCreate; an empty value means
   * nothing is running. A request whose name equals the stored one is ignored by saveFile or
   * loadFile as a duplicate.
   */
  private String loadingFilename;

  /**
   * Used to send and receive local broadcast messages.
   */
  LocalBroadcastManager localBroadcaster;

  /**
   * These are used to deregister local broadcast receiver instances.
   */
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;

  /**
   * Set of unique URIs whose downloads are pending.
   */
  private Set<String> pendingDownloads;

  // notification objects
  private NotificationManager notificationManager;
  /**
   * Created once by getNotificationBuilder and reused, so each progress update edits the same
   * builder instead of making a new notification.
   */
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Incremented by each download call that gets past the pending check, and decremented when a
   * download ends or none is started. It is clamped at zero, and reaching zero triggers a save
   * check and stopForeground.
   */
  private int activeDownloads;

  // listener for getting the status changes
  private StatusListener statusListener;

  // compared to detect unsaved changes
  private long lastChangeTime;
  /**
   * lastChangeTime is stamped on every item status change and after a load; lastSaveTime is
   * stamped when the saver reports SAVED for the file being saved. A change at 1000 and a save at
   * 900 mean there are unsaved changes.
   */
  private long lastSaveTime;

  /**
   * Insert an AudioCacheMap into the cache map. Passing a null value for the cache is equivalent to removing the existing cache from the
   * map.
   */
  public static void registerCache(final String key, final AudioCacheMap cache) {
    // Null or empty keys are ignored, so no entry is ever stored under an empty name.
    if (key != null && key.length() > 0) {
      // The map is created lazily. ConcurrentHashMap rejects null values, which is why a null
      // cache is handled as a removal instead of a put.
      if (null == caches) caches = new ConcurrentHashMap<>();
      // The else pairs with the nearest if, so a null cache removes the key; the outer null check
      // always passes after the line above.
      if (null != caches) if (null != cache) caches.put(key, cache);
      else caches.remove(key);
    }
  }

  /**
   * Tests whether the cache file has been marked as not found. The value is persisted in the shared preferences.
   */
  static boolean isNotFound(final Context context, final String filename) {
    // The filename must be non-null, since length() is called on it. The flag is read from the
    // private "AudioCacheService" preferences under "notfound_" plus the name, and it defaults to
    // false.
    if (filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (null != prefs) return prefs.getBoolean("notfound_" + filename, false);
    }
    return false;
  }

  /**
   * Test for unsaved changes and save the file if dirty.
   */
  private void saveIfChanged() {
    // Only the current cache is saved, under currentFilename; saveFile skips the call when that
    // name is empty.
    if (hasUnsavedChanges()) {
      saveFile(currentFilename, currentCache);
    }
  }


  /**
   * The cache is registered under the filename before the saver starts, so the saver can reach it
   * through the static registry by name. A second request for the same file while its save is
   * running is dropped. A request for a different file overwrites savingFilename, so the saver
   * receiver then only acts on results for the newer file.
   */
  private void saveFile(final String filename, final AudioCacheMap cache) {
    if (filename != null && filename.length() > 0 && cache != null) {
      if (!filename.equals(savingFilename)) {
        final Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cache);
        saveIntent.putExtra("com.evtatra.antimosquitosound.extra.FILENAME", filename);
        savingFilename = filename;
        ContextCompat.startForegroundService(this, saveIntent);
      }
    }
  }

  /**
   * This retrieves a previously registered cache so that it can be used prior to actually being deallocated.
   */
  public static AudioCacheMap getCache(final String key) {
    // Returns null for a null or empty key and before any cache has been registered.
    if (key != null && key.length() > 0) if (null != caches) return caches.get(key);
    return null;
  }

  /**
   * Marks a cache file as not found.
   */
  private static void markNotFound(final Context context, final String filename) {
    // apply() writes the flag asynchronously; isNotFound reads the same key afterwards.
    if (filename != null && filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (null != prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        if (null != editor) {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }

  @Override
  public IBinder onBind(final Intent intent) {
    // Every bind gets a new binder, but all of them reference this same service instance.
    return new ServiceBinder<>(this);
  }

  @Override
  public boolean onUnbind(final Intent intent) {
    // Returning true asks the system to call onRebind for later binds instead of onBind.
    return true;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Both helpers are initialised before the cache map is created below, because the map and the
    // download path use them.
    ConnectivityChecker.init(this);
    AudioCacheMap.init(this);
    localBroadcaster = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Notification channels exist only from Android O. The id "audio_cache" must match the one
    // used in getNotificationBuilder.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      int importance = NotificationManager.IMPORTANCE_LOW;
      NotificationChannel channel = new NotificationChannel(
          "audio_cache",
          getString(R.string.audio_manager_notification_channel),
          importance
      );
      // Low importance, no badge, lights or vibration, and hidden on the lock screen, so download
      // progress stays unobtrusive.
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    // A cache that is missing or still the shared EMPTY instance is replaced by a fresh map. The
    // map reports file removals to mapListener.
    if (null == currentCache || currentCache == AudioCacheMap.EMPTY) currentCache = new AudioCacheMap(mapListener);
    // From here on, every item status change marks the cache dirty and is rebroadcast through
    // itemStatusListener.
    currentCache.statusListener = itemStatusListener;
    // register the local broadcast receivers
    IntentFilter intentFilter;
    // register downloader receiver
    if (null == downloaderReceiver) {
      // The downloader sends all five of its events to one receiver, which tells them apart by
      // action.
      intentFilter = new IntentFilter("com.evtatra.antimosquitosound.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("com.evtatra.antimosquitosound.FileDownloader.broadcast.DOWNLOADING");
      intentFilter.addAction("com.evtatra.antimosquitosound.FileDownloader.broadcast.PROGRESS");
      intentFilter.addAction("com.evtatra.antimosquitosound.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("com.evtatra.antimosquitosound.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (null != downloaderReceiver) localBroadcaster.registerReceiver(downloaderReceiver, intentFilter);
    }
    // register saver receiver
    if (null == saverReceiver) {
      intentFilter = new IntentFilter("com.evtatra.antimosquitosound.AudioCacheSaver.broadcast.SAVED");
      intentFilter.addAction("com.evtatra.antimosquitosound.AudioCacheSaver.broadcast.CANCELLED");
      intentFilter.addAction("com.evtatra.antimosquitosound.AudioCacheSaver.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (null != saverReceiver) {
        localBroadcaster.registerReceiver(saverReceiver, intentFilter);
        // Registering the saver receiver also resets the in-progress marker, so no stale name
        // blocks a first save.
        savingFilename = "";
      }
    }
    // register loader receiver
    if (null == loaderReceiver) {
      intentFilter = new IntentFilter("com.evtatra.antimosquitosound.AudioCacheLoader.broadcast.LOADED");
      intentFilter.addAction("com.evtatra.antimosquitosound.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      intentFilter.addAction("com.evtatra.antimosquitosound.AudioCacheLoader.broadcast.CANCELLED");
      intentFilter.addAction("com.evtatra.antimosquitosound.AudioCacheLoader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (null != loaderReceiver) {
        localBroadcaster.registerReceiver(loaderReceiver, intentFilter);
        // Likewise resets the load marker, so the first loadFile call is never treated as a
        // duplicate.
        loadingFilename = "";
      }
    }
    // register updater receiver
    if (null == updaterReceiver) {
      intentFilter = new IntentFilter("com.evtatra.antimosquitosound.AudioCacheUpdater.broadcast.SAVED");
      intentFilter.addAction("com.evtatra.antimosquitosound.AudioCacheUpdater.broadcast.CANCELLED");
      intentFilter.addAction("com.evtatra.antimosquitosound.AudioCacheUpdater.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (null != updaterReceiver) localBroadcaster.registerReceiver(updaterReceiver, intentFilter);
    }
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public void onTaskRemoved(final Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onDestroy() {
    // Receivers are removed first so that no worker result can reach the service while it is torn
    // down.
    if (null != downloaderReceiver) {
      localBroadcaster.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (null != saverReceiver) {
      localBroadcaster.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }
    if (null != loaderReceiver) {
      localBroadcaster.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }
    if (null != updaterReceiver) {
      localBroadcaster.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // This runs after the receivers are gone, so the saver's result is never seen by this instance
    // and lastSaveTime is not updated.
    saveIfChanged();
    // The map may still be held in the static registry, so its listeners are cleared to stop it
    // calling back into a destroyed service.
    if (currentCache != null) {
      currentCache.statusListener = null;
      currentCache.removalListener = null;
    }
    currentCache = null;
    super.onDestroy();
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // The intent and its action must be non-null. START and SET_ITEM do nothing here beyond
    // getting the service started.
    final String action = intent.getAction();
    if (!action.equals("com.evtatra.antimosquitosound.AudioCache.action.START")) {
      if (action.equals("com.evtatra.antimosquitosound.AudioCache.action.SAVE_CACHE")) {
        String filename = intent.getStringExtra("com.evtatra.antimosquitosound.extra.FILENAME");
        // A missing or empty FILENAME extra falls back to the current file name; if both are
        // empty, saveFile ignores the request.
        if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
          filename = currentFilename;
        // test if there are unsaved changes if the ONLY_IF_CHANGED flag is used
        boolean saveIt = true;
        // With ONLY_IF_CHANGED the save happens only when lastChangeTime is newer than
        // lastSaveTime; without the flag it always happens.
        if (intent.getBooleanExtra("com.evtatra.antimosquitosound.extra.ONLY_IF_CHANGED", false)) saveIt = hasUnsavedChanges();
        if (saveIt) saveCache(filename);
      } else if (action.equals("com.evtatra.antimosquitosound.AudioCache.action.LOAD_CACHE")) {
        String filename = intent.getStringExtra("com.evtatra.antimosquitosound.extra.FILENAME");
        // The same fallback as for saving; loadFile ignores an empty name and a file already being
        // loaded.
        if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
          filename = currentFilename;
        loadFile(filename);
      } else if (!action.equals("com.evtatra.antimosquitosound.AudioCache.action.SET_ITEM")) {
        if (action.equals("com.evtatra.antimosquitosound.AudioCache.action.DOWNLOAD")) {
          final String url = intent.getStringExtra("com.evtatra.antimosquitosound.extra.FROM_URI");
          final boolean replace = intent.getBooleanExtra("com.evtatra.antimosquitosound.extra.OVERWRITE", false);
          final boolean autoplay = intent.getBooleanExtra("com.evtatra.antimosquitosound.extra.AUTOPLAY", false);
          final PendingIntent autoplayIntent = intent.getParcelableExtra("com.evtatra.antimosquitosound.extra.AUTOPLAY_INTENT");
          download(url, replace, autoplay, autoplayIntent);
        } else if (action.equals("com.evtatra.antimosquitosound.AudioCache.action.DELETE")) {
          final String uri = intent.getStringExtra("com.evtatra.antimosquitosound.extra.FROM_URI");
          deleteCachedFile(uri);
        }
      }
    }
    // If the process is killed, the system does not restart the service to redeliver these
    // intents.
    return START_NOT_STICKY;
  }

  /**
   * Saves the current cache under the given name, which can differ from currentFilename.
   */
  final void saveCache(final String filename) {
    saveFile(filename, currentCache);
  }

  /**
   * Turns the map's file-removal results into either a DELETED broadcast or an ERROR broadcast
   * carrying the URI and a message naming the path.
   */
  private AudioCacheMap.FileRemovalListener mapListener = new AudioCacheMap.FileRemovalListener() {
    @Override
    public void onRemoved(final String uri, final String path, final boolean success) {
      if (success) broadcastDeleted(uri, path);
      else broadcastError(uri, getString(R.string.unable_to_delete_file, path));
    }
  };

  /**
   * Every status change stamps lastChangeTime, which marks the cache as unsaved. It then
   * broadcasts STATUS_CHANGE with the enum name and the item key, and finally forwards the change
   * to statusListener if one is set.
   */
  private StatusListener itemStatusListener = new StatusListener() {
    @Override
    public void onStatusChanged(final String key, final Status status) {
      lastChangeTime = System.currentTimeMillis();
      final Intent intent = new Intent();
      intent.setAction("com.evtatra.antimosquitosound.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.evtatra.antimosquitosound.extra.STATUS", status.name());
      intent.putExtra("com.evtatra.antimosquitosound.extra.FILE", key);
      localBroadcaster.sendBroadcast(intent);
      if (null != statusListener) statusListener.onStatusChanged(key, status);
    }
  };

  /**
   * If no map is registered under the name, a fresh empty one is registered and a load is
   * requested into it. Otherwise the registered map takes over and its listeners are rewired to
   * this service; with mergeAndReplaceActive, the old current map's items are merged into it
   * first. currentFilename changes in both cases.
   */
  final void selectFile(final String filename, final boolean mergeAndReplaceActive) {
    AudioCacheMap newCache = getCache(filename);
    if (null == newCache) {
      currentCache = new AudioCacheMap(mapListener);
      currentCache.statusListener = itemStatusListener;
      registerCache(filename, currentCache);
      loadFile(filename);
    } else {
      newCache.removalListener = mapListener;
      newCache.statusListener = itemStatusListener;
      if (mergeAndReplaceActive && currentCache != null && newCache != currentCache)
        newCache.mergeFrom(currentCache);
      currentCache = newCache;
    }
    currentFilename = filename;
  }

  /**
   * Reports a finished download with its source URI and local path; the downloader receiver and
   * the updater receiver both use it.
   */
  final void broadcastDownloaded(final String url, final String localPath) {
    final Intent intent = new Intent();
    intent.setAction("com.evtatra.antimosquitosound.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.evtatra.antimosquitosound.extra.FROM_URI", url);
    intent.putExtra("com.evtatra.antimosquitosound.extra.TO_PATH", localPath);
    localBroadcaster.sendBroadcast(intent);
  }

  final void broadcastDeleted(final String url, final String localPath) {
    final Intent intent = new Intent();
    intent.setAction("com.evtatra.antimosquitosound.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.evtatra.antimosquitosound.extra.FROM_URI", url);
    intent.putExtra("com.evtatra.antimosquitosound.extra.TO_PATH", localPath);
    localBroadcaster.sendBroadcast(intent);
  }

  /**
   * Reports a cancelled save or load, identified by the cache file name.
   */
  final void broadcastCancelled(final String filename) {
    Intent intent = new Intent();
    intent.setAction("com.evtatra.antimosquitosound.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.evtatra.antimosquitosound.extra.FILENAME", filename);
    localBroadcaster.sendBroadcast(intent);
  }

  final void broadcastError(final String filename, final String errorMessage) {
    final Intent intent = new Intent();
    intent.setAction("com.evtatra.antimosquitosound.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.evtatra.antimosquitosound.extra.ERROR_MESSAGE", errorMessage);
    intent.putExtra("com.evtatra.antimosquitosound.extra.FILE", filename);
    localBroadcaster.sendBroadcast(intent);
  }

  /**
   * The same ERROR action, but with an empty FILE extra and no message, for failures that have no
   * item or text attached.
   */
  final void broadcastGenericError() {
    final Intent intent = new Intent();
    intent.setAction("com.evtatra.antimosquitosound.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.evtatra.antimosquitosound.extra.FILE", "");
    localBroadcaster.sendBroadcast(intent);
  }

  /**
   * A repeat request for the file already being loaded is dropped. loadingFilename is set before
   * the loader starts, and the loader receiver clears it.
   */
  final void loadFile(final String filename) {
    if (filename != null && filename.length() > 0) {
      if (!filename.equals(loadingFilename)) {
        final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.evtatra.antimosquitosound.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(loadIntent);
        // A load that starts for the queued file clears the queue entry, so the saver receiver
        // does not load it a second time.
        if (filename.equals(pendingFilename)) pendingFilename = "";
      }
    }
  }

  /**
   * Returns false instead of failing when there is no current cache.
   */
  public final boolean hasFile(final String uri) {
    if (null != currentCache) return currentCache.hasFile(uri);
    return false;
  }

  final void broadcastLoaded(final String filename) {
    final Intent intent = new Intent();
    intent.setAction("com.evtatra.antimosquitosound.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.evtatra.antimosquitosound.extra.FILENAME", filename);
    localBroadcaster.sendBroadcast(intent);
  }

  /**
   * current means the event carries the current cache file name. Events tagged with another cache
   * are still handled when the current map holds the URL. Each action is tested separately, and at
   * most one of them matches.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      final String cacheFilename = intent.getStringExtra("com.evtatra.antimosquitosound.extra.AUDIO_CACHE_FILENAME");
      final boolean current = cacheFilename != null && cacheFilename.equals(currentFilename);
      if ("com.evtatra.antimosquitosound.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        final String url = intent.getStringExtra("com.evtatra.antimosquitosound.extra.FROM_URI");
        // Marks the item as downloading, records it as pending for the notification counter, and
        // relays the event as an AudioCache DOWNLOADING broadcast.
        if (url != null && url.length() > 0 && (current || currentCache.hasFile(url))) {
          final String localPath = intent.getStringExtra("com.evtatra.antimosquitosound.extra.TO_PATH");
          currentCache.setStatus(url, Status.DOWNLOADING);
          addPendingDownload(url);
          final Intent downloadingIntent = new Intent();
          downloadingIntent.setAction("com.evtatra.antimosquitosound.AudioCache.broadcast.DOWNLOADING");
          downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
          downloadingIntent.putExtra("com.evtatra.antimosquitosound.extra.FROM_URI", url);
          downloadingIntent.putExtra("com.evtatra.antimosquitosound.extra.TO_PATH", localPath);
          localBroadcaster.sendBroadcast(downloadingIntent);
        }
      }
      if ("com.evtatra.antimosquitosound.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        final String url = intent.getStringExtra("com.evtatra.antimosquitosound.extra.FROM_URI");
        if (url != null && url.length() > 0) {
          if (current || currentCache.hasFile(url)) {
            final String localPath = intent.getStringExtra("com.evtatra.antimosquitosound.extra.TO_PATH");
            // The item is marked available before its status changes, so listeners reacting to
            // DOWNLOADED already find the file present.
            currentCache.setAvailable(url, true);
            currentCache.setStatus(url, Status.DOWNLOADED);
            if (intent.getBooleanExtra("com.evtatra.antimosquitosound.extra.AUTOPLAY", false)) {
              final PendingIntent autoplayIntent = intent.getParcelableExtra("com.evtatra.antimosquitosound.extra.AUTOPLAY_INTENT");
              // A cancelled PendingIntent is ignored, so autoplay failing never stops the
              // bookkeeping below.
              if (null != autoplayIntent) try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException ignored) {
              }
            }
            // This is computed before the key is removed from the pending set; otherwise isPending
            // would already be false and the counter would never drop.
            boolean changeNotification = current || isPending(url);
            removePendingDownload(url);
            broadcastDownloaded(url, localPath);
            if (changeNotification) {
              decrementDownloads();
            }
          }
          // a download for another cache is handed to the updater
          if (!current) {
            final String localPath = intent.getStringExtra("com.evtatra.antimosquitosound.extra.TO_PATH");
            if (cacheFilename != null && !cacheFilename.isEmpty() && url != null && !url.isEmpty() && localPath != null && !localPath.isEmpty()) {
              final Intent updateIntent = new Intent("com.evtatra.antimosquitosound.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null) updateIntent.putExtras(intent.getExtras());
              updateIntent.putExtra("com.evtatra.antimosquitosound.extra.AUDIO_CACHE_FILENAME", cacheFilename);
              updateIntent.putExtra("com.evtatra.antimosquitosound.extra.KEY", url);
              updateIntent.putExtra("com.evtatra.antimosquitosound.extra.PATH", localPath);
              ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
            }
          }
        }
      }
      if ("com.evtatra.antimosquitosound.FileDownloader.broadcast.PROGRESS".equals(action)) {
        // notify the progress bar
        final String url = intent.getStringExtra("com.evtatra.antimosquitosound.extra.FROM_URI");
        // Only downloads relevant to the current cache update the shared progress notification.
        if (url != null && url.length() > 0) if (current || currentCache.hasFile(url)) {
          final long bytes = intent.getLongExtra("com.evtatra.antimosquitosound.extra.PROGRESS_BYTES", 0);
          final long total = intent.getLongExtra("com.evtatra.antimosquitosound.extra.TOTAL_BYTES", 0);
          final String path = intent.getStringExtra("com.evtatra.antimosquitosound.extra.TO_PATH");
          // use only the last part of the path for the notification
          String file = "";
          if (path != null) {
            // Keeps only the file name. For example, "/data/x/a.mp3" gives "a.mp3". A backslash is
            // tried only when there is no slash, and a path with neither separator is used as it
            // is.
            int p = path.lastIndexOf('/');
            if (p < 0) p = path.lastIndexOf('\\');
            if (p >= 0) file = path.substring(p + 1);
            else file = path;
          }
          // update the notification
          Notification notification = getNotificationBuilder()
              .setContentText(file)
              .setProgress((int) total, (int) bytes, false)
              .build();
          // Every download posts under the same notification id, so the latest progress event
          // replaces the previous one.
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      }
      if ("com.evtatra.antimosquitosound.FileDownloader.broadcast.CANCELLED".equals(action)) {
        final String url = intent.getStringExtra("com.evtatra.antimosquitosound.extra.FROM_URI");
        if (url != null && url.length() > 0) if (current || currentCache.hasFile(url)) {
          currentCache.setStatus(url, Status.CANCELLED);
          // The counter drops only for downloads tagged with the current cache or still pending,
          // matching the rule used when a download completes.
          if (current || isPending(url)) {
            removePendingDownload(url);
            decrementDownloads();
          }
        }
      }
      if ("com.evtatra.antimosquitosound.FileDownloader.broadcast.ERROR".equals(action)) {
        final String url = intent.getStringExtra("com.evtatra.antimosquitosound.extra.FROM_URI");
        if (url != null && url.length() > 0) if (current || currentCache.hasFile(url)) {
          currentCache.setStatus(url, Status.ERROR);
          final String message = intent.getStringExtra("com.evtatra.antimosquitosound.extra.ERROR_MESSAGE");
          // A message from the downloader is relayed with the URL; without one, the generic error
          // without a file name is sent.
          if (message != null && message.length() > 0) {
            final Intent errorIntent = new Intent();
            errorIntent.setAction("com.evtatra.antimosquitosound.AudioCache.broadcast.ERROR");
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            errorIntent.putExtra("com.evtatra.antimosquitosound.extra.ERROR_MESSAGE", message);
            errorIntent.putExtra("com.evtatra.antimosquitosound.extra.FILE", url);
            localBroadcaster.sendBroadcast(errorIntent);
          } else broadcastGenericError();
          if (current || isPending(url)) {
            removePendingDownload(url);
            decrementDownloads();
          }
        }
      }
    }
  }

  /**
   * Only results for the file named in savingFilename are acted on. Every outcome clears that
   * marker and then starts any queued load, so a load waiting behind a save always runs.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("com.evtatra.antimosquitosound.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        final String filename = intent.getStringExtra("com.evtatra.antimosquitosound.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          // Stamped when the result arrives, so hasUnsavedChanges turns false until the next
          // status change.
          lastSaveTime = System.currentTimeMillis();
          final Intent savedIntent = new Intent();
          savedIntent.setAction("com.evtatra.antimosquitosound.AudioCache.broadcast.SAVED");
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra("com.evtatra.antimosquitosound.extra.FILENAME", filename);
          localBroadcaster.sendBroadcast(savedIntent);
          savingFilename = "";
          // push a pending load operation
          if (pendingFilename != null && pendingFilename.length() > 0) {
            loadFile(pendingFilename);
            pendingFilename = "";
          }
        }
      }
      if ("com.evtatra.antimosquitosound.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        final String filename = intent.getStringExtra("com.evtatra.antimosquitosound.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastCancelled(filename);
          savingFilename = "";
          if (pendingFilename != null && pendingFilename.length() > 0) {
            loadFile(pendingFilename);
            pendingFilename = "";
          }
        }
      }
      if ("com.evtatra.antimosquitosound.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        final String filename = intent.getStringExtra("com.evtatra.antimosquitosound.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastGenericError();
          savingFilename = "";
          if (pendingFilename != null && pendingFilename.length() > 0) {
            loadFile(pendingFilename);
            pendingFilename = "";
          }
        }
      }
    }
  }

  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      // Two modes are handled. With MERGE_AND_DELETE, a loaded secondary file is folded into the
      // current cache. Without it, a load counts only if it is still for the current file.
      if ("com.evtatra.antimosquitosound.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        final String filename = intent.getStringExtra("com.evtatra.antimosquitosound.extra.FILENAME");
        if (filename != null && filename.length() > 0) {
          if (intent.getBooleanExtra("com.evtatra.antimosquitosound.extra.MERGE_AND_DELETE", false)) {
            // merge the loaded cache with the current cache, then delete its file and mark it as not found
            boolean alreadyLoaded = false;
            // The merge happens only when the loaded file is not the current one and the loader
            // has registered a map under its name; otherwise nothing is done and nothing is
            // broadcast.
            if (!filename.equals(currentFilename)) {
              AudioCacheMap newCache = getCache(filename);
              if (null != newCache) {
                if (null != newCache) {
                  newCache.removalListener = mapListener;
                  newCache.statusListener = itemStatusListener;
                  // merge the current cache into the loaded cache
                  if (newCache != currentCache && currentCache != null)
                    newCache.mergeFrom(currentCache);
                  // The loaded map becomes the current cache but is registered under the current
                  // file name, so that name now points at the merged items.
                  currentCache = newCache;
                  registerCache(currentFilename, currentCache);
                }
                // delete the loaded cache file
                final File deleteFile = getFileStreamPath(filename);
                final String deleteFilename = deleteFile.getAbsolutePath();
                if (deleteFile.exists()) {
                  new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onResult(final boolean success) {
                      // NOOP
                    }

                  }).execute(deleteFilename);
                }
                markNotFound(AudioCacheService.this, filename);
                registerCache(filename, null);
                alreadyLoaded = true;
              }
            }
            if (alreadyLoaded) {
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          } else {
            if (filename.equals(currentFilename)) {
              // selectFile runs while loadingFilename still holds this name. If no map is
              // registered under it, the loadFile call inside selectFile is skipped as a
              // duplicate, and the new empty map stays current.
              selectFile(filename, true);
              if (filename.equals(pendingFilename)) pendingFilename = "";
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
              loadingFilename = "";
            }
          }
        }
      }
      if ("com.evtatra.antimosquitosound.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        final String filename = intent.getStringExtra("com.evtatra.antimosquitosound.extra.FILENAME");
        if (filename != null && filename.equals(loadingFilename)) {
          broadcastCancelled(filename);
          loadingFilename = "";
        }
      }
      if ("com.evtatra.antimosquitosound.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        final String filename = intent.getStringExtra("com.evtatra.antimosquitosound.extra.FILENAME");
        // In merge mode a missing file is only flagged, with no error broadcast; in normal mode it
        // is reported as a generic error if it is the file being loaded.
        if (intent.getBooleanExtra("com.evtatra.antimosquitosound.extra.MERGE_AND_DELETE", false)) {
          markNotFound(AudioCacheService.this, filename);
        } else {
          if (filename != null && filename.equals(loadingFilename)) {
            broadcastGenericError();
            loadingFilename = "";
          }
        }
      }
      if ("com.evtatra.antimosquitosound.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        final String filename = intent.getStringExtra("com.evtatra.antimosquitosound.extra.FILENAME");
        // Loader errors in merge mode are ignored entirely.
        if (!intent.getBooleanExtra("com.evtatra.antimosquitosound.extra.MERGE_AND_DELETE", false)) {
          if (filename != null && filename.equals(loadingFilename)) {
            broadcastGenericError();
            loadingFilename = "";
          }
        }
      }
    }
  }

  /**
   * Like the other accessors here, it falls back to a neutral value (false, "" or
   * CacheItem.empty()) when there is no current cache.
   */
  public final boolean isCached(final String uri) {
    if (null != currentCache) return currentCache.isCached(uri);
    return false;
  }

  public final String getFilePath(final String uri) {
    if (null != currentCache) return currentCache.getFilePath(uri);
    return "";
  }

  public final CacheItem getItem(final String uri) {
    if (null != currentCache) return currentCache.getItem(uri);
    return CacheItem.empty();
  }

  /**
   * Returns true whenever the current map reports the URI as cached, and false otherwise. An
   * existing file is deleted in the background, and the item is reset to READY with a DELETED or
   * ERROR broadcast once that finishes. A missing file resets the item at once, without a
   * broadcast.
   */
  public final boolean deleteCachedFile(final String uri) {
    if (currentCache != null && uri != null && uri.length() > 0) {
      if (currentCache.isCached(uri)) {
        final String path = currentCache.getFilePath(uri);
        if (path != null && path.length() > 0) {
          final File file = new File(path);
          if (file.exists()) {
            new FileDeleter(new FileDeleter.DeleteCallback() {
              @Override
              public void onResult(final boolean success) {
                if (success) {
                  currentCache.setAvailable(uri, false);
                  currentCache.setStatus(uri, Status.READY);
                  broadcastDeleted(uri, path);
                } else {
                  broadcastError(uri, getString(R.string.unable_to_delete_file, path));
                }
              }
            }).execute(path);
            return true;
          }
          currentCache.setAvailable(uri, false);
          currentCache.setStatus(uri, Status.READY);
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Queues a download without replacing, without autoplay and without a PendingIntent.
   */
  public final boolean enqueueDownload(final String uri) {
    return download(uri, false, false, null);
  }

  /**
   * The builder is created once. Ongoing, alert-once and no timestamp keep repeated progress
   * updates quiet.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (null == notificationBuilder) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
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
   * Returns true when the URL is already pending (without counting it again), when a cached file
   * already exists, or when a download is started. It returns false when there is no current
   * cache, the URL is empty, or there is no connectivity.
   */
  public final boolean download(final String url, final boolean replace, final boolean autoplay, final PendingIntent autoplayIntent) {
    if (isPending(url)) return true;
    // start the foreground notification before the download
    Notification notification = getNotificationBuilder().setContentText("").build();
    activeDownloads++;
    startForeground(R.id.audio_download_notification, notification);
    // actual download operation
    if (currentCache != null && url != null && url.length() > 0) {
      // Without replace, an existing cached file is reported with ALREADY_IN_CACHE instead of
      // being downloaded again.
      if (!replace && currentCache.isCached(url)) {
        final String path = currentCache.getFilePath(url);
        if ((new File(path)).exists()) {
          currentCache.setStatus(url, Status.READY);
          final Intent intent = new Intent();
          intent.setAction("com.evtatra.antimosquitosound.AudioCache.broadcast.ALREADY_IN_CACHE");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra("com.evtatra.antimosquitosound.extra.FROM_URI", url);
          intent.putExtra("com.evtatra.antimosquitosound.extra.TO_PATH", path);
          localBroadcaster.sendBroadcast(intent);
          decrementDownloads();
          return true;
        }
      }
      if (ConnectivityChecker.isConnected()) {
        currentCache.setStatus(url, Status.QUEUED);
        // The cache directory is created before the target path is generated and stored on the
        // item.
        File dir = new File(currentCache.getDirectory());
        dir.mkdirs();
        final String path = currentCache.generatePath(url);
        currentCache.setFilePath(url, path);
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.evtatra.antimosquitosound.extra.FROM_URI", url);
        downloadIntent.putExtra("com.evtatra.antimosquitosound.extra.TO_PATH", currentCache.getFilePath(url));
        downloadIntent.putExtra("com.evtatra.antimosquitosound.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.evtatra.antimosquitosound.extra.AUTOPLAY", autoplay);
        // Tags the download with the cache that was current when it started. The receiver compares
        // this tag with currentFilename to decide whether the event is for the active cache.
        downloadIntent.putExtra("com.evtatra.antimosquitosound.extra.AUDIO_CACHE_FILENAME", currentFilename);
        downloadIntent.putExtra("com.evtatra.antimosquitosound.extra.TIMESTAMP", System.currentTimeMillis());
        if (null != autoplayIntent)
          downloadIntent.putExtra("com.evtatra.antimosquitosound.extra.AUTOPLAY_INTENT", autoplayIntent);
        downloadIntent.putExtra("com.evtatra.antimosquitosound.extra.OVERWRITE", false);
        // The downloader is told to reject HTML responses and to accept only audio types.
        ArrayList<String> invalidTypes = new ArrayList<>();
        invalidTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.evtatra.antimosquitosound.extra.UNACCEPTABLE_MIME_TYPES", invalidTypes);
        startService(downloadIntent);
        // The URL is marked pending only after the downloader has been started.
        addPendingDownload(url);
        return true;
      }
    }
    // No download started, so the slot counted above is released.
    decrementDownloads();
    return false;
  }


  private void addPendingDownload(final String key) {
    // The set exists only while it has entries; removePendingDownload drops it when it becomes
    // empty, and isPending treats null as empty.
    if (null == pendingDownloads) pendingDownloads = new ArraySet<>();
    pendingDownloads.add(key);
  }

  private void removePendingDownload(final String key) {
    if (pendingDownloads != null) {
      pendingDownloads.remove(key);
      if (pendingDownloads.isEmpty()) pendingDownloads = null;
    }
  }

  /**
   * One download less; when none remain, save any changes and leave the foreground.
   */
  private void decrementDownloads() {
    // Clamping to zero means extra decrements can never make the next download start below zero.
    activeDownloads--;
    if (activeDownloads <= 0) {
      activeDownloads = 0;
      saveIfChanged();
      stopForeground(true);
    }
  }

  /**
   * Returns false for a null key or when no download is pending.
   */
  final boolean isPending(final String key) {
    return pendingDownloads != null && key != null && pendingDownloads.contains(key);
  }

  public final void setStatus(final String key, final Status status) {
    if (null != currentCache) currentCache.setStatus(key, status);
  }

  public final void setProgress(final String url, final int value) {
    if (null != currentCache) currentCache.setProgress(url, value);
  }

  public final void setAvailable(final String key, boolean available) {
    if (null != currentCache) currentCache.setAvailable(key, available);
  }


  /**
   * Handles results from the updater, which records downloads belonging to caches other than the
   * current one.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("com.evtatra.antimosquitosound.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        final String url = intent.getStringExtra("com.evtatra.antimosquitosound.extra.KEY");
        if (url != null && url.length() > 0) {
          final String localPath = intent.getStringExtra("com.evtatra.antimosquitosound.extra.PATH");
          if (intent.getBooleanExtra("com.evtatra.antimosquitosound.extra.AUTOPLAY", false)) {
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.evtatra.antimosquitosound.extra.AUTOPLAY_INTENT");
            if (null != autoplayIntent) try {
              autoplayIntent.send();
            } catch (PendingIntent.CanceledException ignored) {
            }
          }
          // If the downloader receiver already removed this URL (because the current map also held
          // it), the counter is not touched here and only the DOWNLOADED broadcast goes out.
          if (isPending(url)) {
            boolean changeNotification = false;
            // After isPending returned true the set is non-null, so the counter always drops in
            // this branch.
            if (pendingDownloads != null) {
              pendingDownloads.remove(url);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
              changeNotification = true;
            }
            broadcastDownloaded(url, localPath);
            if (changeNotification) {
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          } else {
            broadcastDownloaded(url, localPath);
          }
        }
      } else if ("com.evtatra.antimosquitosound.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        final String url = intent.getStringExtra("com.evtatra.antimosquitosound.extra.KEY");
        if (url != null && url.length() > 0) {
          // Cancellation and errors from the updater only release the pending slot and the
          // counter; nothing is broadcast.
          if (isPending(url)) {
            boolean changeNotification = false;
            if (pendingDownloads != null) {
              pendingDownloads.remove(url);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
              changeNotification = true;
            }
            if (changeNotification) {
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      } else if ("com.evtatra.antimosquitosound.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        final String url = intent.getStringExtra("com.evtatra.antimosquitosound.extra.KEY");
        if (url != null && url.length() > 0) {
          if (isPending(url)) {
            boolean changeNotification = false;
            if (pendingDownloads != null) {
              pendingDownloads.remove(url);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
              changeNotification = true;
            }
            if (changeNotification) {
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Both times start at zero, so a cache counts as unsaved only after a status change or a load
   * has stamped lastChangeTime.
   */
  private boolean hasUnsavedChanges() {
    return lastChangeTime > lastSaveTime;
  }

}
