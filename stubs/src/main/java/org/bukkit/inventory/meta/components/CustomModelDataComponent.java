// Stand-in for the Paper 1.21 API type org.bukkit.inventory.meta.components.CustomModelDataComponent (not Paper's code): only what the plug-in calls.
package org.bukkit.inventory.meta.components;

import java.util.List;
import org.bukkit.Color;

/** The custom_model_data component's lists. Getters return copies. */
public interface CustomModelDataComponent {
    List<Float> getFloats();

    void setFloats(List<Float> floats);

    List<Boolean> getFlags();

    void setFlags(List<Boolean> flags);

    List<String> getStrings();

    void setStrings(List<String> strings);

    List<Color> getColors();

    void setColors(List<Color> colors);
}
