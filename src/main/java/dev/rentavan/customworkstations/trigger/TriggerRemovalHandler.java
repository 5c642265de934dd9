/*
 * Callback receiving a removed trigger's key and its anchor.
 */
package dev.rentavan.customworkstations.trigger;

@FunctionalInterface
public interface TriggerRemovalHandler {
    void removed(TriggerKey trigger, TriggerAnchor anchor);
}
