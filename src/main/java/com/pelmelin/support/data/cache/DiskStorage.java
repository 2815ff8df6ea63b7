/*
 * Keeps string values on disk, one UTF-8 file per key in rootPath + "/odc", named by the key with
 * a leading dot. loadAll runs on the calling thread and reads every file in that directory back
 * into the map given to the constructor, which the caller owns and shares. save and delete touch
 * only the disk and run on the given TaskRunner, so they finish after the call returns and their
 * errors are only printed.
 */
package com.pelmelin.support.data.cache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import com.pelmelin.support.executor.TaskRunner;

public class DiskStorage {
    private Map<String, String> cache;
    private TaskRunner executor;
    private String rootPath;

    public DiskStorage(Map<String, String> store, TaskRunner executor, String rootPath) {
        this.cache = store;
        this.executor = executor;
        this.rootPath = rootPath;

        File file = new File(this.getDirectory());
        // Creates the directory and its parents when missing, so later writes have a target.
        if (!file.exists() || !file.isDirectory()) file.mkdirs();
    }

    private String fileNameFor(String key) {
        // E.g. key "token" is stored as ".token"; loadAll drops the first character to get the key
        // back.
        return "." + key;
    }

    private String getDirectory() {
        return rootPath + "/odc";
    }

    public void loadAll() {
        File storage = new File(this.getDirectory());
        for (File file : storage.listFiles()) {
            String key = file.getName().substring(1);
            byte[] content = null;
            String value = null;
            try {
                BufferedInputStream buffer = new BufferedInputStream(
                        new FileInputStream(this.getDirectory() + "/" + this.fileNameFor(key))
                );
                // The buffer is sized from the file length and decoded as UTF-8, matching save.
                content = new byte[(int) file.length()];
                buffer.read(content);
                buffer.close();
                value = new String(content, "UTF-8");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // When reading fails, the key is still put, with a null value.
            this.cache.put(key, value);
        }
    }

    public void save(final String key, final String value) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
            try {
                BufferedOutputStream buffer = new BufferedOutputStream(
                        new FileOutputStream(DiskStorage.this.getDirectory() + "/" + DiskStorage.this.fileNameFor(key)));
                // Each save rewrites the key's file whole, replacing any earlier content.
                byte[] bytes = value.getBytes("UTF-8");
                buffer.write(bytes);
                buffer.flush();
                buffer.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            }
        });
    }

    public void delete(final String key) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
            File file = new File(DiskStorage.this.getDirectory() + "/" + DiskStorage.this.fileNameFor(key));
            // A missing file is left alone.
            if (file.exists()) file.delete();
            }
        });
    }
}
