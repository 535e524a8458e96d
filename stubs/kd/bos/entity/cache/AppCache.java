// Stand-in for the host platform's kd.bos.entity.cache.AppCache: the shared application cache, kept in memory per region.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache {

    private static final Map<String, Map<String, Object>> REGIONS = new ConcurrentHashMap<>();

    public static IAppCache get(String region) {
        final Map<String, Object> values = REGIONS.computeIfAbsent(region, key -> new ConcurrentHashMap<>());
        return new IAppCache() {
            public <T> T get(String key, Class<T> type) {
                return type.cast(values.get(key));
            }

            public void put(String key, Object value) {
                values.put(key, value);
            }

            public void remove(String key) {
                values.remove(key);
            }
        };
    }
}
