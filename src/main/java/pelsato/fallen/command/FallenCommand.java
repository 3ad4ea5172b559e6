/*
 * Builds and registers the Brigadier command trees for the Fallen plugin: `/forms` with player
 * subcommands and a permission-gated admin branch, plus `/skills`. register hooks the Paper
 * COMMANDS lifecycle event, and each time that event fires, build() and skills() assemble fresh
 * node trees from the same instance. Each leaf runs on the sender's or a selected player's stored
 * PlayerData, then saves it or hands off to the plugin's form, unlock, upgrade, menu and clock
 * services. self, target and say are shared helpers for resolving players and replying with the
 * configured prefix.
 */
package pelsato.fallen.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.command.brigadier.argument.ArgumentTypes;
import io.papermc.paper.command.brigadier.argument.resolvers.selector.PlayerSelectorArgumentResolver;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.List;
import java.util.function.BiConsumer;

import pelsato.fallen.FallenPlugin;
import pelsato.fallen.core.Msg;
import pelsato.fallen.core.Session;
import pelsato.fallen.model.Form;
import pelsato.fallen.model.PlayerData;
import pelsato.fallen.model.Skill;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** All Fallen commands: form unlock/choose, upgrades, skills, status, help, and an admin tree. */
public final class FallenCommand {

    /**
     * Every subcommand reaches stores, services, config and messages through this plugin; it is
     * the instance's only state.
     */
    private final FallenPlugin plugin;

    /**
     * Private, so instances only come from register.
     */
    private FallenCommand(FallenPlugin plugin) { this.plugin = plugin; }

    public static void register(FallenPlugin plugin) {
        FallenCommand c = new FallenCommand(plugin);
        // The event is reloadable, so this handler can run again and rebuild both trees from the
        // same instance.
        plugin.getLifecycleManager().registerEventHandler(
                LifecycleEvents.COMMANDS,
                (ReloadableRegistrarEvent<Commands> e) -> {
                    e.registrar().register(c.build(), "Fallen forms: unlock and change form");
                    e.registrar().register(c.skills(), "Fallen skill upgrades");
                });
    }

