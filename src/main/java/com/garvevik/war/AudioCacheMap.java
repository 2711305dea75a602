package com.garvevik.war;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file, keyed by URL, oldest first. Past its maximum size the oldest item
 * is dropped and its file deleted, which the delete listener hears of.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String uri, String filename, boolean success);
    }

    /** The map that stands for "no cache". */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    volatile StatusListener statusListener;
    volatile DeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxItems, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxItems) {
                    return false;
                }
                String path = eldest.getValue().path;
                if (path != null && path.length() > 0 && new File(path).exists()) {
                    boolean success = new File(path).delete();
                    DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onDelete(eldest.getKey(), path, success);
                    }
                }
                return true;
            }
        };
    }

    /** The item for key, made when missing. */
    private synchronized CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.createEmpty();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /** Whether key has a file in the cache: one downloaded or being downloaded. */
    public synchronized boolean isCached(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.path != null && item.path.length() > 0;
    }

    /** The item for key, or an empty one that is not kept. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.createEmpty();
    }

    public CacheItem.State getState(String key) {
        return getItem(key).state;
    }

    public synchronized void setItemSize(String key, int size) {
        if (key != null) {
            item(key).size = size;
        }
    }

    public void updateItem(String key, int size, CacheItem.State status) {
        setItemSize(key, size);
        setItemStatus(key, status);
    }

    public void setItemStatus(String key, CacheItem.State status) {
        if (key == null) {
            return;
        }
        synchronized (this) {
            item(key).state = status;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setSaved(String key, boolean saved) {
        if (key != null) {
            item(key).downloaded = saved;
        }
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path) {
        if (key != null) {
            item(key).path = path;
        }
    }

    /** The file name of key's path, or "" without one. */
    public String getFileName(String key) {
        String path = getPath(key);
        return path == null ? "" : new File(path).getName();
    }

    /** The cache's folder in the app's folder of the external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio")
                .getPath();
    }

    /** A new file path in the cache's folder for key, keeping the URL's extension. */
    public String generatePath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot).replaceAll("[^A-Za-z0-9.]", "") : "";
        return new File(getDirectory(), System.currentTimeMillis() + "_"
                + Integer.toHexString(key.hashCode()) + extension).getPath();
    }

    /** The items as JSON, oldest first: the key, path, size, downloaded flag and state of each. */
    public synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            array.put(new JSONObject()
                    .put("key", e.getKey())
                    .put("path", item.path)
                    .put("size", item.size)
                    .put("downloaded", item.downloaded)
                    .put("state", item.state.name()));
        }
        return new JSONObject().put("items", array).toString();
    }

    /** A map of the default size with the items that toJson wrote, and no listeners. */
    public static AudioCacheMap fromJson(String json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        JSONArray array = new JSONObject(json).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            CacheItem item = map.item(o.getString("key"));
            item.path = o.optString("path", "");
            item.size = o.optInt("size");
            item.downloaded = o.optBoolean("downloaded");
            item.state = CacheItem.State.valueOf(o.optString("state", "NONE"));
        }
        return map;
    }

    /** Adds the items of other that this map lacks. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : copy.entrySet()) {
                if (!items.containsKey(e.getKey())) {
                    items.put(e.getKey(), e.getValue());
                }
            }
        }
    }
}
