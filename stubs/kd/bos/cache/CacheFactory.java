// Stand-in of the host platform's cache factory (kd.bos.cache): every caller, region and policy
// gets the same in-memory store, so all parts of the process see one distributed cache.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();
    private static final MemoryCache STORE = new MemoryCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache() {
        return STORE;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return STORE;
    }

    private static final class MemoryCache implements DistributeSessionlessCache {
        private final Map<String, Object> values = new ConcurrentHashMap<>();
        private final Map<String, Long> expiries = new ConcurrentHashMap<>();

        @Override
        public void put(String key, String value) {
            expiries.remove(key);
            values.put(key, value);
        }

        @Override
        public void put(String key, String value, int timeoutSeconds) {
            values.put(key, value);
            expiries.put(key, System.currentTimeMillis() + timeoutSeconds * 1000L);
        }

        @Override
        @SuppressWarnings("unchecked")
        public synchronized void put(String key, Map<String, String> fields) {
            Object old = live(key);
            Map<String, String> hash = old instanceof Map ? (Map<String, String>) old : new ConcurrentHashMap<>();
            hash.putAll(fields);
            values.put(key, hash);
        }

        @Override
        public String get(String key) {
            Object value = live(key);
            return value instanceof String ? (String) value : null;
        }

        @Override
        @SuppressWarnings("unchecked")
        public Map<String, String> getAll(String key) {
            Object value = live(key);
            return value instanceof Map ? new HashMap<>((Map<String, String>) value) : new HashMap<>();
        }

        @Override
        public void remove(String key) {
            values.remove(key);
            expiries.remove(key);
        }

        @Override
        public synchronized Long decr(String key) {
            String old = get(key);
            long next = (old == null ? 0L : Long.parseLong(old.trim())) - 1;
            values.put(key, String.valueOf(next));
            return next;
        }

        private Object live(String key) {
            Long expiry = expiries.get(key);
            if (expiry != null && expiry < System.currentTimeMillis()) {
                remove(key);
                return null;
            }
            return values.get(key);
        }
    }
}
