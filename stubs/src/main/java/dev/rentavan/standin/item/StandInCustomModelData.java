// Stand-in for the server's CustomModelDataComponent implementation (not Paper's code): only what the plug-in and the stand-in server need.
package dev.rentavan.standin.item;

import java.util.List;
import java.util.Objects;
import org.bukkit.Color;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;

/** The four custom model data lists, stored as immutable copies. */
public final class StandInCustomModelData implements CustomModelDataComponent {
    private List<Float> floats = List.of();
    private List<Boolean> flags = List.of();
    private List<String> strings = List.of();
    private List<Color> colors = List.of();

    @Override
    public List<Float> getFloats() {
        return floats;
    }

    @Override
    public void setFloats(List<Float> floats) {
        this.floats = List.copyOf(floats);
    }

    @Override
    public List<Boolean> getFlags() {
        return flags;
    }

    @Override
    public void setFlags(List<Boolean> flags) {
        this.flags = List.copyOf(flags);
    }

    @Override
    public List<String> getStrings() {
        return strings;
    }

    @Override
    public void setStrings(List<String> strings) {
        this.strings = List.copyOf(strings);
    }

    @Override
    public List<Color> getColors() {
        return colors;
    }

    @Override
    public void setColors(List<Color> colors) {
        this.colors = List.copyOf(colors);
    }

    public StandInCustomModelData copy() {
        StandInCustomModelData copy = new StandInCustomModelData();
        copy.floats = floats;
        copy.flags = flags;
        copy.strings = strings;
        copy.colors = colors;
        return copy;
    }

    static StandInCustomModelData of(CustomModelDataComponent source) {
        StandInCustomModelData copy = new StandInCustomModelData();
        copy.setFloats(source.getFloats());
        copy.setFlags(source.getFlags());
        copy.setStrings(source.getStrings());
        copy.setColors(source.getColors());
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInCustomModelData c && c.floats.equals(floats) && c.flags.equals(flags)
                && c.strings.equals(strings) && c.colors.equals(colors);
    }

    @Override
    public int hashCode() {
        return Objects.hash(floats, flags, strings, colors);
    }

    @Override
    public String toString() {
        return "CustomModelData{floats=" + floats + ", flags=" + flags + ", strings=" + strings + ", colors="
                + colors + "}";
    }
}
