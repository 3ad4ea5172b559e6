// Stand-in for Bukkit's YamlConfiguration, parsed with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    /** Replaces the contents with the YAML read; an empty document gives an empty configuration. */
    public void load(Reader reader) {
        Object doc = new Yaml().load(reader);
        map = doc instanceof Map<?, ?> m ? m : new LinkedHashMap<>();
    }

    /** A missing or unreadable file gives an empty configuration, as Bukkit's does (with a warning). */
    public static YamlConfiguration loadConfiguration(Path file) {
        YamlConfiguration c = new YamlConfiguration();
        if (Files.isRegularFile(file)) {
            try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                c.load(r);
            } catch (IOException | RuntimeException e) {
                System.err.println("Cannot load " + file + ": " + e);
            }
        }
        return c;
    }
}
