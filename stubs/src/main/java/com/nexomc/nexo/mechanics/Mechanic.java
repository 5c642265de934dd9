// Stand-in for Nexo's API type com.nexomc.nexo.mechanics.Mechanic (not Nexo's code): only what CustomWorkstations calls.
package com.nexomc.nexo.mechanics;

public class Mechanic {
    private final String itemId;

    public Mechanic(String itemId) {
        this.itemId = itemId;
    }

    public String getItemID() {
        return itemId;
    }
}
