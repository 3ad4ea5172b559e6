// Stand-in for Bukkit's ConfigurationSection: dotted-path reads of a YAML tree.
package org.bukkit.configuration;

import java.util.List;

public interface ConfigurationSection {
    Object get(String path);
    boolean getBoolean(String path, boolean def);
    double getDouble(String path, double def);
    int getInt(String path, int def);
    long getLong(String path, long def);
    String getString(String path);
    String getString(String path, String def);
    List<String> getStringList(String path);
    List<Integer> getIntegerList(String path);
    List<Double> getDoubleList(String path);
    ConfigurationSection getConfigurationSection(String path);
}
