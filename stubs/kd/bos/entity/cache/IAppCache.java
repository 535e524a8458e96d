// Stand-in for the host platform's kd.bos.entity.cache.IAppCache: one region of the shared application cache.
package kd.bos.entity.cache;

public interface IAppCache {

    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    void remove(String key);
}
