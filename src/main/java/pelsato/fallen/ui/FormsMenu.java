/*
 * Shows every monster form in a 54-slot chest as a paged 7 by 3 grid framed by glass filler, with
 * an info item in the top corner and controls along the bottom row. Each open menu gets its own
 * Holder, which tags the inventory so the click and drag handlers can recognise it, and which
 * keeps the current page and any pending purchase confirmation. A click is matched either to a
 * fixed control slot or, through the page and indexOfSlot, to a form; owned forms go to change and
 * others to unlock. Most actions end with render, which rebuilds the whole inventory from the
 * player's stored data and session.
 */
package pelsato.fallen.ui;

import java.util.ArrayList;
import java.util.List;

import pelsato.fallen.FallenPlugin;
import pelsato.fallen.core.Msg;
import pelsato.fallen.core.Session;
import pelsato.fallen.core.SwitchRules;
import pelsato.fallen.core.UnlockService;
import pelsato.fallen.model.Form;
import pelsato.fallen.model.PlayerData;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * A paged grid of every monster form.
 *
 * Clicking a form the player already owns switches to it, following the rules
 * of the active mode. A form they do not own is bought with essence: the first
 * click shows the price, the second within five seconds spends it and unlocks
 * the form.
 */
public final class FormsMenu implements Listener {

    /**
     * Seven columns leave one border column on each side of the 9-wide chest, and three rows give
     * 21 forms per page.
     */
    static final int COLS = 7;
    static final int ROWS = 3;
    static final int PER_PAGE = COLS * ROWS;

    /**
     * The grid starts one row down, leaving the top row for the info item, so cells fill slots
     * 10–16, 19–25 and 28–34.
     */
    private static final int FIRST_ROW = 1;
    private static final int SLOT_INFO = 0;
    /**
     * Slots 45 to 53 form the bottom row of the six-row chest.
     */
    private static final int SLOT_PREV = 45;
    private static final int SLOT_UPGRADES = 47;
    private static final int SLOT_HUMAN = 49;
    private static final int SLOT_CLOSE = 51;
    private static final int SLOT_NEXT = 53;

    /** A second click within this window spends the essence; after, it re-asks. */
    private static final long CONFIRM_MS = 5_000L;

    /** Pages needed to show this many forms at PER_PAGE per page, never fewer than one. */
    static int pages(int forms) {
        // This is a ceiling division: 22 forms give (22 + 20) / 21 = 2 pages, and 0 forms give 0,
        // which max raises to 1.
        return Math.max(1, (forms + PER_PAGE - 1) / PER_PAGE);
    }

    /** The inventory slot for the cell'th form on the current page. */
    static int slotOf(int cell) {
        // Cells go row by row, and each row is offset by the left border column. For example, cell
        // 8 is in grid row 1 + 8 / 7 = 2, so its slot is 18 + 1 + 1 = 20.
        return (FIRST_ROW + cell / COLS) * 9 + 1 + (cell % COLS);
    }

    /** The form cell a click on that slot shows, or -1 if the slot is not part of the grid. */
    static int indexOfSlot(int slot) {
        // This is the inverse of slotOf. Slot 20 gives row 1 and column 1, so cell 8. Border slots
        // such as 9 (column -1) or 17 (column 7) return -1.
        int row = slot / 9 - FIRST_ROW;
        int col = slot % 9 - 1;
        if (row < 0 || row >= ROWS || col < 0 || col >= COLS) {
            return -1;
        }
        return row * COLS + col;
    }

    /**
     * Tags the inventory as this menu and holds the state for one open view: the page index, plus
     * the form and time of the last pricing click, which unlock reads and writes.
     */
    static final class Holder implements InventoryHolder {
        int page;
        Form confirm;
        long confirmAt;
        /**
         * Set after createInventory, because that call needs the holder first.
         */
        Inventory inv;

        @Override
        public Inventory getInventory() {
            return inv;
        }
    }

    private final FallenPlugin plugin;

    public FormsMenu(FallenPlugin plugin) {
        this.plugin = plugin;
    }

