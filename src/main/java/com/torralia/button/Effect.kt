/*
 * Maps effect IDs 1 to 8 to display labels, video asset file names and play durations, and steps
 * through that range in a cycle. Callers clamp stray IDs with sanitize, then use next or
 * firstEnabledFrom to find the following ID that is in an enabled set.
 */
package com.torralia.button

object Effect {
    const val MARQUEE = 1
    const val IMAGE_LOOP = 2
    const val IMAGE_HOLD = 3
    const val IMAGE_LOOP2 = 4
    const val VIDEO_1 = 5
    const val VIDEO_2 = 6
    const val VIDEO_3 = 7
    const val VIDEO_4 = 8

    const val MIN = 1
    const val MAX = 8

    const val VIDEO_SAFETY_MS = 30000L

    val ALL: List<Int> = (MIN..MAX).toList()

    private val LABELS: Map<Int, String> = mapOf(
        MARQUEE to "文字で降参",
        IMAGE_LOOP to "トキで降参",
        IMAGE_HOLD to "マリオで降参",
        IMAGE_LOOP2 to "くれぶーで降参",
        VIDEO_1 to "チップで降参",
        VIDEO_2 to "ファックで降参",
        VIDEO_3 to "ゴウキで降参",
        VIDEO_4 to "はやくで降参",
    )

    private val VIDEO_ASSETS: Map<Int, String> = mapOf(
        VIDEO_1 to "chipp.mp4",
        VIDEO_2 to "fac.mp4",
        VIDEO_3 to "gouki.mp4",
        VIDEO_4 to "hayaku.mp4",
    )

    fun label(id: Int): String = LABELS[id] ?: "降参"

    fun isVideo(id: Int): Boolean = VIDEO_ASSETS.containsKey(id)

    fun videoAsset(id: Int): String? = VIDEO_ASSETS[id]

    /** 範囲外のIDは MIN に丸める */
    fun sanitize(id: Int): Int = if (id in MIN..MAX) id else MIN

    /** 次のID（MAX の次は MIN に戻る） */
    fun next(id: Int): Int = if (id >= MAX) MIN else id + 1

    /** from から循環して最初に有効なIDを返す。どれも有効でなければ from */
    fun firstEnabledFrom(from: Int, enabled: Set<Int>): Int {
        val span = MAX - MIN + 1
        for (offset in 0 until span) {
            // This shifts to zero-based, wraps modulo the span of 8, then shifts back. For
            // example, from 7 with offset 3 gives (6+3)%8+1 = 2.
            val id = (from - MIN + offset) % span + MIN
            if (enabled.contains(id)) return id
        }
        return from
    }

    fun firstEnabledAfter(from: Int, enabled: Set<Int>): Int =
        firstEnabledFrom(next(from), enabled)

    /**
     * IMAGE_HOLD runs 4061 ms and video effects use the safety cap. Every other ID, including
     * out-of-range ones, gets 6288 ms.
     */
    fun durationMs(id: Int): Long = when {
        id == IMAGE_HOLD -> 4061L
        isVideo(id) -> VIDEO_SAFETY_MS
        else -> 6288L
    }
}
