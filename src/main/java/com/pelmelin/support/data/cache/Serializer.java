/*
 * Produces the string MemoryDiskCache stores when given an object instead of text.
 */
package com.pelmelin.support.data.cache;

public interface Serializer {
    String onSerialization();
}
