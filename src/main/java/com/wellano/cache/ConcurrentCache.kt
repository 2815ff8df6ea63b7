/*
 * Wraps a private thread-safe map from string keys to arbitrary values, open to subclasses.
 */
package com.wellano.cache

import java.util.concurrent.ConcurrentHashMap

open class ConcurrentCache {

    private val cache = ConcurrentHashMap<String, Any>()

    companion object

}
