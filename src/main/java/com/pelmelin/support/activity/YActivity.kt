/*
 * Base activity that bundles Glide image loading, status bar colouring, background task execution
 * and permission result dispatch for its subclasses. The permission helper is built with this
 * activity as both its Activity and its PermissionCallback, so requests it makes come back through
 * onRequestPermissionsResult here. That method reduces all grant results to one boolean and calls
 * onPermissionResult and then onPermissionDone, both empty here so that subclasses can override
 * them.
 */
package com.pelmelin.support.activity

import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.githang.statusbar.StatusBarCompat
import com.pelmelin.support.callback.ImageLoader
import com.pelmelin.support.callback.PermissionCallback
import com.pelmelin.support.callback.PermissionResultListener
import com.pelmelin.support.executor.ExecutorProvider
import com.pelmelin.support.executor.TaskRunner
import com.pelmelin.support.permission.PermissionHelper
import com.pelmelin.support.permission.PermissionManager
import com.pelmelin.support.registry.Registry
import com.pelmelin.support.registry.RegistryHolder
import okhttp3.OkHttpClient

open class YActivity : AppCompatActivity(), ImageLoader, PermissionResultListener, PermissionCallback {

    private val httpClient: OkHttpClient = OkHttpClient()

    /**
     * Requests go through ActivityCompat with the helper's own code as the request code, so a
     * camera request arrives back here with requestCode 1.
     */
    val permissionHelper: PermissionHelper = PermissionHelper(this, this)
    val taskExecutor: TaskRunner = ExecutorProvider.getRunner()
    private val permissionManager: PermissionManager = PermissionManager(this, this)
    private val registry: Registry = RegistryHolder.getInstance()

    /**
     * Skips both Glide's disk cache and memory cache, so every call decodes the Uri again; use
     * this when the content behind the same Uri can change.
     */
    open fun loadUri(uri: Uri, view: ImageView) {
        val options = RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
        Glide.with(this).load(uri).apply(options).into(view)
    }
    /**
     * Keeps the disk cache (ALL) but skips the memory cache; apart from that caching choice it
     * loads exactly as loadUri does.
     */
    open fun loadUriCropped(uri: Uri, view: ImageView) {
        val options = RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                .skipMemoryCache(true)
        Glide.with(this).load(uri).apply(options).into(view)
    }
    /**
     * Same no-cache policy as loadUri, applied to a URL string instead of a Uri.
     */
    open fun loadUrl(url: String, view: ImageView) {
        val options = RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
        Glide.with(this)
                .load(url)
                .apply(options)
                .into(view)
    }
    /**
     * ImageLoader implementation: the disk cache is kept and the memory cache is skipped, so a
     * repeated URL can be served from disk.
     */
    override fun loadImage(url: String, view: ImageView) {
        val options = RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                .skipMemoryCache(true)
        Glide.with(this)
                .load(url)
                .apply(options)
                .into(view)
    }
    /**
     * Differs from setStatusBarLight only in the boolean flag passed to StatusBarCompat.
     */
    open fun setStatusBarDark(color: Int) {
        StatusBarCompat.setStatusBarColor(this.window, color, true)
    }
    open fun setStatusBarLight(color: Int) {
        StatusBarCompat.setStatusBarColor(this.window, color, false)
    }
    /**
     * The runnable runs on the executor's threads, not the UI thread, so it must not touch views
     * directly.
     */
    open fun runInBackground(runnable: Runnable) {
        taskExecutor.execute(runnable)
    }
    /**
     * Reports granted only if the results array is non-empty and every entry is
     * PERMISSION_GRANTED. For example, [GRANTED, DENIED] breaks at the second entry and reports
     * false, and an empty array also reports false. onPermissionResult is always called before
     * onPermissionDone, with the same code and flag.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        var permitted = true
        if (grantResults.isNotEmpty()) {
            for (grant in grantResults) {
                if (grant!=PackageManager.PERMISSION_GRANTED) {
                    permitted = false
                    break
                }
            }
            if (permitted) {
                onPermissionResult(requestCode,true)
                onPermissionDone(requestCode, true)
                return
            }
        }
        onPermissionResult(requestCode, false)
        onPermissionDone(requestCode, false)
    }
    /**
     * Empty hooks; subclasses override one or both to react to the permission outcome.
     */
    override fun onPermissionResult(requestCode: Int, granted: Boolean) {
    }
    override fun onPermissionDone(requestCode: Int, granted: Boolean) {
    }

    /**
     * The View parameter gives it the signature that android:onClick in a layout needs; the view
     * itself is ignored.
     */
    fun onBack(view: View) {
        finish()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
    }
}
