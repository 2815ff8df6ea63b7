// Stand-in for anko-sdk25-coroutines' View.onClick / View.onLongClick. The handler runs on the
// click, on the main thread (where the view's listeners are called); the app's handlers never
// suspend, so they are plain lambdas here.
package org.jetbrains.anko.sdk25.coroutines

import android.view.View

fun View.onClick(handler: (v: View?) -> Unit) = setOnClickListener { handler(it) }

fun View.onLongClick(returnValue: Boolean = false, handler: (v: View?) -> Unit) =
        setOnLongClickListener { handler(it); returnValue }
