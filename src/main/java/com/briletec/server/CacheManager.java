package com.briletec.server;

import android.content.Context;

import com.briletec.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Answers stored by key, one file each in the app's cache folder; the file's time is the time it
 * was stored. A null key is never stored.
 */
public class CacheManager {
	private static CacheManager instance = null;

	private final File dir;

	private CacheManager(File dir) {
		this.dir = dir;
	}

	public static void init(Context context) {
		File dir = new File(context.getCacheDir(), "answers");
		dir.mkdirs();
		instance = new CacheManager(dir);
	}

	public static CacheManager getInstance() {
		return instance;
	}

	public synchronized boolean containsKey(String key) {
		return key != null && new File(dir, key).exists();
	}

	/**
	 * The entry stored less than period ms ago, or null. An older entry is removed.
	 */
	public synchronized byte[] get(String key, long period) {
		if (key == null || period <= 0) return null;
		File file = new File(dir, key);
		if (!file.exists()) return null;
		if (System.currentTimeMillis() - file.lastModified() >= period) {
			file.delete();
			return null;
		}
		try {
			return Utils.readAll(new FileInputStream(file));
		} catch (IOException e) {
			return null;
		}
	}

	public synchronized void put(String key, byte[] data) {
		if (key == null) return;
		try {
			Utils.writeFile(new File(dir, key), data);
		} catch (IOException e) {
			// Not stored; the next call goes to the network again.
		}
	}
}
