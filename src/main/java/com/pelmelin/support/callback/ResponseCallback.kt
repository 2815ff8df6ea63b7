/*
 * Reports an HTTP outcome; only on failure can the Response be null.
 */
package com.pelmelin.support.callback

import okhttp3.Response

interface ResponseCallback {
    fun onSuccess(code: Int, message: String, response: Response)
    fun onFailure(code: Int, message: String, response: Response?)
}
