// Stand-in for the Paper 1.21 API type org.bukkit.configuration.file.FileConfigurationOptions (not Paper's code): only what the plug-in calls.
package org.bukkit.configuration.file;

/** Options of a file configuration: whether comments are read from the source. */
public class FileConfigurationOptions {

    private boolean parseComments = true;

    FileConfigurationOptions() {
    }

    public boolean parseComments() {
        return parseComments;
    }

    public FileConfigurationOptions parseComments(boolean value) {
        parseComments = value;
        return this;
    }
}
