/*
 * Stores the player's name in its own preferences file, and treats a missing or blank stored name
 * as absent.
 */
package com.torralia.button

import android.content.Context
import android.content.SharedPreferences

class PlayerNameStore(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 保存済みの名前。未設定または空白のみなら null */
    fun getName(): String? =
        prefs.getString(KEY_NAME, null)?.takeIf { it.isNotBlank() }

    /** 前後空白除去と長さ制限をした名前を保存 */
    fun setName(name: String) {
        // sanitize trims the name, then keeps the first 20 characters, so "  abc  " is saved as
        // "abc". An all-blank name is saved as empty, and getName then reads it back as null.
        prefs.edit()
            .putString(KEY_NAME, sanitize(name))
            .apply()
    }

    companion object {
        private const val PREFS = "player"
        private const val KEY_NAME = "name"

        /** 名前の最大文字数 */
        const val MAX_NAME_LENGTH = 20

        /** 前後空白除去 + 長さ制限 */
        fun sanitize(raw: String): String = raw.trim().take(MAX_NAME_LENGTH)

        /** 空文字・空白のみを無効とする */
        fun isValid(raw: String): Boolean = sanitize(raw).isNotEmpty()
    }
}
