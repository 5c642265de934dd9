// Stand-in for Oraxen's API type io.th0rgal.oraxen.mechanics.Mechanic (not Oraxen's code): only what CustomWorkstations calls.
package io.th0rgal.oraxen.mechanics;

public class Mechanic {
    private final String itemId;

    public Mechanic(String itemId) {
        this.itemId = itemId;
    }

    public String getItemID() {
        return itemId;
    }
}
