// Part of the stand-in server (not Paper's code): an open anvil window with its rename text and costs.
package dev.rentavan.standin.world;

import net.kyori.adventure.text.Component;
import org.bukkit.inventory.view.AnvilView;

public final class StandInAnvilView extends StandInView implements AnvilView {
    private String renameText;

    public StandInAnvilView(StandInPlayer player, Component title) {
        super(player, new StandInAnvilInventory(null, title), title, false);
    }

    @Override
    public StandInAnvilInventory getTopInventory() {
        return (StandInAnvilInventory) super.getTopInventory();
    }

    @Override
    public String getRenameText() {
        return renameText;
    }

    void setRenameText(String text) {
        renameText = text;
    }

    @Override
    public void setRepairCost(int cost) {
    }

    @Override
    public void setRepairItemCountCost(int amount) {
    }
}
