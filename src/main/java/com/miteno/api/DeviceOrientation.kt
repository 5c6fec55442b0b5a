package com.miteno.api

/** Device orientation: portrait or landscape. */
enum class DeviceOrientation { PORTRAIT, LANDSCAPE }
