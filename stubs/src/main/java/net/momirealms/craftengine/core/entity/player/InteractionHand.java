// Stand-in for CraftEngine's API type net.momirealms.craftengine.core.entity.player.InteractionHand (not CraftEngine's code): only what CustomWorkstations calls.
package net.momirealms.craftengine.core.entity.player;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
