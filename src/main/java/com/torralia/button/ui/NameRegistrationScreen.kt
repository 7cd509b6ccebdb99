/*
 * Lays out a title, a single-line text field and a button in a centred black column. The field
 * edits a local draft, and the button hands that raw draft upward. The screen keeps no other state
 * and makes no decision about the name.
 */
package com.torralia.button.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * プレイヤー名の登録画面。現在の名前から編集を始め、「登録する」で onRegister へ渡す。
 * 空白のみの拒否と整形は呼び出し側（AppController）が行う。
 */
@Composable
fun NameRegistrationScreen(name: String, onRegister: (String) -> Unit) {
    // Keyed on name: the draft survives recomposition and saved-state restores, but a new name
    // from the caller resets it. For example, after registering "Carol" the field starts from
    // "Carol" rather than from whatever was typed before.
    var text by rememberSaveable(name) { mutableStateOf(name) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .systemBarsPadding()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("プレイヤー名を登録", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            label = { Text("名前") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(top = 24.dp)
        )
        // Sends the draft exactly as typed, spaces and all. A blank draft is sent too, and the
        // screen tests expect this screen to stay up after "   ".
        Button(onClick = { onRegister(text) }, modifier = Modifier.padding(top = 24.dp)) { Text("登録する") }
    }
}
