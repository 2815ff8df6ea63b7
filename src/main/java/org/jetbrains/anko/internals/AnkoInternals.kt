/*
 * Builds explicit Intents that target a given class and copies key/value pairs into their extras
 * according to each value's runtime type. The two start methods build their Intent with
 * createIntent and then start the activity, either plainly or for a result. @JvmStatic lets Java
 * callers use these as static methods. A value whose type no branch accepts stops the build with
 * an AnkoException.
 */
package org.jetbrains.anko.internals

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable

object AnkoInternals {
    @JvmStatic
    fun <T> createIntent(
            ctx: Context,
            clazz: Class<out T>,
            params: Array<out Pair<String, Any?>>
    )
            : Intent {
        // An explicit Intent: the target component is clazz inside the package of ctx.
        val intent = Intent(ctx, clazz)
        // With no pairs the Intent carries no extras at all.
        if (params.isNotEmpty())
            fillIntentArguments(intent, params)
        return intent
    }

    @JvmStatic
    fun internalStartActivity(
            ctx: Context,
            activity: Class<out Activity>,
            params: Array<out Pair<String, Any?>>
    ) {
        ctx.startActivity(createIntent(ctx, activity, params))
    }

    @JvmStatic
    fun internalStartActivityForResult(
            act: Activity,
            activity: Class<out Activity>,
            requestCode: Int,
            params: Array<out Pair<String, Any?>>
    ) {
        // The result comes back to act's onActivityResult with this requestCode.
        act.startActivityForResult(createIntent(act, activity, params), requestCode)
    }

    @JvmStatic
    private fun fillIntentArguments(intent: Intent, params: Array<out Pair<String, Any?>>) {
        // Each Pair is split into its key and value; a repeated key overwrites the earlier extra.
        for ((k, v) in params) {
            // Branches are tested top to bottom and the first type match picks the putExtra
            // overload. A value that fits several types, such as an object that is both
            // Serializable and Parcelable, is stored under the earlier branch.
            when (v) {
                // The cast selects the Serializable overload, so the key is still present with a
                // null value.
                null -> intent.putExtra(k, null as Serializable?)
                is Int -> intent.putExtra(k, v)
                is Long -> intent.putExtra(k, v)
                is CharSequence -> intent.putExtra(k, v)
                is String -> intent.putExtra(k, v)
                is Float -> intent.putExtra(k, v)
                is Double -> intent.putExtra(k, v)
                is Char -> intent.putExtra(k, v)
                is Short -> intent.putExtra(k, v)
                is Boolean -> intent.putExtra(k, v)
                is Serializable -> intent.putExtra(k, v)
                is Bundle -> intent.putExtra(k, v)
                is Parcelable -> intent.putExtra(k, v)
                is Array<*> -> when {
                    // isArrayOf checks the array's runtime element type, so the element type
                    // decides which branch applies.
                    v.isArrayOf<CharSequence>() -> intent.putExtra(k, v as Serializable)
                    v.isArrayOf<String>() -> intent.putExtra(k, v as Serializable)
                    v.isArrayOf<Parcelable>() -> intent.putExtra(k, v as Serializable)
                    else -> throw org.jetbrains.anko.AnkoException("Intent extra $k has wrong type ${v.javaClass.name}")
                }
                is IntArray -> intent.putExtra(k, v)
                is LongArray -> intent.putExtra(k, v)
                is FloatArray -> intent.putExtra(k, v)
                is DoubleArray -> intent.putExtra(k, v)
                is CharArray -> intent.putExtra(k, v)
                is ShortArray -> intent.putExtra(k, v)
                is BooleanArray -> intent.putExtra(k, v)
                else -> throw org.jetbrains.anko.AnkoException("Intent extra $k has wrong type ${v.javaClass.name}")
            }
        }
    }

}
