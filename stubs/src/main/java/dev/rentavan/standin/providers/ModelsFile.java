// Stand-in server code (not any plug-in's code): reads models.yml of the ModelEngine and BetterModel stand-ins.
//
// models.yml (in the plug-in's data folder) is a YAML list of model names; a model may list its animations:
//   - workbench                 # a model without animations
//   - forge: [hit, idle]        # a model with the animations hit and idle
// A missing file means no models.
package dev.rentavan.standin.providers;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

final class ModelsFile {
    private ModelsFile() {
    }

    /** Model name to its animation names, in file order. */
    static Map<String, Set<String>> read(JavaPlugin plugin) {
        Map<String, Set<String>> models = new LinkedHashMap<>();
        Path file = plugin.getDataFolder().toPath().resolve("models.yml");
        if (!Files.isRegularFile(file)) {
            return models;
        }
        try (Reader reader = Files.newBufferedReader(file)) {
            Object root = new Yaml().load(reader);
            if (!(root instanceof List<?> list)) {
                throw new IllegalArgumentException("not a list of models");
            }
            for (Object element : list) {
                if (element instanceof Map<?, ?> map) {
                    map.forEach((name, animations) -> models.put(String.valueOf(name), animations instanceof List<?> names
                            ? names.stream().map(String::valueOf).collect(Collectors.toSet()) : Set.of()));
                } else if (element != null) {
                    models.put(String.valueOf(element), Set.of());
                }
            }
        } catch (Exception exception) {
            plugin.getLogger().warning("Could not read models.yml: " + exception.getMessage());
        }
        return models;
    }
}
