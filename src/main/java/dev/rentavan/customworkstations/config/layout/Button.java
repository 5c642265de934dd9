package dev.rentavan.customworkstations.config.layout;

import java.util.Objects;

/**
 * A fixed clickable control in a workstation layout.
 *
 * @param slot zero-based inventory slot
 * @param icon normal icon
 * @param inactiveIcon optional icon for the inactive state
 */
public record Button(int slot, String icon, String inactiveIcon) {

    public Button {
        Objects.requireNonNull(icon, "icon");
    }

    public Button(int slot, String icon) {
        this(slot, icon, null);
    }

    /**
     * Returns the icon matching the control state. The inactive state yields
     * {@code null} when no inactive icon was configured.
     *
     * @param active {@code true} for the normal state
     * @return an identifier from the layout palette
     */
    public String icon(boolean active) {
        return active ? icon : inactiveIcon;
    }
}