    /**
     * Returning 1 from an executes lambda marks success to Brigadier, and 0 marks failure.
     */
    private LiteralCommandNode<CommandSourceStack> build() {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("forms")
                .executes(ctx -> { Player p = self(ctx); if (p != null) plugin.formsMenu().open(p); return 1; });

        root.then(Commands.literal("upgrades")
                .executes(ctx -> { Player p = self(ctx); if (p != null) plugin.menu().open(p); return 1; }));

        // Uses the raw sender rather than self, so the console can read the tutorial too. An empty
        // messages.tutorial list sends nothing, and each line is parsed as MiniMessage markup.
        root.then(Commands.literal("help").executes(ctx -> {
            for (String line : plugin.getConfig().getStringList("messages.tutorial"))
                ctx.getSource().getSender().sendMessage(MiniMessage.miniMessage().deserialize(line));
            return 1;
        }));

        root.then(Commands.literal("status").executes(ctx -> {
            // Prints the current form, then one line per monster form. The current form is the
            // live session's form when one is active, otherwise HUMAN.
            Player p = self(ctx); if (p == null) return 0;
            PlayerData d = plugin.store().get(p);
            p.sendMessage(Component.text("Form: ", NamedTextColor.GRAY)
                    .append(plugin.forms().isActive(p)
                            ? plugin.forms().peek(p).form.displayName()
                            : Form.HUMAN.displayName()));
            for (Form f : Form.monsters()) {
                StringBuilder sb = new StringBuilder();
                for (Skill s : Skill.forForm(f))
                    sb.append(s.display()).append(" T").append(d.tier(s)).append("  ");
                // The suffix is empty for owned forms. For unowned ones it shows the cost, for
                // example " [locked: 50]" when cost returns 50.
                String lock = plugin.unlocks().owns(d, f) ? "" : " [locked: " + plugin.unlocks().cost(f) + "]";
                p.sendMessage(f.displayName().append(Component.text(lock + " Essence " + d.essence(f) + " | " + sb,
                        NamedTextColor.GRAY)));
            }
            return 1;
        }));

        // /forms choose <form>
        LiteralArgumentBuilder<CommandSourceStack> choose = Commands.literal("choose")
                .executes(ctx -> {
                    Player p = self(ctx); if (p == null) return 0;
                    PlayerData d = plugin.store().get(p);
                    // With no argument, the reply depends on mode. In permanent mode, a pending
                    // first choice gets the full choice UI, and otherwise the player gets chat
                    // buttons. In other modes, a pending night choice gets the UI, and otherwise
                    // chat buttons.
                    if (plugin.forms().permanent()) {
                        if (plugin.forms().firstChoicePending(d)) plugin.choiceUi().show(p, true);
                        else p.sendMessage(plugin.choiceUi().chatButtons(p));
                    } else if (d.nightPending) {
                        plugin.choiceUi().show(p, !d.introSeen); // intro until the player has seen it
                    } else {
                        p.sendMessage(plugin.choiceUi().chatButtons(p));
                    }
                    return 1;
                });
        // Each alias in commandIds gets its own literal, and the lambda captures that loop's f, so
        // every alias of a form acts on that form.
        for (Form f : Form.values()) for (String n : f.commandIds())
            choose.then(Commands.literal(n).executes(ctx -> { Player p = self(ctx); if (p != null) plugin.forms().choose(p, f); return 1; }));
        root.then(choose);

        // /forms unlock <form>
        LiteralArgumentBuilder<CommandSourceStack> unlock = Commands.literal("unlock")
                .executes(ctx -> {
                    // With no form given, lists every monster form as unlocked or with its Essence
                    // cost, then sends the choice buttons.
                    Player p = self(ctx); if (p == null) return 0;
                    PlayerData d = plugin.store().get(p);
                    for (Form f : Form.monsters()) {
                        boolean owned = plugin.unlocks().owns(d, f);
                        p.sendMessage(f.displayName().append(Component.text(owned ? "  unlocked" : "  " + plugin.unlocks().cost(f) + " Essence",
                                owned ? NamedTextColor.GREEN : NamedTextColor.GRAY)));
                    }
                    p.sendMessage(plugin.choiceUi().chatButtons(p));
                    return 1;
                });
        // Only monster forms get unlock branches, while choose above also covers Form.values().
        for (Form f : Form.monsters()) for (String n : f.commandIds())
            unlock.then(Commands.literal(n).executes(ctx -> { Player p = self(ctx); if (p != null) plugin.forms().unlock(p, f); return 1; }));
        root.then(unlock);

        // Each toggle writes one boolean field on PlayerData. For example, /forms ask on sets
        // alwaysAsk to true, saves, and sends the message keyed ask-on.
        root.then(toggle("ask", "ask-on", "ask-off", (d, v) -> d.alwaysAsk = v));
        root.then(toggle("optout", "optout-on", "optout-off", (d, v) -> d.optOut = v));

        root.then(admin());
        return root.build();
    }

    /**
     * Registered as a separate root, so /skills opens the same menu as /forms upgrades.
     */
    private LiteralCommandNode<CommandSourceStack> skills() {
        return Commands.literal("skills")
                .executes(ctx -> { Player p = self(ctx); if (p != null) plugin.menu().open(p); return 1; })
                .build();
    }

    /**
     * Both branches pass the same message keys and setter, and only the boolean differs.
     */
    private LiteralArgumentBuilder<CommandSourceStack> toggle(String name, String onMsg, String offMsg,
                                                              BiConsumer<PlayerData, Boolean> set) {
        return Commands.literal(name)
                .then(Commands.literal("on").executes(ctx -> apply(ctx, true, onMsg, offMsg, set)))
                .then(Commands.literal("off").executes(ctx -> apply(ctx, false, onMsg, offMsg, set)));
    }

