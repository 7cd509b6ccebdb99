/*
 * Persists the set of enabled effect IDs as strings in private preferences, and treats an unsaved
 * set as all effects enabled.
 */
package com.torralia.button

import android.content.Context
import android.content.SharedPreferences

class EffectSelectionStore(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 有効なエフェクトID集合（未設定なら全エフェクト有効） */
    fun get(): Set<Int> {
        val raw = prefs.getStringSet(KEY_ENABLED, null)
            ?: return Effect.ALL.toSet()
        // Entries that are not integers or lie outside 1 to 8 are dropped, so a saved set can come
        // back empty.
        return raw.mapNotNull { it.toIntOrNull() }
            .filter { it in Effect.MIN..Effect.MAX }
            .toSet()
    }

    fun set(enabled: Set<Int>) {
        prefs.edit()
            .putStringSet(KEY_ENABLED, enabled.map { it.toString() }.toSet())
            .apply()
    }

    private companion object {
        const val PREFS = "settings"
        const val KEY_ENABLED = "enabled_effects"
    }
}
