// Stand-in for the host platform: hands out the temp file cache.
package kd.bos.cache;

/**
 * 缓存工厂
 */
public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return new TempFileCache();
    }
}
