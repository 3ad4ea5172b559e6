// Stand-in for Bukkit's FileConfiguration: a configuration read from a file, with the plug-in's bundled
// file as its defaults.
package org.bukkit.configuration.file;

import java.util.LinkedHashMap;

import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection {
    protected FileConfiguration() { super(new LinkedHashMap<>(), null); }

    public void setDefaults(FileConfiguration defaults) { this.defaults = defaults; }
}
