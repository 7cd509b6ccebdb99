/*
 * Gives the user feedback through one-shot vibration patterns and a non-looping sound effect. Only
 * one MediaPlayer is kept in the player field: each playEffectSound releases the previous one
 * first, and a player frees itself when playback completes. Call release when the owner is
 * finished so a sound still playing gives up its player.
 */
package com.torralia.button

import android.content.Context
import android.media.MediaPlayer
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

class Feedback(context: Context) {

    private val appContext = context.applicationContext

    private val vibrator: Vibrator =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (appContext.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)
                    as VibratorManager).defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            appContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }

    /** 短い単発のバイブ */
    fun vibrateShort() = vibrate(longArrayOf(0, 90))

    /** 長めの3回パルスのバイブ */
    fun vibrateLong() = vibrate(longArrayOf(0, 400, 150, 400, 150, 400))

    private var player: MediaPlayer? = null

    /** エフェクトに応じた効果音を再生（ループなし） */
    fun playEffectSound(effectId: Int) {
        // IMAGE_HOLD gets the alternate sound.
        val resId = if (effectId == Effect.IMAGE_HOLD) R.raw.surrender_alt else R.raw.surrender
        // Frees any sound still playing before a new one is created.
        releasePlayer()
        // If creation or start throws, player is left null instead of the exception propagating.
        player = runCatching {
            MediaPlayer.create(appContext, resId)?.apply {
                setOnCompletionListener {
                    it.release()
                    // This identity check stops an older player that finishes late from clearing
                    // the field after a newer one has replaced it.
                    if (player === it) player = null
                }
                start()
            }
        }.getOrNull()
    }

    fun stopSound() = releasePlayer()

    fun release() = releasePlayer()

    private fun releasePlayer() {
        player?.let {
            runCatching { it.release() }
        }
        player = null
    }

    private fun vibrate(pattern: LongArray) {
        val effect = VibrationEffect.createWaveform(pattern, -1)
        vibrator.vibrate(effect)
    }
}
