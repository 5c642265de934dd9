/*
 * Holds one configuration error and formats it as file name, key path and message.
 */
package dev.rentavan.customworkstations.config;

import java.nio.file.Path;

public record ConfigurationProblem(Path file, String path, String message) {

    public String format() {
        return file.getFileName() + " -> " + path + ": " + message;
    }
}
