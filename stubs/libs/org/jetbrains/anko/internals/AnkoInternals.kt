// Stand-in for anko's org.jetbrains.anko.internals.AnkoInternals: hands each call on to the
// project's own intent builder, org.jetbrains.anko.a.a_2 (the same internals under its old name).
package org.jetbrains.anko.internals

import android.app.Activity
import android.content.Context
import android.content.Intent
import org.jetbrains.anko.a.a_2

object AnkoInternals {
    @JvmStatic
    fun <T> createIntent(ctx: Context, clazz: Class<out T>, params: Array<out Pair<String, Any?>>): Intent =
            a_2.a(ctx, clazz, params)

    @JvmStatic
    fun internalStartActivity(ctx: Context, activity: Class<out Activity>, params: Array<out Pair<String, Any?>>) =
            a_2.b(ctx, activity, params)

    @JvmStatic
    fun internalStartActivityForResult(act: Activity, activity: Class<out Activity>, requestCode: Int,
                                       params: Array<out Pair<String, Any?>>) =
            a_2.a(act, activity, requestCode, params)
}