    public void open(Player p) {
        Holder h = new Holder();
        // Uses peek, so there may be no session yet; that case falls back to HUMAN. A form outside
        // the monster list gives index -1 and page 0. Otherwise the menu opens on the form's page,
        // so index 23 opens page 1.
        Session s = plugin.forms().peek(p);
        Form cur = s != null ? s.form : Form.HUMAN;
        int idx = List.of(Form.monsters()).indexOf(cur);
        h.page = idx < 0 ? 0 : idx / PER_PAGE;
        h.inv = plugin.getServer().createInventory(h, 54, plugin.msg().raw("forms-title"));
        render(p, h);
        p.openInventory(h.inv);
    }

    private void render(Player p, Holder h) {
        PlayerData d = plugin.store().get(p);
        // The session s is dereferenced below by infoItem, formItem and humanItem without a null
        // check.
        Session s = plugin.forms().session(p);
        Form[] forms = Form.monsters();
        int pages = pages(forms.length);
        // Clamps the stored page into 0..pages-1 before it is used to index the forms.
        h.page = Math.max(0, Math.min(h.page, pages - 1));
        Inventory inv = h.inv;
        // Every slot is reset to filler first, so any slot not set below, including a hidden
        // arrow, shows glass rather than a stale item.
        inv.clear();
        ItemStack filler = item(Material.GRAY_STAINED_GLASS_PANE, Component.text(" "), List.of(), false);
        for (int i = 0; i < 54; i++) {
            inv.setItem(i, filler);
        }

        inv.setItem(SLOT_INFO, infoItem(d, s));
        for (int i = 0; i < PER_PAGE; i++) {
            // n is the form's index across all pages. On the last page the loop stops early and
            // leaves the remaining cells as filler.
            int n = h.page * PER_PAGE + i;
            if (n >= forms.length) {
                break;
            }
            inv.setItem(slotOf(i), formItem(forms[n], d, s, h));
        }

        inv.setItem(SLOT_HUMAN, humanItem(s));
        inv.setItem(SLOT_UPGRADES, item(Material.ENCHANTED_BOOK,
                text("forms-upgrades"), List.of(text("forms-upgrades-lore")), false));
        inv.setItem(SLOT_CLOSE, item(Material.RED_STAINED_GLASS_PANE,
                text("forms-close"), List.of(), false));

        // Arrows appear only when there is a page to move to. Their labels are 1-based, so on page
        // index 1 of 3 the previous arrow reads 1 and the next arrow reads 3.
        if (pages > 1) {
            if (h.page > 0) {
                inv.setItem(SLOT_PREV, item(Material.ARROW, text("forms-prev",
                        Msg.n("page", h.page), Msg.n("pages", pages)), List.of(), false));
            }
            if (h.page < pages - 1) {
                inv.setItem(SLOT_NEXT, item(Material.ARROW, text("forms-next",
                        Msg.n("page", h.page + 2), Msg.n("pages", pages)), List.of(), false));
            }
        }
    }

    private ItemStack infoItem(PlayerData d, Session s) {
        List<Component> lore = new ArrayList<>();
        Form cur = s.form;
        // The essence line for the current form is shown only while the player is a monster form.
        if (cur.isMonster()) {
            lore.add(text("forms-info-current", Msg.form(cur),
                    Msg.n("essence", d.essence(cur))));
        }
        lore.add(text("forms-info-pool"));
        lore.add(text("forms-info-earn"));
        return item(Material.AMETHYST_SHARD, text("forms-info",
                Msg.n("essence", plugin.unlocks().spendable(d))), lore, false);
    }

