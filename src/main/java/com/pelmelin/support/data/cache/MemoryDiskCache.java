/*
 * String cache served from a HashMap and mirrored on disk through DiskStorage under
 * "/data/data/<package>". Construction loads every stored entry synchronously, so later reads come
 * only from memory. Writes change memory at once and queue the disk change on the TaskRunner; a
 * failed disk write is printed and not reported. The Serializer overloads store whatever
 * onSerialization returns.
 */
package com.pelmelin.support.data.cache;

import android.content.Context;

import com.pelmelin.support.executor.ExecutorProvider;
import com.pelmelin.support.executor.TaskRunner;

import java.util.HashMap;
import java.util.Map;

public class MemoryDiskCache implements Cache<String> {
    private Map<String, String> memory;
    private TaskRunner executor;
    private DiskStorage storage;

    public MemoryDiskCache(Context context) {
        this.memory = new HashMap<>();
        this.executor = ExecutorProvider.getRunner();
        // Passing memory lets loadAll fill this very map.
        this.storage = new DiskStorage(this.memory, this.executor, "/data/data/" + context.getPackageName());
        this.storage.loadAll();
    }

    public String get(String identifier) {
        return this.memory.get(identifier);
    }

    public String getString(String identifier) {
        return get(identifier);
    }

    public String read(String identifier) {
        return get(identifier);
    }

    public boolean put(String identifier, String item) {
        this.storage.save(identifier, item);
        if (this.memory.containsKey(identifier)) this.memory.remove(identifier);
        this.memory.put(identifier, item);
        // Always true, whatever the queued disk write does.
        return true;
    }

    public boolean put(String identifier, Serializer serializer) {
        return this.put(identifier, serializer.onSerialization());
    }

    public boolean save(String identifier, Serializer serializer) {
        return put(identifier, serializer);
    }

    public String replace(String identifier, String item) {
        String previous = null;
        if (this.memory.containsKey(identifier))
            previous = memory.remove(identifier);
        this.storage.save(identifier, item);
        this.memory.put(identifier, item);
        // The value held before, or null if the key was absent.
        return previous;
    }

    public String replace(String identifier, Serializer serializer) {
        return this.replace(identifier, serializer.onSerialization());
    }

    public String remove(String identifier) {
        this.storage.delete(identifier);
        // Returns the removed value or null; the file deletion is queued.
        return this.memory.remove(identifier);
    }
}
