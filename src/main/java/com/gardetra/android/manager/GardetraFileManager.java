/*
 * Chooses cache directories: a rolling set of numbered subdirectories 1 to 10 and a fixed one
 * named "0" under the external cache, or the internal cache when external storage can't be
 * written. The current rolling id and the time of the last switch, in seconds, are kept in default
 * SharedPreferences. initInstance must run before the instance methods, since it loads the
 * settings and the id. getRollingCacheDir moves to the next id when the current one is a day old,
 * holds more than 200 files or can't be listed, and sends the previous id to
 * GardetraDiskCacheService for cleanup. Static helpers delete directories recursively and test for
 * plain files.
 */
package com.gardetra.android.manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.gardetra.android.application.GardetraApplication;
import com.gardetra.android.service.GardetraDiskCacheService;
import com.gardetra.android.utils.GardetraUtils;

import java.io.File;
import java.util.Random;

public class GardetraFileManager {

    public static final String CACHE_DIRECTORY_PREFIX = "";
    public static final String CACHE_DIRECTORY_FIXED = "0";
    /** The manifest's FileProvider, which serves files under the cache directories. */
    public static final String FILE_PROVIDER_AUTHORITY = "com.gardetra.Gardetra.fileprovider";

    /**
     * Ids cycle from 1 to 10, so ten directories are reused in turn; after 10 comes 1.
     */
    public static final int MAX_CACHEDIR_ROLLING_ID = 10;
    public static final int MIN_CACHEDIR_ROLLING_ID = 1;

	private static GardetraFileManager instance;
	
	private static SharedPreferences settings;

    private static final int MAX_FILES = 200;
	/**
	 * In seconds, matching the seconds-based timestamps stored under last_cache_dir_change.
	 */
	private static final long MIN_CHANGE_PERIOD = 24 * 60 * 60;  // once a day
	/**
	 * Static and shared with the preference value; loaded or created in initInstance and advanced
	 * only by setNewCacheId.
	 */
	private static int cacheDirId;

    private static final String TAG = "GardetraFileManager";
	
	private GardetraFileManager() {

	}
	
	public static void initInstance(Context context) {
        if (instance == null) {
            instance = new GardetraFileManager();

            settings = PreferenceManager.getDefaultSharedPreferences(context);

            // First run stores id 1 and the current time, so the first daily switch comes at least
            // a day later.
            if (!settings.contains("cache_dir_id")) {
                cacheDirId = MIN_CACHEDIR_ROLLING_ID;
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("cache_dir_id", cacheDirId);
                editor.putLong("last_cache_dir_change", System.currentTimeMillis() / 1000);
                editor.commit();
            } else
                cacheDirId = settings.getInt("cache_dir_id", MIN_CACHEDIR_ROLLING_ID);
        }
    }
	
	public static GardetraFileManager getInstance() {
		return instance;
	}

    public static File getExternalCacheDir(Context context){
        // Context.getExternalCacheDir returns null when external storage is unavailable, and that
        // null is passed back to the caller.
        File baseCacheDir = context.getExternalCacheDir();
        if (baseCacheDir != null && !baseCacheDir.exists())
            baseCacheDir.mkdirs();
        return baseCacheDir;
    }

    public static boolean canWriteExternalCacheDir(Context context) {
        // True only when storage is mounted, the directory exists or could be resolved, and it is
        // writable.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File dir = getExternalCacheDir(context);
            if (dir != null) {
                if (dir.canWrite())
                    return true;
            }
        }
        
