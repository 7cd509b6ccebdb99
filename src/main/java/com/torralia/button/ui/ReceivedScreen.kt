/*
 * Chooses and draws a full-screen effect for a received effect id. The id is sanitized and then
 * routed to one of three image-frame animations, a video player, or a scrolling text banner, which
 * is the fallback. The image effects share LetterboxImage, and each one advances a remembered
 * frame index from a LaunchedEffect loop. Only the video path calls onFinished: once when playback
 * ends or fails, or after a fixed delay when the asset file is missing. The other effects keep
 * running until the caller replaces this screen.
 */
package com.torralia.button.ui

import android.view.ViewGroup
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.torralia.button.Effect
import com.torralia.button.R
import kotlinx.coroutines.delay

// 動画が見つからない場合に案内を表示してから次へ進むまでの時間(ms)。
private const val MISSING_VIDEO_NOTICE_MS = 2500L

@Composable
fun ReceivedScreen(effectId: Int, onFinished: () -> Unit) {
    // Matching uses the sanitized id rather than the raw effectId. The branches are tested in
    // order, so the three image ids are handled before the video check.
    val id = Effect.sanitize(effectId)
    when {
        id == Effect.IMAGE_LOOP -> ImageLoopEffect()
        id == Effect.IMAGE_HOLD -> ImageHoldEffect()
        id == Effect.IMAGE_LOOP2 -> ImageLoop2Effect()
        // This branch is reached only when isVideo(id) is true. The returned name is used both as
        // an asset path and as the key for the player's lifetime.
        Effect.isVideo(id) -> VideoEffect(Effect.videoAsset(id)!!, onFinished)
        else -> MarqueeEffect()
    }
}

/** 既定: 文字列が横に流れる演出。背景は赤。 */
@Composable
private fun MarqueeEffect() {
    // BoxWithConstraints supplies maxWidth, which the offset lambda below reads to place the text
    // just past the right edge.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFD50000)),
        contentAlignment = Alignment.CenterStart
    ) {
        val infinite = rememberInfiniteTransition(label = "marquee")
        // progress climbs linearly from 0 to 1 over MARQUEE_DURATION_MS, then jumps back to 0, so
        // each pass starts fresh from the right.
        val progress by infinite.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = MARQUEE_DURATION_MS, easing = LinearEasing),
                repeatMode = RepeatMode.Restart
            ),
            label = "marqueeProgress"
        )
        // The x offset moves from maxWidth to minus the text's width as progress goes 0 to 1, so
        // the whole line enters at the right edge and has left past the left edge at the end.
        var textWidth by remember { mutableIntStateOf(0) }
        // Example with maxWidth 1000 px and textWidth 3000 px: progress 0 gives x = 1000, progress
        // 0.5 gives 4000 × 0.5 − 3000 = −1000, and progress 1 gives −3000, which is fully off the
        // left. wrapContentWidth(unbounded = true) lets the text be measured wider than the
        // screen, so onSizeChanged reports its full width. textWidth is 0 until that first
        // measurement.
        Text(
            text = MARQUEE_TEXT,
            color = Color.White,
            fontSize = 140.sp,
            fontWeight = FontWeight.Black,
            maxLines = 1,
            softWrap = false,
            modifier = Modifier.offset {
                // 右端から左端の外まで流す
                IntOffset(x = ((maxWidth.toPx() + textWidth) * (1f - progress) - textWidth).toInt(), y = 0)
            }.wrapContentWidth(Alignment.Start, unbounded = true).onSizeChanged { textWidth = it.width }
        )
    }
}

private const val FRAME_INTERVAL_MS = 250L          // 1枚あたりの表示時間
private const val FRAME_ASPECT = 16f / 9f            // 画像を収める枠の縦横比

private const val HOLD_TRANSITION_MS = 2000L       // 全画像を順に表示し終えて最後の1枚で固定するまでの時間

/** 4: 14枚の画像を順に1枚ずつ表示してループ。 */
@Composable
private fun ImageLoop2Effect() {
    // The frames are loaded as ImageBitmaps during composition, so switching index only swaps
    // which loaded bitmap is drawn.
    val frames = listOf(
        R.drawable.effect4_0, R.drawable.effect4_1, R.drawable.effect4_2, R.drawable.effect4_3,
        R.drawable.effect4_4, R.drawable.effect4_5, R.drawable.effect4_6, R.drawable.effect4_7,
        R.drawable.effect4_8, R.drawable.effect4_9, R.drawable.effect4_10, R.drawable.effect4_11,
        R.drawable.effect4_12, R.drawable.effect4_13
    ).map { ImageBitmap.imageResource(it) }
    // index lives in remembered state, so the timer coroutine's writes cause recomposition with
    // the next frame.
    var index by remember { mutableIntStateOf(0) }
    // The Unit key starts the loop once; it runs until this effect leaves composition and is
    // cancelled.
    LaunchedEffect(Unit) {
        while (true) {
            delay(FRAME_INTERVAL_MS)
            // The modulo wraps index 13 back to 0, so one full cycle of 14 frames takes 14 × 250
            // ms = 3.5 s.
            index = (index + 1) % frames.size
        }
    }
    LetterboxImage(frames[index])
}

/** 2: 4枚の画像を順に1枚ずつ表示してループ。 */
@Composable
private fun ImageLoopEffect() {
    val frames = listOf(R.drawable.effect2_0, R.drawable.effect2_1,
        R.drawable.effect2_2, R.drawable.effect2_3)
        .map { ImageBitmap.imageResource(it) }
    var index by remember { mutableIntStateOf(0) }
    LaunchedEffect(Unit) {
        while (true) {
            delay(FRAME_INTERVAL_MS)
            // With 4 frames, the cycle repeats every 1 s.
            index = (index + 1) % frames.size
        }
    }
    LetterboxImage(frames[index])
}

