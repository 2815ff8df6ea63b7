/*
 * Marker interface with no methods; MemoryDiskCache implements it for String values.
 */
package com.pelmelin.support.data.cache;

public interface Cache<T> {

}