    private ItemStack formItem(Form f, PlayerData d, Session s, Holder h) {
        List<Component> lore = new ArrayList<>();
        // The optional role line comes from config key messages.dialog-role-<id>, and is skipped
        // when that key is missing or empty.
        String role = plugin.getConfig().getString("messages.dialog-role-" + f.id(), "");
        if (!role.isEmpty()) {
            lore.add(Component.text(role, f.color()).decoration(TextDecoration.ITALIC, false));
        }
        if (plugin.unlocks().owns(d, f)) {
            boolean current = f == s.form;
            // The current form is marked with an enchantment glint through item's glow flag.
            if (current) {
                lore.add(text("forms-current"));
            } else {
                lore.add(text("forms-click-become", Msg.form(f)));
                // In permanent mode, the lore gives the switch price, the spendable essence and,
                // while now is before switchReadyAt, the cooldown seconds. Otherwise it shows the
                // night-switch note instead.
                if (plugin.forms().permanent()) {
                    int cost = plugin.switches().cost(f);
                    lore.add(text("forms-switch-cost", Msg.n("cost", cost),
                            Msg.n("have", plugin.unlocks().spendable(d))));
                    long now = System.currentTimeMillis();
                    if (now < s.switchReadyAt) {
                        lore.add(text("forms-cooldown",
                                Msg.n("seconds", plugin.switches().secondsLeft(s, now))));
                    }
                } else {
                    lore.add(text("forms-night-switch"));
                }
            }
            return item(f.icon(), Component.text(f.display(), f.color())
                    .decoration(TextDecoration.ITALIC, false), lore, current);
        }

        int cost = plugin.unlocks().cost(f);
        int have = plugin.unlocks().spendable(d);
        lore.add(text("forms-locked-click", Msg.n("cost", cost), Msg.n("have", have)));
        // The confirm hint appears right after the pricing click, because onClick re-renders then.
        // It only goes away at the next render, not when the five seconds pass.
        if (h.confirm == f && System.currentTimeMillis() - h.confirmAt <= CONFIRM_MS) {
            lore.add(text("forms-locked-confirm"));
        }
        return item(f.icon(), text("forms-locked-name", Msg.form(f)), lore, false);
    }

    private ItemStack humanItem(Session s) {
        boolean current = s.form == Form.HUMAN;
        List<Component> lore = new ArrayList<>();
        lore.add(text(current ? "forms-current" : "forms-human-lore"));
        return item(Material.PAPER, text("forms-human"), lore, current);
    }

    private Component text(String key, TagResolver... r) {
        return plugin.msg().raw(key, r).decoration(TextDecoration.ITALIC, false);
    }

