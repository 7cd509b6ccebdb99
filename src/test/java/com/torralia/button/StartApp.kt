/*
 * Grants permissions and launches MainActivity once. It prints every text shown and expects the
 * name-registration button. Without AppTest's cleanup, it then takes the activity down through
 * pause, stop and destroy itself.
 */
package com.torralia.button

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README's start command: MainActivity on a fresh install with the permissions granted. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun opensOnFreshInstall() {
        Screen.grantPermissions()
        val app = Screen.launch()
        val shown = Screen.texts()
        println("MainActivity shows: " + shown.joinToString(" | "))
        assertTrue("登録する" in shown)
        app.pause().stop().destroy()
    }
}
