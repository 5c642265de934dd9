/*
 * Possible outcomes of an attempt to open a workstation for a player.
 */
package dev.rentavan.customworkstations.machine;

public enum WorkstationOpenResult {
  OPENED,
  PLAYER_OFFLINE,
  UNKNOWN_MACHINE,
  UNKNOWN_INGREDIENT,
  NO_PERMISSION,
  BUSY,
  CANCELLED,
  UNAVAILABLE,
  SCHEDULING_FAILED,
  FAILED;
}
