// The console host of the Paper stand-in: plays Paper's part for one plug-in jar. It starts the
// in-memory server, loads and enables the plug-in (after the FallenCovenant and LibsDisguises stand-ins
// when asked for), ticks the server 20 times a second and reads typed lines from standard input, printing
// what each player is shown. Tests drive the same host in-process through line() and ticks().
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

/**
 * Unlike Paper's console, where a typed line is run as a command with or without a leading slash,
 * only a line starting with '/' runs as a console command here; any other first word is a host
 * action or the name of an online player, and a line that fails prints the help text.
 */
public final class Host {
    private static final String HELP = """
            Lines: join NAME | quit NAME | op NAME | /command (as the console) | spawn TYPE [X Y Z] | entities
              | time TICKS | weather clear|storm | wait TICKS | stop
              NAME /command | NAME attack ENTITY (#id, a player or the nearest of a type) | NAME key 1-9
              | NAME swap | NAME sneak on|off | NAME jump | NAME use | NAME drop | NAME click SLOT | NAME close
              | NAME dialog N | NAME look YAW PITCH | NAME tp X Y Z | NAME give MATERIAL [N] | NAME show""";

    private final StandinServer server;
    private final JavaPlugin plugin;
    private final Consumer<String> out;
    private long waitUntil;
    private boolean stopped;

    /**
     * Starts a server kept in dir with the plug-in at source (a jar, or a classes folder laid out like
     * one). Options: covenant (the FallenCovenant stand-in), disguises (the LibsDisguises stand-in),
     * keep-inventory, cold (a snowy biome: temperature 0).
     */
    public Host(Path dir, Path source, List<String> options, Consumer<String> out) throws Exception {
        this.out = out;
        this.server = new StandinServer(dir, out);
        if (options.contains("covenant")) server.addBuiltin("FallenCovenant", CovenantStandin::new);
        if (options.contains("disguises")) server.addBuiltin("LibsDisguises", DisguisesStandin::new);
        if (options.contains("keep-inventory")) server.world().setKeepInventory(true);
        if (options.contains("cold")) server.world().setTemperature(0.0);
        this.plugin = server.load(source);
        server.enablePlugins();
    }

    public StandinServer server() { return server; }
    public JavaPlugin plugin() { return plugin; }

    /** Runs n server ticks at once (tests); the console host ticks in real time instead. */
    public void ticks(int n) {
        for (int i = 0; i < n; i++) server.tick();
    }

    public void stop() {
        if (stopped) return;
        stopped = true;
        server.stop();
        out.accept("Server stopped.");
    }

    public boolean stopped() { return stopped; }

    /** Carries out one typed line. */
    public void line(String line) {
        String[] w = line.trim().split("\\s+");
        if (w[0].isEmpty()) return;
        try {
            if (w[0].startsWith("/")) { server.dispatchCommand(server.getConsoleSender(), line.trim()); return; }
            switch (w[0].toLowerCase(Locale.ROOT)) {
                case "join" -> server.join(w[1]);
                case "quit" -> server.quit(player(w[1]));
                // Paper's op command reports its result as "Made NAME a server operator"; this
                // line prints its own wording instead.
                case "op" -> { server.op(w[1]); out.accept(w[1] + " is now an operator"); }
                case "spawn" -> spawn(w);
                case "entities" -> server.world().entities().forEach(e -> out.accept(e.describe()));
                case "time" -> server.world().setTime(Long.parseLong(w[1]));
                case "weather" -> server.world().setStorm(w[1].equalsIgnoreCase("storm"));
                case "wait" -> waitUntil = server.currentTick() + Long.parseLong(w[1]);
                case "stop" -> stop();
                case "help" -> out.accept(HELP);
                default -> act(player(w[0]), w, line.trim());
            }
        } catch (RuntimeException e) {
            out.accept("? " + line.trim() + ": " + (e.getMessage() == null ? e : e.getMessage()) + "\n" + HELP);
        }
    }

