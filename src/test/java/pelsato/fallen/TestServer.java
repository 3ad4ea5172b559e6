package pelsato.fallen;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.entity.Mob;
import org.yaml.snakeyaml.Yaml;

import pelsato.fallen.model.Form;
import pelsato.fallen.model.PlayerData;
import pelsato.fallen.model.Skill;

import standin.Host;
import standin.StandinPlayer;
import standin.StandinServer;

/**
 * Test helper: the stand-in Paper server in-process, with the plug-in loaded from target/classes as
 * the console host loads it from its jar. Lines are the host's lines; ticks run at once. Closing it
 * stops the server and fails if the plug-in threw from a task or a handler.
 */
public final class TestServer implements AutoCloseable {
    private final Path dir;
    private final List<String> options;
    public final List<String> out = new ArrayList<>();
    private Host host;

    private TestServer(Path dir, List<String> options) {
        this.dir = dir;
        this.options = options;
    }

    public static TestServer start(Path dir, String... options) throws Exception {
        return start(dir, Map.of(), options);
    }

    /** With the bundled config changed at the given dotted paths. */
    public static TestServer start(Path dir, Map<String, Object> config, String... options) throws Exception {
        if (!config.isEmpty()) writeConfig(dir, config);
        TestServer t = new TestServer(dir, List.of(options));
        t.boot();
        return t;
    }

    @SuppressWarnings("unchecked")
    private static void writeConfig(Path dir, Map<String, Object> changes) throws IOException {
        Map<String, Object> root;
        try (Reader r = Files.newBufferedReader(Path.of("target/classes/config.yml"))) {
            root = new Yaml().load(r);
        }
        changes.forEach((path, value) -> {
            String[] parts = path.split("\\.");
            Map<String, Object> m = root;
            for (int i = 0; i < parts.length - 1; i++) {
                m = (Map<String, Object>) m.computeIfAbsent(parts[i], k -> new LinkedHashMap<>());
            }
            m.put(parts[parts.length - 1], value);
        });
        Path file = dir.resolve("plugins/Fallen/config.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, new Yaml().dump(root));
    }

    private void boot() throws Exception {
        host = new Host(dir, Path.of("target/classes"), options, out::add);
    }

    public FallenPlugin plugin() { return (FallenPlugin) host.plugin(); }
    public StandinServer server() { return host.server(); }

    public void line(String line) { host.line(line); }
    public void ticks(int n) { host.ticks(n); }

    public StandinPlayer join(String name) {
        host.line("join " + name);
        return server().player(name);
    }

    /** NAME has taken the form, with each of its skills at the tier and branch, and is in skill mode. */
    public StandinPlayer inSkillMode(String name, Form form, int tier, int choice) {
        List<Object> tiers = new ArrayList<>();
        for (Skill sk : Skill.forForm(form)) tiers.addAll(List.of(sk, tier, choice));
        return inSkillMode(name, form, tiers.toArray());
    }

    /** NAME has taken the form, with the given skills at (skill, tier, choice) triples, and is in skill mode. */
    public StandinPlayer inSkillMode(String name, Form form, Object... tiers) {
        StandinPlayer p = join(name);
        PlayerData d = plugin().store().get(p);
        for (int i = 0; i < tiers.length; i += 3) {
            d.setTier((Skill) tiers[i], (Integer) tiers[i + 1]);
            d.setChoice((Skill) tiers[i], (Integer) tiers[i + 2]);
        }
        line("/forms admin setform " + name + " " + form.id());
        skillMode(name);
        return p;
    }

    /** Shift + Space for NAME, then a second on the ground. */
    public void skillMode(String name) {
        line(name + " sneak on");
        line(name + " jump");
        line(name + " sneak off");
        ticks(20);
    }

    /** The mob the host spawned at x 64 z. */
    public Mob mobAt(String type, double x, double z) {
        line("spawn " + type + " " + x + " 64 " + z);
        return (Mob) server().world().getNearbyLivingEntities(new Location(server().world(), x, 64, z), 0.1).iterator().next();
    }

    /** Stops the server and starts it again on the same folder, as a restart of the host does. */
    public void restart() throws Exception {
        host.stop();
        boot();
    }

    /** The server dies without saving or disabling anything, and a new one starts on the folder. */
    public void crash() throws Exception {
        boot();
    }

    /** Lines the player was shown since the mark. */
    public static List<String> since(StandinPlayer p, int mark) {
        return p.seen().subList(mark, p.seen().size());
    }

    @Override public void close() {
        host.stop();
        if (!server().faults().isEmpty()) throw new AssertionError("the plug-in threw", server().faults().get(0));
    }
}
