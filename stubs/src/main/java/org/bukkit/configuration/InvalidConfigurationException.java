// Stand-in for the Paper 1.21 API type org.bukkit.configuration.InvalidConfigurationException (not Paper's code): only what the plug-in calls.
package org.bukkit.configuration;

/** Thrown when a configuration source is not valid YAML or not a map at the top level. */
public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(Throwable cause) {
        super(cause);
    }
}