    private StandinPlayer player(String name) {
        StandinPlayer p = server.player(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    private void act(StandinPlayer p, String[] w, String line) {
        if (w.length < 2) throw new IllegalArgumentException("what should " + p.getName() + " do?");
        if (w[1].startsWith("/")) { server.dispatchCommand(p, line.substring(line.indexOf('/'))); return; }
        switch (w[1].toLowerCase(Locale.ROOT)) {
            case "attack" -> p.attack(entity(p, w[2]));
            case "key" -> p.selectSlot(Integer.parseInt(w[2]) - 1);
            case "swap" -> p.swapHands();
            case "sneak" -> p.sneak(w[2].equalsIgnoreCase("on"));
            case "jump" -> p.jump();
            case "use" -> p.use();
            case "drop" -> p.drop();
            case "click" -> click(p, Integer.parseInt(w[2]));
            case "close" -> p.closeInventory();
            case "dialog" -> p.clickDialog(Integer.parseInt(w[2]));
            case "look" -> p.look(Float.parseFloat(w[2]), Float.parseFloat(w[3]));
            case "tp" -> p.teleport(new Location(p.getWorld(), Double.parseDouble(w[2]), Double.parseDouble(w[3]),
                    Double.parseDouble(w[4]), p.getLocation().getYaw(), p.getLocation().getPitch()));
            case "give" -> {
                Material m = Material.matchMaterial(w[2]);
                if (m == null) throw new IllegalArgumentException("no material " + w[2]);
                p.getInventory().addItem(new ItemStack(m, w.length > 3 ? Integer.parseInt(w[3]) : 1));
            }
            case "show" -> show(p);
            default -> throw new IllegalArgumentException("unknown action " + w[1]);
        }
    }

    /** After a click the slots of the open inventory that changed are printed. */
    private void click(StandinPlayer p, int slot) {
        var view = p.openView();
        List<String> before = view == null ? List.of() : slots(view.getTopInventory());
        p.click(slot);
        if (view == null || p.openView() != view) return;
        List<String> after = slots(view.getTopInventory());
        for (int i = 0; i < after.size(); i++) {
            if (!after.get(i).equals(before.get(i))) out.accept("    [" + i + "] " + after.get(i));
        }
    }

    private static List<String> slots(org.bukkit.inventory.Inventory inv) {
        List<String> s = new ArrayList<>();
        for (int i = 0; i < inv.getSize(); i++) s.add(ItemCodec.describe(inv.getItem(i)));
        return s;
    }

    /** "#3" or "3" (an entity id), a player's name, or a type (the nearest one of it). */
    private Entity entity(StandinPlayer from, String ref) {
        String id = ref.startsWith("#") ? ref.substring(1) : ref;
        if (id.chars().allMatch(Character::isDigit)) {
            for (BaseEntity e : server.world().entities()) if (e.id() == Integer.parseInt(id)) return e;
            throw new IllegalArgumentException("no entity #" + id);
        }
        StandinPlayer named = server.player(ref);
        if (named != null) return named;
        EntityType type = EntityType.valueOf(ref.toUpperCase(Locale.ROOT));
        BaseEntity best = null;
        for (BaseEntity e : server.world().entities()) {
            if (e.getType() == type && !e.isDead() && (best == null
                    || e.getLocation().distance(from.getLocation()) < best.getLocation().distance(from.getLocation()))) best = e;
        }
        if (best == null) throw new IllegalArgumentException("no " + ref + " in the world");
        return best;
    }

    private void spawn(String[] w) {
        EntityType type = EntityType.valueOf(w[1].toUpperCase(Locale.ROOT));
        StandinPlayer near = server.getOnlinePlayers().isEmpty() ? null : (StandinPlayer) server.getOnlinePlayers().iterator().next();
        Location at;
        if (w.length >= 5) {
            at = new Location(server.world(), Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
        } else if (near != null) {
            Vector ahead = near.getLocation().getDirection().setY(0).normalize().multiply(3);
            at = near.getLocation().add(ahead);
            at.setPitch(0);
            at.setYaw(near.getLocation().getYaw() + 180);
        } else {
            at = server.world().spawnLocation().add(0, 0, 3);
        }
        BaseEntity e = server.world().spawn(type, at, CreatureSpawnEvent.SpawnReason.COMMAND);
        if (type == EntityType.FIREBALL && near != null) {
            e.setVelocity(near.getEyeLocation().subtract(0, 0.5, 0).toVector().subtract(at.toVector()).normalize().multiply(0.6));
        }
        out.accept("Spawned " + e.describe());
    }

    private void show(StandinPlayer p) {
        StringBuilder sb = new StringBuilder(p.describe());
        sb.append("\n    at ").append(p.getLocation()).append(" facing ").append(p.getLocation().getYaw())
                .append(' ').append(p.getLocation().getPitch()).append(p.isSneaking() ? " sneaking" : "");
        sb.append("\n    attributes:");
        for (Attribute a : Attribute.values()) {
            if (p.getAttribute(a) != null) sb.append(' ').append(a.name().toLowerCase(Locale.ROOT)).append('=')
                    .append(String.format(Locale.ROOT, "%.3f", p.getAttribute(a).getValue()).replaceAll("\\.?0+$", ""));
        }
        sb.append("\n    xp bar: ").append(p.xpBar());
        for (var bar : p.bossBars()) {
            sb.append("\n    boss bar: ").append(Text.plain(bar.name())).append(String.format(Locale.ROOT, " (%.0f%%)", bar.progress() * 100));
        }
        sb.append("\n    hotbar (held ").append(p.getInventory().getHeldItemSlot() + 1).append("):");
        for (int i = 0; i < 9; i++) {
            ItemStack it = p.getInventory().getItem(i);
            if (it == null) continue;
            sb.append("\n      ").append(i + 1).append(": ").append(ItemCodec.describe(it));
            long cd = p.cooldown(it.getType());
            if (cd > 0) sb.append(" (cooldown ").append(cd).append("t)");
        }
        if (!p.getInventory().getItemInOffHand().getType().isAir()) {
            sb.append("\n      off hand: ").append(ItemCodec.describe(p.getInventory().getItemInOffHand()));
        }
        out.accept(sb.toString());
    }

    // --- the console -------------------------------------------------------------------

    public static void main(String[] args) throws Exception {
        List<String> options = new ArrayList<>();
        Path dir = Path.of("server");
        Path jar = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--dir")) dir = Path.of(args[++i]);
            else if (args[i].startsWith("--")) options.add(args[i].substring(2));
            else jar = Path.of(args[i]);
        }
        if (jar == null) {
            System.err.println("usage: java -jar paper-standin-host.jar PLUGIN.jar [--dir FOLDER] [--covenant]"
                    + " [--disguises] [--keep-inventory] [--cold]");
            System.exit(2);
        }
        logToConsole();
        Host host = new Host(dir, jar, options, System.out::println);
        System.out.println("Ready. Type help for the lines.");
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (java.io.IOException ignored) {
                // end of input
            }
            lines.add("stop");
        }, "console reader");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (!host.stopped()) {
            host.server().tick();
            while (host.server().currentTick() >= host.waitUntil && !lines.isEmpty() && !host.stopped()) {
                String l = lines.poll();
                if (!l.isBlank()) System.out.println("> " + l);
                host.line(l);
            }
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
        }
        System.exit(0);
    }

    /** Log lines as Paper prints them: "[Fallen] text", with the level when it is not INFO. */
    private static void logToConsole() {
        Logger root = Logger.getLogger("");
        for (var h : root.getHandlers()) root.removeHandler(h);
        ConsoleHandler h = new ConsoleHandler() {
            { setOutputStream(System.out); }
        };
        h.setFormatter(new Formatter() {
            @Override public String format(LogRecord r) {
                // Paper's console puts a time stamp and the level before the logger name, as in
                // [time WARN]: [Name] text; here no time is printed, and a level other than INFO
                // follows the name under its java.util.logging name.
                StringBuilder sb = new StringBuilder("[" + r.getLoggerName() + "] ");
                if (r.getLevel() != Level.INFO) sb.append(r.getLevel()).append(": ");
                sb.append(formatMessage(r)).append('\n');
                if (r.getThrown() != null) {
                    StringWriter sw = new StringWriter();
                    r.getThrown().printStackTrace(new PrintWriter(sw));
                    sb.append(sw);
                }
                return sb.toString();
            }
        });
        root.addHandler(h);
    }
}