    /**
     * Lore is set only when there is some, and the glow uses the glint override instead of a real
     * enchantment.
     */
    private static ItemStack item(Material m, Component name, List<Component> lore, boolean glow) {
        ItemStack it = new ItemStack(m);
        it.editMeta(meta -> {
            meta.displayName(name);
            if (!lore.isEmpty()) {
                meta.lore(lore);
            }
            if (glow) {
                meta.setEnchantmentGlintOverride(true);
            }
        });
        return it;
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        // Only views whose top inventory carries a FormsMenu Holder are handled; all other
        // inventories pass through untouched.
        if (!(e.getView().getTopInventory().getHolder() instanceof Holder h)) {
            return;
        }
        // Cancelled before any other check, so clicks in the player's own inventory below also
        // move nothing, including shift-clicks.
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player p)) {
            return;
        }
        // Only top-inventory slots act, because bottom-inventory slot numbers overlap the menu's
        // slot numbers.
        if (e.getClickedInventory() == null || e.getClickedInventory() != e.getView().getTopInventory()) {
            return;
        }
        int slot = e.getSlot();
        // The info slot 0 falls to default, where indexOfSlot returns -1, so clicking it does
        // nothing.
        switch (slot) {
            case SLOT_CLOSE -> p.closeInventory();
            case SLOT_HUMAN -> {
                change(p, Form.HUMAN);
                // Close and upgrades leave without redrawing, but the human button redraws so the
                // glint and info item follow the new form.
                render(p, h);
            }
            case SLOT_UPGRADES -> plugin.menu().open(p);
            case SLOT_PREV -> {
                if (h.page > 0) {
                    h.page--;
                    // Changing page drops any pending confirmation, so a purchase cannot be
                    // confirmed from a different page.
                    h.confirm = null;
                    render(p, h);
                }
            }
            case SLOT_NEXT -> {
                if (h.page < pages(Form.monsters().length) - 1) {
                    h.page++;
                    h.confirm = null;
                    render(p, h);
                }
            }
            default -> {
                int i = indexOfSlot(slot);
                if (i < 0) {
                    return;
                }
                Form[] forms = Form.monsters();
                // Empty cells on the last page map past the end of the list and are ignored.
                int n = h.page * PER_PAGE + i;
                if (n >= forms.length) {
                    return;
                }
                Form f = forms[n];
                // Ownership is read fresh from the store at click time rather than taken from the
                // rendered lore.
                if (plugin.unlocks().owns(plugin.store().get(p), f)) {
                    change(p, f);
                } else {
                    unlock(p, h, f);
                }
                render(p, h);
            }
        }
    }

    /** Switch to a form the player owns, honouring the rules of the active mode. */
    private void change(Player p, Form f) {
        // Outside permanent mode, the switch rules are skipped and the form is chosen directly.
        if (plugin.forms().permanent()) {
            PlayerData d = plugin.store().get(p);
            Session s = plugin.forms().session(p);
            long now = System.currentTimeMillis();
            // first is true only for a monster target while firstChoicePending holds, and it is
            // passed to decide with the current time.
            boolean first = f.isMonster() && plugin.forms().firstChoicePending(d);
            SwitchRules.Decision dec = plugin.switches().decide(s, d, f, first, now);
            switch (dec) {
                // SAME ends silently, cooldown and shortage explain themselves and play the deny
                // sound, and every other decision falls through to choose.
                case SAME -> { return; }
                case COOLDOWN -> {
                    p.sendActionBar(plugin.msg().raw("switch-cooldown",
                            Msg.n("seconds", plugin.switches().secondsLeft(s, now))));
                    deny(p);
                    return;
                }
                case NOT_ENOUGH -> {
                    p.sendActionBar(plugin.msg().raw("switch-short", Msg.form(f),
                            Msg.n("cost", plugin.switches().cost(f)),
                            Msg.n("have", plugin.unlocks().spendable(d))));
                    deny(p);
                    return;
                }
                default -> {
                }
            }
        }
        plugin.forms().choose(p, f);
        p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 0.7f, 1.2f);
    }

    /** First click prices the form, a second within CONFIRM_MS of the first spends and unlocks. */
    private void unlock(Player p, Holder h, Form f) {
        PlayerData d = plugin.store().get(p);
        long now = System.currentTimeMillis();
        int cost = plugin.unlocks().cost(f);
        int have = plugin.unlocks().spendable(d);
        // The second click must hit the same form within 5000 ms, inclusive. With a first click at
        // 1000, a click at 6000 confirms, while one at 6001 re-prices and re-arms.
        if (h.confirm == f && now - h.confirmAt <= CONFIRM_MS) {
            // Cleared before unlocking, so whatever the outcome, another purchase needs a new pair
            // of clicks.
            h.confirm = null;
            // Messages here use the outcome's own cost and have, not the values read above, since
            // the spend itself decides them.
            UnlockService.Outcome o = plugin.unlocks().unlock(p, f);
            switch (o.result()) {
                case OK -> {
                    p.sendActionBar(plugin.msg().raw("unlocked", Msg.form(f), Msg.n("cost", o.cost())));
                    p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.7f, 1.3f);
                }
                case NOT_ENOUGH -> {
                    p.sendActionBar(plugin.msg().raw("unlock-short", Msg.form(f),
                            Msg.n("cost", o.cost()), Msg.n("have", o.have())));
                    deny(p);
                }
                case ALREADY, NOT_A_FORM -> p.sendActionBar(plugin.msg().raw("unlock-already", Msg.form(f)));
                case DISABLED -> p.sendActionBar(plugin.msg().raw("unlock-off"));
                default -> {
                }
            }
            return;
        }
        // Confirmation is armed only when the player can afford the form; for example, cost 50
        // with 30 spendable gets the shortage message instead.
        if (have < cost) {
            p.sendActionBar(plugin.msg().raw("unlock-short", Msg.form(f), Msg.n("cost", cost), Msg.n("have", have)));
            deny(p);
            return;
        }
        h.confirm = f;
        h.confirmAt = now;
        p.sendActionBar(plugin.msg().raw("forms-confirm-bar", Msg.form(f), Msg.n("cost", cost)));
        p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 0.6f, 1.2f);
    }

    private void deny(Player p) {
        p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.7f, 1.0f);
    }

    @EventHandler
    public void onDrag(InventoryDragEvent e) {
        // Any drag while this menu is on top is cancelled, whichever inventory it touches.
        if (e.getView().getTopInventory().getHolder() instanceof Holder) {
            e.setCancelled(true);
        }
    }
}
