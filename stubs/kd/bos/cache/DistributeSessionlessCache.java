package kd.bos.cache;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host platform's distributed cache, held in memory: typed entries, plain keys
 * that expire, and sets.
 */
public class DistributeSessionlessCache {

    private final Map<String, Map<String, Object>> types = new ConcurrentHashMap<>();

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    private final Map<String, Long> deadlines = new ConcurrentHashMap<>();

    private final Map<String, Set<String>> sets = new ConcurrentHashMap<>();

    public Object get(String type, String key) {
        return types.getOrDefault(type, Map.of()).get(key);
    }

    public void put(String type, String key, Object value) {
        types.computeIfAbsent(type, t -> new ConcurrentHashMap<>()).put(key, value);
    }

    public void remove(String type, String... keys) {
        types.getOrDefault(type, new HashMap<>()).keySet().removeAll(Arrays.asList(keys));
    }

    public void removeType(String type) {
        types.remove(type);
    }

    public Object get(String key) {
        if (deadlines.getOrDefault(key, Long.MAX_VALUE) <= System.currentTimeMillis()) {
            values.remove(key);
            deadlines.remove(key);
        }
        return values.get(key);
    }

    public void put(String key, Object value, int timeoutSeconds) {
        values.put(key, value);
        deadlines.put(key, System.currentTimeMillis() + timeoutSeconds * 1000L);
    }

    public void addToSet(String key, String... members) {
        sets.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet()).addAll(Arrays.asList(members));
    }

    public String[] getSetValues(String key) {
        return sets.getOrDefault(key, Set.of()).toArray(new String[0]);
    }

    public void removeSetValues(String key, String... members) {
        sets.getOrDefault(key, new HashSet<>()).removeAll(Arrays.asList(members));
    }
}