    /**
     * The value is written, persisted and then confirmed, so the chat reply follows the save.
     */
    private int apply(CommandContext<CommandSourceStack> ctx, boolean v, String on, String off,
                      BiConsumer<PlayerData, Boolean> set) {
        Player p = self(ctx); if (p == null) return 0;
        set.accept(plugin.store().get(p), v);
        plugin.store().save(p);
        plugin.msg().send(p, v ? on : off);
        return 1;
    }

    private LiteralArgumentBuilder<CommandSourceStack> admin() {
        // requires hides the whole admin subtree from senders without fallen.admin, and blocks
        // them from running it.
        LiteralArgumentBuilder<CommandSourceStack> admin = Commands.literal("admin")
                .requires(src -> src.getSender().hasPermission("fallen.admin"));

        LiteralArgumentBuilder<CommandSourceStack> essence = Commands.literal("essence");
        // Builds the essence give and essence set branches in one loop; mode is captured per
        // iteration and picks the branch's behaviour.
        for (String mode : new String[]{"give", "set"}) {
            LiteralArgumentBuilder<CommandSourceStack> m = Commands.literal(mode);
            RequiredArgumentBuilder<CommandSourceStack, PlayerSelectorArgumentResolver> pl =
                    Commands.argument("player", ArgumentTypes.player());
            for (Form f : Form.monsters()) for (String n : f.commandIds())
                pl.then(Commands.literal(n).then(Commands.argument("amount", IntegerArgumentType.integer(0)).executes(ctx -> {
                    Player t = target(ctx); if (t == null) return 0;
                    int amt = IntegerArgumentType.getInteger(ctx, "amount");
                    PlayerData d = plugin.store().get(t);
                    // give goes through addEssence, while set writes the map directly under
                    // f.id(). The reply reads back essence(f), so it shows the stored value.
                    if (mode.equals("give")) d.addEssence(f, amt); else d.essence.put(f.id(), amt);
                    plugin.store().save(t);
                    // f.display() is concatenated into the plain-text reply here, while
                    // displayName() is appended as a Component elsewhere.
                    say(ctx, t.getName() + " now has " + d.essence(f) + " " + f.display() + " Essence.");
                    return 1;
                })));
            essence.then(m.then(pl));
        }
        admin.then(essence);

        admin.then(Commands.literal("reset")
                .then(Commands.argument("player", ArgumentTypes.player()).executes(ctx -> {
                    Player t = target(ctx); if (t == null) return 0;
                    // peek may return null when the player has no live session. Cooldowns are then
                    // skipped, but the stored data is still reset.
                    Session s = plugin.forms().peek(t);
                    PlayerData d = plugin.store().get(t);
                    PlayerData fresh = new PlayerData();
                    // The form is taken from a freshly built PlayerData, so a reset player gets
                    // the same default as a brand-new one.
                    d.form = fresh.form; d.alwaysAsk = false; d.optOut = false; d.introSeen = false;
                    d.essence.clear(); d.tiers.clear(); d.choices.clear(); d.milestones.clear();
                    d.lifetimeEssence = 0; d.lifetimeKills = 0;
                    if (s != null) for (Skill sk : Skill.values()) s.resetCd(sk);
                    plugin.forms().refreshPassives(t);
                    // The cleared data is saved before reloadStoredForm runs.
                    plugin.store().save(t);
                    plugin.forms().reloadStoredForm(t);
                    say(ctx, "Reset " + t.getName() + ".");
                    return 1;
                })));

        admin.then(Commands.literal("respec")
                .then(Commands.argument("player", ArgumentTypes.player()).executes(ctx -> {
                    Player t = target(ctx); if (t == null) return 0;
                    plugin.upgrades().respec(t);
                    say(ctx, "Respecced " + t.getName() + " (Essence refunded).");
                    return 1;
                })));

        LiteralArgumentBuilder<CommandSourceStack> setform = Commands.literal("setform");
        // Adds a player argument per form alias under setform. Brigadier merges sibling nodes that
        // share a name, so these collapse into one player argument holding every form literal.
        for (Form f : Form.values()) for (String n : f.commandIds())
            setform.then(Commands.argument("player", ArgumentTypes.player()).then(Commands.literal(n).executes(ctx -> {
                Player t = target(ctx); if (t == null) return 0;
                plugin.forms().force(t, f);
                say(ctx, t.getName() + " set to " + f.display() + ".");
                return 1;
            })));
        admin.then(setform);

        LiteralArgumentBuilder<CommandSourceStack> unlockForm = Commands.literal("unlock");
        // Grants the form directly and saves, with no Essence check in this branch.
        for (Form f : Form.monsters()) for (String n : f.commandIds())
            unlockForm.then(Commands.argument("player", ArgumentTypes.player()).then(Commands.literal(n).executes(ctx -> {
                Player t = target(ctx); if (t == null) return 0;
                plugin.unlocks().grant(plugin.store().get(t), f);
                plugin.store().save(t);
                say(ctx, t.getName() + " now has " + f.display() + ".");
                return 1;
            })));
        admin.then(unlockForm);

        admin.then(Commands.literal("night")
                .then(Commands.literal("on").executes(ctx -> night(ctx, true)))
                .then(Commands.literal("off").executes(ctx -> night(ctx, false))));

        admin.then(Commands.literal("dummy")
                .then(Commands.literal("spawn").executes(ctx -> {
                    Player p = self(ctx); if (p == null) return 0;
                    plugin.dummies().spawn(p.getLocation());
                    say(ctx, "Training dummy spawned.");
                    return 1;
                }))
                .then(Commands.literal("remove").executes(ctx -> {
                    Player p = self(ctx); if (p == null) return 0;
                    say(ctx, "Removed " + plugin.dummies().removeNear(p.getLocation(), 6) + " dummies.");
                    return 1;
                })));

        admin.then(Commands.literal("reload").executes(ctx -> {
            // reload reports whether the configured mode changed. Only then does the sender get
            // the mode-changed message, with the new mode name filled into the mode placeholder.
            boolean modeChanged = plugin.reload();
            say(ctx, "Config reloaded.");
            if (modeChanged) {
                plugin.msg().send(ctx.getSource().getSender(), "mode-changed",
                        Msg.t("mode", plugin.forms().modeName()));
            }
            return 1;
        }));
        return admin;
    }

