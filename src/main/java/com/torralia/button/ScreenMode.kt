/*
 * The distinct screen states, from name registration through the disconnection notice.
 */
package com.torralia.button

enum class ScreenMode { NAME_REGISTRATION, DISCOVERY, CONNECTED, RECEIVED, DISCONNECTED_NOTICE }