        return false;
    }

    /**
     * commit writes synchronously, so the new id is saved before the service is started on the old
     * directory.
     */
    private void setNewCacheId(Context context){
        int prevCacheId = cacheDirId;

        cacheDirId += 1;
        if (cacheDirId > MAX_CACHEDIR_ROLLING_ID){
            cacheDirId = MIN_CACHEDIR_ROLLING_ID;
        }

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("cache_dir_id", cacheDirId);
        editor.putLong("last_cache_dir_change", System.currentTimeMillis() / 1000);
        editor.commit();

        // clean up previous cache directory
        Intent intent = new Intent(context, GardetraDiskCacheService.class);
        // The previous rolling directory is handed to GardetraDiskCacheService by id for cleanup;
        // extras are strings.
        intent.putExtra("rolling", "" + prevCacheId);
        intent.putExtra("fixed", "0");
        context.startService(intent);
    }

    private void clearAppCacheDir(Context context) {
        Intent intent = new Intent(context, GardetraDiskCacheService.class);
        intent.putExtra("app", "1");
        intent.putExtra("fixed", "0");
        context.startService(intent);
    }

	public File getRollingCacheDir(Context context) {
        File cache = null;

        // Without writable external storage, the internal cache is returned and a clear of the app
        // cache is requested on every such call.
        if (!canWriteExternalCacheDir(context)) {
            // clean up app cache directory
            clearAppCacheDir(context);
            cache = context.getCacheDir();
            GardetraUtils.logv(TAG, "context.getCacheDir()");
        } else {
	    	File dir;
	    	
	    	// Seconds since the last switch; a missing key counts from zero, giving a huge value
	    	// that forces a switch.
	    	long lastChange = System.currentTimeMillis() / 1000 - settings.getLong("last_cache_dir_change", 0);
	    	
	    	// Example: 90,000 seconds since the last switch exceeds 86,400, so the id advances.
	    	if (lastChange > MIN_CHANGE_PERIOD) {
	    		setNewCacheId(context);
	    		dir = new File(getExternalCacheDir(context), "" + cacheDirId);
                GardetraUtils.logv(TAG, "exp (" + lastChange + "s) rolling: " + cacheDirId);
	    	}
	    	else {
	    		dir = new File(getExternalCacheDir(context), "" + cacheDirId);
	    		// A missing directory keeps the current id and is created by the mkdir below.
	    		if (dir.exists()) {	    			
	    			File[] files = dir.listFiles (); 
			        if (files != null) {
                        // A directory with 201 or more entries triggers a switch; 200 is still
                        // accepted.
                        if (files.length > MAX_FILES) {
                            GardetraUtils.logv(TAG, "full rolling (" + files.length + "):" + cacheDirId);
                            setNewCacheId(context);

                            dir = new File(getExternalCacheDir(context), "" + cacheDirId);
                        } else {
                            GardetraUtils.logv(TAG, "not full: " + cacheDirId + " (" + files.length + ")");
                        }
                    } else {
                        // listFiles returns null when the path is not a directory or cannot be
                        // read, which also moves to a new id.
                        GardetraUtils.logv(TAG, "no cache directory");
                        setNewCacheId(context);
                        dir = new File(getExternalCacheDir(context), "" + cacheDirId);
                    }
	    		}
	    	}

            cache = dir;
        }

        // mkdir creates only the last level; the parent is either the internal cache or the base
        // that getExternalCacheDir has already created.
        if (!cache.exists())
            cache.mkdir();
		
	    return cache;
	}
	
	public File getFixedCacheDir(Context context) {

        File cache;
        if (!canWriteExternalCacheDir(context)) {
            cache = context.getCacheDir();
            GardetraUtils.logv(TAG, "context.getCacheDir()");
        } else {
            cache = new File(getExternalCacheDir(context), CACHE_DIRECTORY_FIXED);
            GardetraUtils.logv(TAG, "Fixed dir");
        }

		if (!cache.exists()) {
			cache.mkdirs();
        } else {
            // randomly scan for too many files to clean up
            if (new Random().nextInt(10) == 1) {
                File[] files = cache.listFiles();
                if ((files != null) && (files.length > MAX_FILES)) {
                    // clean up app cache directory
                    clearAppCacheDir(context);
                }
            }
        }


		return cache;
	}

    /**
     * path is matched as the exact name of a direct subdirectory of the internal cache, not as a
     * full path; each match is deleted with its contents.
     */
    public static void deleteDownloadedPdf(String path){
        File mainDir = GardetraApplication.getInstance().getCacheDir();
        File[] files = mainDir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    if (f.getName().equals(path)){
                        deleteDirectory(f);
                    }
                }
            }
        }
    }

    /**
     * Depth first: children are removed before their directory, since File.delete fails on a
     * non-empty directory; the result is whether path itself was deleted.
     */
    public static boolean deleteDirectory(File path) {
        if( path.exists() ) {
            File[] files = path.listFiles();
            for(int i=0; i<files.length; i++) {
                if(files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                }
                else {
                    files[i].delete();
                }
            }
        }
        return( path.delete() );
    }

    /**
     * True only for an existing entry that is not a directory.
     */
    public static boolean isFileExisted(String path){
        File f = new File(path);
        return (f.exists() && !f.isDirectory());
    }
	
}
