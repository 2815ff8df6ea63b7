/*
 * Downloads a url into a file on the shared task runner and reports to a callback on the main
 * thread. onStart is posted before the task is queued, so it runs before any other callback. After
 * that, progress calls end in onComplete or onError; a status other than 200 gives onError with no
 * progress.
 */
package com.pelmelin.support.network.download

import android.os.Handler
import android.os.Looper
import com.pelmelin.support.executor.ExecutorProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

interface DownloadListener {
    /**
     * Called on the main thread. onError gets the HTTP status, or -1 when the connection or the
     * file fails; percent runs from 0 to 1 (0 while the length is unknown).
     */
    interface Callback {
        fun onStart()
        fun onProgress(progress: Int, max: Int, percent: Double)
        fun onError(error: Int)
        fun onComplete(file: File?)
    }
}

/**
 * Downloads a url into a file on the shared task runner.
 */
object Downloader {
    /**
     * Every callback is posted through this handler, so the listener runs on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    @JvmStatic
    fun download(url: String, path: String, callback: DownloadListener.Callback) {
        main.post { callback.onStart() }
        ExecutorProvider.getRunner().execute(Runnable {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                val code = connection.responseCode
                // Any status other than 200, even another 2xx, stops here with that status.
                if (code != HttpURLConnection.HTTP_OK) {
                    connection.disconnect()
                    main.post { callback.onError(code) }
                    return@Runnable
                }
                // -1 when the server sends no length; percent then stays 0.
                val max = connection.contentLength
                val file = File(path)
                file.parentFile?.mkdirs()
                connection.inputStream.use { input ->
                    FileOutputStream(file).use { output ->
                        val buffer = ByteArray(16384)
                        var done = 0
                        var shown = -1
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            done += n
                            val percent = if (max > 0) done.toDouble() / max else 0.0
                            // Posts only when the whole percent changes. With max 200000, a first
                            // read of 16384 bytes gives 8 and posts, and a second read gives 16
                            // and posts again. Without a length, only the first read posts.
                            if ((percent * 100).toInt() != shown) {
                                shown = (percent * 100).toInt()
                                // Copied to a val so the posted lambda shows this count, not
                                // whatever done holds when the main thread runs it.
                                val progress = done
                                main.post { callback.onProgress(progress, max, percent) }
                            }
                        }
                    }
                }
                main.post { callback.onComplete(file) }
            } catch (e: IOException) {
                // Connection, stream and file errors all end here with -1.
                main.post { callback.onError(-1) }
            }
        })
    }
}
