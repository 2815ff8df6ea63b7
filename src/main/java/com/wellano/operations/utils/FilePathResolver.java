package com.wellano.operations.utils;

import android.content.Context;
import android.net.Uri;

import com.pelmelin.support.permission.PathUtils;

/**
 * A file path for a picture's Uri (see PathUtils).
 */
public class FilePathResolver {

    public static String getPath(Context context, Uri uri) {
        return PathUtils.getPath(context, uri);
    }
}
