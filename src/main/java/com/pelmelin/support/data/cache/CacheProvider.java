/*
 * Lazily creates two separate MemoryDiskCache instances, each loading the package's directory into
 * its own memory map on first request.
 */
package com.pelmelin.support.data.cache;

import android.content.Context;

public class CacheProvider {
    private static Cache<String> stringCache;
    private static MemoryDiskCache cache;

    public static final Cache<String> getStringCache(Context context) {
        if (stringCache == null)
            stringCache = new MemoryDiskCache(context);
        return stringCache;
    }

    public static final MemoryDiskCache getCache(Context context) {
        if (cache == null)
            cache = new MemoryDiskCache(context);
        return cache;
    }
}
