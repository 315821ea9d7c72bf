/*
 * Process-wide cache of at most 20 Lottie compositions keyed by string, evicting the least
 * recently used; a null key reads as a miss and is never stored.
 */
package app.resource;

import androidx.collection.LruCache;

import com.airbnb.lottie.LottieComposition;

public class ResourceCache {

    private static final ResourceCache instance = new ResourceCache();

    private final LruCache<String, LottieComposition> cache = new LruCache<>(20);

    ResourceCache() {

    }

    public static ResourceCache getInstance() {
        return instance;
    }

    public LottieComposition getResource(String key) {
        return key == null ? null : cache.get(key);
    }

    public void putResource(String key, LottieComposition resource) {
        if (key == null) {
            return;
        }
        cache.put(key, resource);
    }
}
