package com.pelmelin.support.http.cookie;

/**
 * Cookie Store Interface
 */
public interface CookieStore {
}
