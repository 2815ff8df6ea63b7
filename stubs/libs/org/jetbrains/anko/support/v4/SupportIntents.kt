// Stand-in for anko-support-v4's Fragment.intentFor: the intent is built for the fragment's
// activity, through AnkoInternals.
package org.jetbrains.anko.support.v4

import android.content.Intent
import android.support.v4.app.Fragment
import org.jetbrains.anko.internals.AnkoInternals

inline fun <reified T : Any> Fragment.intentFor(vararg params: Pair<String, Any?>): Intent =
        AnkoInternals.createIntent(requireActivity(), T::class.java, params)
