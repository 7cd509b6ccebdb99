/*
 * Shows log entries as a fixed-height, dark, vertically scrollable list of monospace lines and
 * scrolls it to the end when the last entry changes. One remembered scroll state is shared: the
 * column scrolls with it, and the effect moves it to the bottom.
 */
package com.torralia.button.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torralia.button.LogEntry

@Composable
fun LogPanel(logs: List<LogEntry>) {
    // Remembered across recompositions, so the scroll offset survives each new list of logs.
    val scrollState = rememberScrollState()
    // Scroll to the bottom whenever a new entry is appended
    LaunchedEffect(logs.lastOrNull()?.id) {
        // The effect is keyed on the last entry's id, so edits that leave the last id unchanged do
        // not scroll, and an empty list gives a null key.
        scrollState.animateScrollTo(scrollState.maxValue)
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(150.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFF121212))
            .padding(8.dp)
            .verticalScroll(scrollState)
    ) {
        // With no entries, a single dimmer placeholder line is shown instead.
        if (logs.isEmpty()) {
            Text(
                text = "ログ",
                color = Color(0xFF666666),
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace
            )
        } else {
            // Each entry becomes one line formatted as "[time] message", in list order.
            logs.forEach { entry ->
                Text(
                    text = "[${entry.time}] ${entry.message}",
                    color = Color(0xFFB0B0B0),
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace
                )
            }
        }
    }
}