    private int night(CommandContext<CommandSourceStack> ctx, boolean on) {
        // Works on the clock's reference world. Without one, nothing changes and the command fails
        // with 0.
        World w = plugin.clock().reference();
        if (w == null) { say(ctx, "No reference world."); return 0; }
        // Already in the requested phase: report it and leave the clock alone.
        if (plugin.clock().isNight() == on) {
            say(ctx, on ? "It is already night." : "It is already day.");
            return 1;
        }
        // Sets the world time to a tick in the requested phase: 13000 falls in the game's night
        // and 1000 in its morning.
        w.setTime(on ? 13000 : 1000);
        // With FallenCovenant driving the phase, the change lands once that plugin notices.
        say(ctx, plugin.clock().covenantSource()
                ? "World time set. The night starts or ends once FallenCovenant notices."
                : "World time set. The night starts or ends within a second.");
        return 1;
    }

    // ---- helpers ----

    private Player self(CommandContext<CommandSourceStack> ctx) {
        // Non-player senders get a red notice and a null result. Callers check for null before
        // using the player.
        CommandSender s = ctx.getSource().getSender();
        if (s instanceof Player p) return p;
        s.sendMessage(Component.text("Players only.", NamedTextColor.RED));
        return null;
    }

    private Player target(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // A selector can match several players, and only the first is used. A failed resolve
        // throws CommandSyntaxException, which Brigadier reports to the sender.
        List<Player> list = ctx.getArgument("player", PlayerSelectorArgumentResolver.class)
                .resolve(ctx.getSource());
        if (list.isEmpty()) { say(ctx, "No matching player."); return null; }
        return list.get(0);
    }

    /**
     * Admin replies are prefixed with the configured prefix message and shown in gray.
     */
    private void say(CommandContext<CommandSourceStack> ctx, String text) {
        ctx.getSource().getSender().sendMessage(
                plugin.msg().raw("prefix").append(Component.text(text, NamedTextColor.GRAY)));
    }
}
