package com.torralia.button

/** 受信したペイロードをメッセージ種別と演出IDへ分解した結果。 */
internal data class Decoded(val type: MessageType, val effectId: Int = Effect.MIN)
