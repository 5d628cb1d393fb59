package common.utils.cache;

/**
 * A local cache's bounds: how many entries it may hold and how many seconds each one lives.
 * MongoCounter only constructs it; nothing is stored in it yet.
 */
public class SLocalCache<K, V> {
    private final int maxSize;
    private final long expireSeconds;

    public SLocalCache(int _maxSize, long _expireSeconds) {
        this.maxSize = _maxSize;
        this.expireSeconds = _expireSeconds;
    }
}