/** 3: 約2秒かけて画像を順に1枚ずつ表示し、最後の1枚で固定。 */
@Composable
private fun ImageHoldEffect() {
    val frames = listOf(
        R.drawable.effect3_0, R.drawable.effect3_1, R.drawable.effect3_2, R.drawable.effect3_3,
        R.drawable.effect3_4, R.drawable.effect3_5, R.drawable.effect3_6, R.drawable.effect3_7
    ).map { ImageBitmap.imageResource(it) }
    var index by remember { mutableIntStateOf(0) }
    LaunchedEffect(Unit) {
        // 約2秒間で全画像を一度ずつ表示し、最後の画像で固定する
        var elapsed = 0L
        while (elapsed < HOLD_TRANSITION_MS) {
            // The math is done in Long before toInt. With 8 frames, elapsed values 0, 250, …, 1750
            // give indices 0 through 7; for example, 8 × 750 / 2000 = 3. Each frame is therefore
            // shown once for 250 ms.
            index = (frames.size * elapsed / HOLD_TRANSITION_MS).toInt()
                .coerceIn(0, frames.size - 1)
            delay(FRAME_INTERVAL_MS)
            elapsed += FRAME_INTERVAL_MS
        }
        // The loop stops at elapsed 2000 without writing the final index, so this sets the last
        // frame explicitly, and nothing changes it afterward.
        index = frames.size - 1
        // 以降変化なし(最後の一枚でフリーズ)
    }
    LetterboxImage(frames[index])
}

/** 2/3/4共通: 16:9の枠におさめ、余白(上下/左右の黒帯)は黒塗り。 */
@Composable
private fun LetterboxImage(bitmap: ImageBitmap) {
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        // fillMaxWidth plus aspectRatio makes the box height equal to width × 9/16.
        // ContentScale.Fit keeps the image's own ratio inside that box. FilterQuality.None scales
        // the pixels without smoothing.
        Image(
            bitmap = bitmap,
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(FRAME_ASPECT),
            contentScale = ContentScale.Fit,
            filterQuality = FilterQuality.None
        )
    }
}

@Composable
private fun VideoEffect(assetName: String, onFinished: () -> Unit) {
    val context = LocalContext.current

    // assets に動画が無ければプレーヤーを作らず案内を表示し、
    // MISSING_VIDEO_NOTICE_MS 後に onFinished で次へ進む
    val assetPresent = remember(assetName) {
        // Opening and immediately closing the asset is the presence test. Any exception, not only
        // a missing file, counts as absent.
        runCatching { context.assets.open(assetName).close() }.isSuccess
    }
    if (!assetPresent) {
        MissingVideoNotice(assetName = assetName, onFinished = onFinished)
        // The early return skips creating the player entirely.
        return
    }
    // The listener is registered only once, so it reads onFinished through this updated state to
    // call the latest callback.
    val currentOnFinished by rememberUpdatedState(onFinished)
    // This flag makes ending and failing share a single onFinished call. Because it is keyed on
    // assetName, a new asset resets it.
    val finishedOnce = remember(assetName) { mutableStateOf(false) }

    val exoPlayer = remember(assetName) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri("asset:///$assetName"))
            // Playback does not repeat, so STATE_ENDED is reached and triggers onFinished.
            repeatMode = Player.REPEAT_MODE_OFF
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build(),
                true // 音声フォーカスをプレーヤーに扱わせる
            )
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (playbackState == Player.STATE_ENDED && !finishedOnce.value) {
                        finishedOnce.value = true
                        currentOnFinished()
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    if (!finishedOnce.value) {
                        finishedOnce.value = true
                        currentOnFinished()
                    }
                }
            })
            prepare()
            // After prepare, setting playWhenReady starts playback as soon as enough data is
            // buffered, with no user action.
            playWhenReady = true
        }
    }

    // The player is released when this composable leaves composition or the asset name changes.
    // Keying this effect on assetName matches the key of the remember that built the player.
    DisposableEffect(assetName) {
        onDispose { exoPlayer.release() }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    player = exoPlayer
                    // Hiding the controller keeps the video free of playback controls.
                    useController = false
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    // The shutter shows black before the first frame appears, matching the
                    // surrounding Box.
                    setShutterBackgroundColor(android.graphics.Color.BLACK)
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                }
            },
            modifier = Modifier.fillMaxSize()
        )
    }
}

/** 動画の asset が無い場合の案内。
 *  一定時間後に自動で次へ進むため、ユーザー操作は不要(固まらない)。 */
@Composable
private fun MissingVideoNotice(assetName: String, onFinished: () -> Unit) {
    val currentOnFinished by rememberUpdatedState(onFinished)
    // If the notice leaves composition before the delay ends, the coroutine is cancelled and
    // onFinished is not called.
    LaunchedEffect(assetName) {
        delay(MISSING_VIDEO_NOTICE_MS)
        currentOnFinished()
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        // The asset name from the caller is inserted into the path shown in the message.
        Text(
            text = "動画が未設定です\napp/src/main/assets/$assetName を入れてください",
            color = Color.White,
            fontSize = 22.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * This is the length of one pass, from entering at the right edge to leaving past the left edge.
 */
private const val MARQUEE_DURATION_MS = 6288 // 1回流れるのにかかる時間(ms)
/**
 * The text is drawn on a single line at 140 sp.
 */
private const val MARQUEE_TEXT = "ころしてください"
