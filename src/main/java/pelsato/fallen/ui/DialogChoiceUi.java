/*
 * Builds the form-choice screen as a Paper dialog, loaded by ChoiceUi through reflection. The body
 * holds the intro text and, in permanent mode, one teaser line per unowned form. Buttons are added
 * for each monster form and then for human, and addButton drops those that permanent mode hides.
 * Each button's tooltip combines the form description with a cost or consequence line. A click is
 * handed to the main thread, which closes the dialog and then unlocks or chooses the form.
 * Ownership is read when the dialog is built, so a click acts on the state at display time.
 */
package pelsato.fallen.ui;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.ArrayList;
import java.util.List;

import pelsato.fallen.FallenPlugin;
import pelsato.fallen.core.Msg;
import pelsato.fallen.model.Form;
import pelsato.fallen.model.PlayerData;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/** Form choice as a Paper dialog. Loaded reflectively by ChoiceUi. */
public final class DialogChoiceUi implements ChoiceUi.View {

    private final FallenPlugin plugin;

    public DialogChoiceUi(FallenPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void show(Player p, boolean first) {
        MiniMessage mm = MiniMessage.miniMessage();
        FileConfiguration cfg = plugin.getConfig();
        boolean perm = plugin.forms().permanent();
        List<DialogBody> body = new ArrayList<>();
        // The permanent intro is read without a default, so it may be null; the next line turns
        // null into empty text.
        String intro = perm ? cfg.getString("messages.dialog-first-perm")
                : cfg.getString(first ? "messages.dialog-first" : "messages.dialog-ask", "");
        body.add(DialogBody.plainMessage(Component.text(intro == null ? "" : intro)));
        PlayerData d = plugin.store().get(p);
        if (perm) {
            // permanent mode — tease every form not yet earned
            for (Form f : Form.monsters()) {
                if (!plugin.unlocks().owns(d, f)) body.add(DialogBody.plainMessage(lockedLine(f)));
            }
        }
        List<ActionButton> buttons = new ArrayList<>();
        // Button order is Form.monsters() order, with human last.
        for (Form f : Form.monsters()) addButton(buttons, p, first, perm, f, f.color());
        // Human option; hidden on the first choice in permanent mode.
        addButton(buttons, p, first, perm, Form.HUMAN, NamedTextColor.GRAY);
        Component title = mm.deserialize(cfg.getString("messages.welcome-title", "Night falls"));
        // The dialog closes on Escape and after any button, with buttons in a single column.
        Dialog dialog = Dialog.create(b -> b.empty().base(
                        DialogBase.builder(title)
                                .canCloseWithEscape(true)
                                .afterAction(DialogBase.DialogAfterAction.CLOSE)
                                .body(body).build())
                .type(DialogType.multiAction(buttons).columns(1).build()));
        p.showDialog(dialog);
        // The controls hint goes to chat, outside the dialog, and only on the first choice.
        if (first) p.sendMessage(Component.text(cfg.getString("messages.dialog-controls", ""), NamedTextColor.GRAY));
    }

    /**
     * Teaser for a form not yet owned in permanent mode, combining its name, configured role and
     * unlock cost.
     */
    private Component lockedLine(Form f) {
        String role = plugin.getConfig().getString("messages.dialog-role-" + f.id(), "");
        return plugin.msg().raw("dialog-locked-perm", Msg.form(f), Msg.t("role", role),
                Msg.n("cost", plugin.unlocks().cost(f)));
    }

    private void addButton(List<ActionButton> buttons, Player p, boolean first, boolean perm, Form f, TextColor color) {
        // Only permanent mode filters: human is hidden on the first choice, and a monster form is
        // hidden unless owned; otherwise every form gets a button.
        if (perm && (f == Form.HUMAN
                ? first
                : !plugin.unlocks().owns(plugin.store().get(p), f))) return;
        buttons.add(button(p, f, label(f, perm), color));
    }

    private String label(Form f, boolean perm) {
        if (f == Form.HUMAN) return perm ? "Become human" : "Stay human tonight";
        String role = plugin.getConfig().getString("messages.dialog-role-" + f.id(), "");
        // An empty role gives just the display name; a role "Tank" gives display + " · Tank".
        return role.isEmpty() ? f.display() : f.display() + " · " + role;
    }

    private ActionButton button(Player p, Form f, String label, TextColor color) {
        boolean perm = plugin.forms().permanent();
        // Only non-permanent mode can produce a locked button; in permanent mode addButton has
        // already removed unowned forms.
        boolean locked = !perm && f.isMonster() && !plugin.unlocks().owns(plugin.store().get(p), f);
        Component text = Component.text(locked
                ? "Unlock " + f.display() + " (" + plugin.unlocks().cost(f) + " Essence)" : label, color);
        // Cost and consequence line under every button.
        String status = perm
                ? (plugin.forms().firstChoicePending(plugin.store().get(p)) ? "Your first choice is free"
                : f.isMonster() ? "Costs " + plugin.switches().cost(f) + " Essence to change into" : "Free to change into")
                : locked ? "Paid with Essence earned as a form you already have"
                : f.isMonster() ? "Transform until dawn" : "Skip tonight";
        String desc = f.isMonster() ? plugin.getConfig().getString("messages.dialog-" + f.id(), "") : "";
        Component tip = desc.isEmpty() ? Component.text(status)
                : Component.text(desc).append(Component.newline()).append(Component.newline())
                .append(Component.text(status, NamedTextColor.GRAY));
        // The click is handled on the main thread in a scheduled task.
        return ActionButton.create(text, tip, 220, DialogAction.customClick(
                (view, audience) -> Bukkit.getScheduler().runTask(plugin, () -> {
                    // The player may have logged out between the click and the scheduled task.
                    if (!p.isOnline()) return;
                    p.closeDialog();
                    // locked was captured when the dialog was built, so the click unlocks or
                    // chooses based on ownership at display time.
                    if (locked) plugin.forms().unlock(p, f); else plugin.forms().choose(p, f);
                }), ClickCallback.Options.builder().build()));
    }

}
