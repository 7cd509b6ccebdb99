/*
 * Persists whether the screen is landscape as a boolean, and defaults to portrait when nothing is
 * stored.
 */
package com.torralia.button

import android.content.Context
import android.content.SharedPreferences

class OrientationStore(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** true = 横（ランドスケープ）、false = 縦（ポートレート） */
    fun isLandscape(): Boolean = prefs.getBoolean(KEY_LANDSCAPE, false)

    fun setLandscape(value: Boolean) =
        prefs.edit().putBoolean(KEY_LANDSCAPE, value).apply()

    private companion object {
        // This is the same file name as the effect selection store, so their keys must stay
        // distinct.
        const val PREFS = "settings"
        const val KEY_LANDSCAPE = "landscape"
    }
}
