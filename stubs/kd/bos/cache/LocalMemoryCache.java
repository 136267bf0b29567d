package kd.bos.cache;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

/**
 * Stand-in for the host platform's local memory cache, handed on to Caffeine.
 */
public class LocalMemoryCache {

    private final Cache<String, Object> cache;

    LocalMemoryCache(CacheConfigInfo config) {
        cache = Caffeine.newBuilder().expireAfterWrite(config.timeout, TimeUnit.SECONDS)
                .maximumSize(config.maxMemSize).build();
    }

    public Object get(String key) {
        return cache.getIfPresent(key);
    }

    public void put(String key, Object value) {
        cache.put(key, value);
    }

    public void remove(String... keys) {
        cache.invalidateAll(Arrays.asList(keys));
    }

    public void clear() {
        cache.invalidateAll();
    }
}
