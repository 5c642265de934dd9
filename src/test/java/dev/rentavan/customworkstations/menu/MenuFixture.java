/*
 * Builds the shared server for the menu tests: the item, machine and recipe files are written
 * before the server starts, then the press block is placed and Steve joins. OPEN is the console
 * line that uses the block, and count sums one material across every place the tests move items
 * to, so a test can check that totals are kept.
 */
package dev.rentavan.customworkstations.menu;

import dev.rentavan.customworkstations.TestServer;

import java.io.IOException;
import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The menu jobs' data: an ItemsAdder block "press" at 2 64 0 with a 27-slot menu, Steve online beside it.
 * Raw slots: 10 input, 12-16 outputs, 21 recipes/back, 23 search, 18 previous, 25 next (catalog) / 26 (workstation);
 * the catalog shows two categories a page (0, 1) and a scrollbar at 8, 17 or 26; Steve's hotbar is raw 54-62.
 */
final class MenuFixture {
    /**
     * Console line that uses the placed press as Steve, opening its workstation menu.
     */
    static final String OPEN = "use Steve block 2 64 0";

    /**
     * ItemsAdder items: the press block, a furniture item, and the steel ingot used as a recipe
     * output.
     */
    private static final String ITEMS = """
            - {id: customworkstations:press, material: PAPER, kind: block, block: NOTE_BLOCK}
            - {id: customworkstations:workbench, material: PAPER, kind: furniture}
            - {id: customworkstations:steel_ingot, material: IRON_INGOT}
            """;
    /**
     * Search is switched on for all three menus, and the sounds section gives the volumes and
     * pitches MenuCraftTest expects.
     */
    private static final String MACHINE = """
            id: press
            display-name: "<gold>Press</gold>"
            size: 27
            trigger: {type: block, id: customworkstations:press}
            menus:
              workstation: "<machine>"
              recipe-catalog: "<machine> - Recipes <page>/<pages>"
              recipe-details: "<machine> - <ingredient> <page>/<pages>"
              search: "Search <machine>"
            search: {workstation: true, recipe-catalog: true, recipe-details: true, input: {id: minecraft:paper}}
            patterns:
              workstation: ["GGGGGGGGG", "GIGOOOOOG", "PGGCGSGGN"]
              recipe-catalog: ["OOGGGGGGX", "GGGGGGGG.", "PGGBGSGN."]
              recipe-details: ["GGGGGGGGG", "GIGOOOOOG", "PGGBGSGGN"]
            symbols:
              G: {material: minecraft:gray_stained_glass_pane, display-name: " "}
              I: {action: input}
              O: {action: output}
              X: {action: scrollbar, material: minecraft:lime_stained_glass_pane}
              C: {action: recipe-catalog, material: minecraft:book, display-name: "<yellow>Recipes</yellow>"}
              S: {action: search, material: minecraft:compass, display-name: "<yellow>Search</yellow>"}
              B: {action: back, material: minecraft:arrow, display-name: "<yellow>Back</yellow>"}
              P: {action: previous, material: minecraft:arrow, display-name: "<yellow>Previous page</yellow>"}
              N: {action: next, material: minecraft:arrow, display-name: "<yellow>Next page</yellow>"}
            sounds:
              open: {sound: minecraft:block.barrel.open, volume: 0.8, pitch: 1.0}
              craft: {sound: minecraft:block.anvil.use, volume: 0.6, pitch: 1.2}
              buttons: {sound: minecraft:ui.button.click, volume: 0.5, pitch: 2.0}
            """;
    /**
     * Steel ingot takes three iron ingots per craft and fills two outputs, slots 12 and 13; torch
     * turns one coal into four torches in slot 12.
     */
    static final String RECIPES = """
            machine: press
            recipes:
              steel_ingot: {input: "3x minecraft:iron_ingot", outputs: ["customworkstations:steel_ingot", "9x minecraft:iron_nugget"]}
              sticks: {input: "#minecraft:planks", outputs: ["4x minecraft:stick"]}
              torch: {input: "minecraft:coal", outputs: ["4x minecraft:torch"]}
              gold: {input: "minecraft:gold_ingot", outputs: ["9x minecraft:gold_nugget"]}
              cobble: {input: "minecraft:cobblestone", outputs: ["minecraft:stone", "minecraft:gravel"]}
            """;

    private MenuFixture() {
    }

    /**
     * Files are written before the server starts; stone is set at 2 64 0 before the custom block
     * is placed there.
     */
    static TestServer start(Path dir) throws IOException {
        TestServer.write(dir, "ItemsAdder", "items.yml", ITEMS);
        TestServer.write(dir, "CustomWorkstations", "machines/press.yml", MACHINE);
        TestServer.write(dir, "CustomWorkstations", "recipes/press.yml", RECIPES);
        TestServer.writeConfig(dir);
        TestServer server = TestServer.start(dir, "ItemsAdder");
        server.run("setblock 2 64 0 stone", "place ItemsAdder customworkstations:press 2 64 0", "join Steve");
        return server;
    }

    static Player steve(TestServer server) {
        return server.server().worlds().playerExact("Steve");
    }

    /** Steve's items of a material anywhere: menu input, cursor, inventory, or dropped in the world. */
    static int count(TestServer server, Material material) {
        Player steve = steve(server);
        int total = amount(steve.getItemOnCursor(), material);
        // The input slot is counted only while a workstation menu is open, so slot 10 of another
        // top inventory is not taken for it.
        if (steve.getOpenInventory().getTopInventory().getHolder(false) instanceof WorkstationInventoryHolder) {
            total += amount(steve.getOpenInventory().getTopInventory().getItem(10), material);
        }
        // Storage contents cover the 36 main and hotbar slots; armour and off hand are not
        // counted.
        for (ItemStack item : steve.getInventory().getStorageContents()) {
            total += amount(item, material);
        }
        // Dropped stacks in the default world are included, so six ingots dropped at Steve's feet
        // still add up to 6.
        for (var entity : server.server().worlds().defaultWorld().entities()) {
            total += entity instanceof Item item ? amount(item.getItemStack(), material) : 0;
        }
        return total;
    }

    private static int amount(ItemStack item, Material material) {
        // Empty slots can come back as null, and those count as zero.
        return item != null && item.getType() == material ? item.getAmount() : 0;
    }
}
