/*
 * Resolves names under one "operations" folder at the external storage root. Every resolver goes
 * through getExternalFile, which creates the missing parent folders before returning the file.
 */
package com.wellano.operations.storage;

import android.os.Environment;

import java.io.File;

/**
 * Where the app keeps its files on external storage: one folder with data/, img/ and download/.
 */
public class StoragePaths {

    private static File getRoot() {
        return new File(Environment.getExternalStorageDirectory(), "operations");
    }

    public static String getAbsolutePath(String name) {
        return getExternalFile(name).getAbsolutePath();
    }

    public static File getExternalFile(String path) {
        File file = new File(getRoot(), path);
        // The result of mkdirs is not checked.
        file.getParentFile().mkdirs();
        return file;
    }

    public static String getSubFilePath(String dirName, String fileName) {
        return getExternalFile(dirName + File.separator + fileName).getAbsolutePath();
    }

    /**
     * For example, "a.apk" gives <storage>/operations/download/a.apk, and download/ is created.
     */
    public static String getDownloadPath(String fileName) {
        return getSubFilePath("download", fileName);
    }
}
