/*
 * Enumerates the two volume-control modes, DEVICE and PLAYER.
 */
package com.miteno.api

enum class VolumeControlMode {
  DEVICE,

  PLAYER
}
