// Part of the Paper stand-in: loads a plug-in the way Paper does. It reads plugin.yml from the plug-in's
// jar (or classes folder), loads the main class in its own class loader, gives it a data folder, and
// enables and disables it.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class PluginLoader {

    /** What plugin.yml says, where the plug-in came from, and its data folder. */
    public record Description(String name, String main, String version, List<String> authors,
                              Map<String, String> permissionDefaults, Path source, Path dataFolder) {

        /** A file bundled in the plug-in's own jar or classes folder, or null. */
        public InputStream resource(String file) throws IOException {
            if (source == null) return null;
            if (Files.isDirectory(source)) {
                Path p = source.resolve(file);
                return Files.isRegularFile(p) ? Files.newInputStream(p) : null;
            }
            ZipFile zip = new ZipFile(source.toFile());
            ZipEntry e = zip.getEntry(file);
            if (e == null) { zip.close(); return null; }
            return new java.io.FilterInputStream(zip.getInputStream(e)) {
                @Override public void close() throws IOException { super.close(); zip.close(); }
            };
        }
    }

    private static final ThreadLocal<Description> PENDING = new ThreadLocal<>();
    private static StandinServer server;

    private PluginLoader() { }

    static void bind(StandinServer s) { server = s; }

    /** The running stand-in server. */
    public static StandinServer server() { return server; }

    /** Called by JavaPlugin's constructor: the description of the plug-in being constructed. */
    public static Description claim() {
        Description d = PENDING.get();
        if (d == null) throw new IllegalStateException("JavaPlugin may only be created by the server's plug-in loader");
        PENDING.remove();
        return d;
    }

    /** Reads plugin.yml from a jar or a classes folder and constructs the main class. */
    static JavaPlugin load(Path source, Path pluginsFolder) throws IOException, ReflectiveOperationException {
        Description probe = new Description(null, null, null, List.of(), Map.of(), source, null);
        Map<?, ?> yml;
        try (InputStream in = probe.resource("plugin.yml")) {
            if (in == null) throw new IOException(source + " holds no plugin.yml");
            yml = new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        String name = String.valueOf(yml.get("name"));
        Map<String, String> perms = new java.util.HashMap<>();
        if (yml.get("permissions") instanceof Map<?, ?> pm) {
            pm.forEach((k, v) -> perms.put(String.valueOf(k),
                    v instanceof Map<?, ?> pv && pv.get("default") != null ? String.valueOf(pv.get("default")) : "op"));
        }
        Object author = yml.get("author");
        Description d = new Description(name, String.valueOf(yml.get("main")), String.valueOf(yml.get("version")),
                author == null ? List.of() : List.of(String.valueOf(author)), perms, source,
                pluginsFolder.resolve(name));
        ClassLoader loader = new URLClassLoader(new URL[]{source.toUri().toURL()}, PluginLoader.class.getClassLoader());
        Class<?> main = Class.forName(d.main(), true, loader);
        return construct(d, () -> {
            try {
                return (JavaPlugin) main.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot construct " + d.main(), e);
            }
        });
    }

    /** Builds a stand-in plug-in that lives in the server itself, such as FallenCovenant's. */
    static JavaPlugin builtin(String name, Path pluginsFolder, Supplier<JavaPlugin> factory) {
        return construct(new Description(name, null, "standin", List.of(), Map.of(), null,
                pluginsFolder.resolve(name)), factory);
    }

    private static JavaPlugin construct(Description d, Supplier<JavaPlugin> factory) {
        PENDING.set(d);
        try {
            return factory.get();
        } finally {
            PENDING.remove();
        }
    }
}
