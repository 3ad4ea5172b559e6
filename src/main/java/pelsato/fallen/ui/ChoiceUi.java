/*
 * Shows the form-choice screen, trying the Paper dialog first and chat messages with clickable
 * buttons otherwise. The dialog view is loaded by class name when ui.use-dialog is on. A failure
 * to load it, or a later failure while showing it, leaves the field null, so every later call uses
 * chat. The chat path prints the welcome, an intro chosen by permanent mode and first choice, one
 * line per monster form with a cost suffix if locked, and then the buttons. chatButtons is public
 * and builds switch or unlock buttons from current ownership.
 */
package pelsato.fallen.ui;

import pelsato.fallen.FallenPlugin;
import pelsato.fallen.core.FormManager;
import pelsato.fallen.core.Msg;
import pelsato.fallen.model.Form;
import pelsato.fallen.model.PlayerData;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.entity.Player;

/** Form choice screen: dialog UI when available, loaded reflectively, with chat buttons as fallback. */
public final class ChoiceUi {

    /**
     * first is true for a player's first choice; both implementations use it to pick intro text
     * and to show the controls hint.
     */
    public interface View { void show(Player p, boolean first); }

    private final FallenPlugin plugin;
    /**
     * Null means chat is used; once cleared after a failure it is never reloaded.
     */
    private View dialog;

    public ChoiceUi(FallenPlugin plugin) {
        this.plugin = plugin;
        if (plugin.getConfig().getBoolean("ui.use-dialog", true)) {
            try {
                // Loading by name keeps this class free of direct links to the dialog API;
                // catching Throwable also covers linkage errors if that class or its API cannot
                // load.
                Class<?> c = Class.forName("pelsato.fallen.ui.DialogChoiceUi");
                dialog = (View) c.getConstructor(FallenPlugin.class).newInstance(plugin);
            } catch (Throwable t) {
                plugin.getLogger().info("Dialog UI unavailable, using chat buttons (" + t.getClass().getSimpleName() + ").");
            }
        }
    }

    public void show(Player p, boolean first) {
        if (dialog != null) {
            try { dialog.show(p, first); return; } catch (Throwable t) {
                plugin.getLogger().warning("Dialog failed, falling back to chat: " + t);
                // Dropping the view makes this and all later shows go to chat instead of failing
                // again.
                dialog = null;
            }
        }
        chat(p, first);
    }

    private void chat(Player p, boolean first) {
        MiniMessage mm = MiniMessage.miniMessage();
        p.sendMessage(mm.deserialize(plugin.getConfig().getString("messages.welcome-title", "")));
        // Permanent mode uses one fixed intro instead of the first-choice or ask text.
        if (plugin.forms().permanent()) {
            p.sendMessage(plugin.msg().raw("dialog-first-perm"));
        } else {
            p.sendMessage(mm.deserialize(plugin.getConfig().getString(first ? "messages.dialog-first" : "messages.dialog-ask", "")));
        }
        PlayerData d = plugin.store().get(p);
        for (Form f : Form.monsters()) {
            Component line = mm.deserialize(plugin.getConfig().getString("messages.dialog-" + f.id(), "")).color(f.color());
            // Unowned forms get the locked suffix with their unlock cost, e.g. "cost" filled from
            // unlocks().cost(f).
            if (!plugin.unlocks().owns(d, f)) {
                line = line.append(plugin.msg().raw("locked-suffix", Msg.n("cost", plugin.unlocks().cost(f))));
            }
            p.sendMessage(line);
        }
        if (first) p.sendMessage(mm.deserialize("<gray>"
                + plugin.getConfig().getString("messages.dialog-controls", "") + "</gray>"));
        if (plugin.forms().permanent()) {
            for (Form f : Form.monsters()) {
                // The hint is sent once if any form is unowned; break stops after the first.
                if (!plugin.unlocks().owns(d, f)) { p.sendMessage(plugin.msg().raw("dialog-locked-hint")); break; }
            }
        }
        p.sendMessage(chatButtons(p));
    }

    public Component chatButtons(Player p) {
        FormManager fm = plugin.forms();
        PlayerData d = plugin.store().get(p);
        Component out = Component.empty();
        // In permanent mode only owned forms get buttons, and no human button is added, because
        // the method returns here.
        if (fm.permanent()) {
            for (Form f : Form.monsters()) {
                if (plugin.unlocks().owns(d, f)) {
                    out = out.append(fm.button("btn-switch", "/forms choose " + f.id(), Msg.form(f))).append(Component.text("  "));
                }
            }
            return out;
        }
        for (Form f : Form.monsters()) {
            out = out.append(plugin.unlocks().owns(d, f)
                    ? fm.button("btn-switch", "/forms choose " + f.id(), Msg.form(f))
                    : fm.button("btn-unlock", "/forms unlock " + f.id(), Msg.form(f), Msg.n("cost", plugin.unlocks().cost(f))));
            out = out.append(Component.text("  "));
        }
        // Outside permanent mode the human option always comes last, after one switch or unlock
        // button per monster form.
        return out.append(fm.button("btn-human", "/forms choose human"));
    }
}
