// Stand-in for Paper's command map and lifecycle manager: registers plug-in command trees and dispatches typed lines.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public final class CommandHub {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Map<String, BiConsumer<CommandSender, String>> raw = new HashMap<>();
    private final Map<Plugin, Manager> managers = new HashMap<>();

    public CommandHub() { }

    /** The plug-in's lifecycle manager (what JavaPlugin.getLifecycleManager() returns), made on first call. */
    public LifecycleEventManager<Plugin> lifecycleManager(Plugin plugin) {
        return managers.computeIfAbsent(plugin, p -> new Manager());
    }

    /** Runs the plug-in's COMMANDS handlers; each root they register joins the dispatcher's tree. */
    public void fireCommands(Plugin plugin) {
        Manager manager = managers.get(plugin);
        if (manager == null) return;
        Commands registrar = (node, description) -> register(node);
        manager.fire(LifecycleEvents.COMMANDS, () -> registrar);
    }

    /** A root command whose handler gets the sender and the whole typed line. */
    public void registerRaw(String root, BiConsumer<CommandSender, String> handler) { raw.put(root, handler); }

    /**
     * Runs a typed line (no leading '/') for the sender: a raw root goes to its handler, anything
     * else through the Brigadier tree. Failures (unknown root, unknown or incomplete command, a
     * CommandSyntaxException from an argument or the command) are told to the sender in red.
     * Returns true when a command ran to its end.
     */
    public boolean dispatch(CommandSender sender, String line) {
        String trimmed = line.strip();
        if (trimmed.isEmpty()) return false;
        BiConsumer<CommandSender, String> handler = raw.get(trimmed.split(" ", 2)[0]);
        if (handler != null) {
            handler.accept(sender, trimmed);
            return true;
        }
        try {
            dispatcher.execute(trimmed, new Source(sender));
            return true;
        } catch (CommandSyntaxException e) {
            sender.sendMessage(Component.text(e.getMessage(), NamedTextColor.RED));
            return false;
        } catch (RuntimeException e) {
            // As Paper does: the sender hears of it, the log gets the trace.
            sender.sendMessage(Component.text("An unexpected error occurred trying to execute that command", NamedTextColor.RED));
            PluginLoader.server().fault(null, "Command exception: /" + trimmed, e);
            return false;
        }
    }

    private Set<String> register(LiteralCommandNode<CommandSourceStack> node) {
        dispatcher.register(node);
        return Set.of(node.getName());
    }

    /** The source a command runs with. */
    private record Source(CommandSender sender) implements CommandSourceStack {
        @Override
        public CommandSender getSender() { return sender; }
    }

    /** One plug-in's lifecycle handlers, by event type, in registration order. */
    private static final class Manager implements LifecycleEventManager<Plugin> {
        private final Map<LifecycleEventType<?, ?, ?>, List<LifecycleEventHandler<?>>> handlers = new HashMap<>();

        @Override
        public <E extends LifecycleEvent> void registerEventHandler(LifecycleEventType<? super Plugin, ? extends E, ?> eventType,
                                                                    LifecycleEventHandler<? super E> eventHandler) {
            handlers.computeIfAbsent(eventType, t -> new ArrayList<>()).add(eventHandler);
        }

        /** Safe: a handler is filed under a type only if it accepts that type's events. */
        @SuppressWarnings("unchecked")
        <E extends LifecycleEvent> void fire(LifecycleEventType<?, E, ?> eventType, E event) {
            for (LifecycleEventHandler<?> h : new ArrayList<>(handlers.getOrDefault(eventType, List.of()))) {
                ((LifecycleEventHandler<E>) h).run(event);
            }
        }
    }
}
