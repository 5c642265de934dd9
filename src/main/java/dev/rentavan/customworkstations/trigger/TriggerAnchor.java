/*
 * Sealed, so anchors are only block, entity or item anchors.
 */
package dev.rentavan.customworkstations.trigger;

public sealed interface TriggerAnchor permits BlockAnchor, EntityAnchor, ItemAnchor {
}
